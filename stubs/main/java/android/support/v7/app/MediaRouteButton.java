package android.support.v7.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the media router library's cast button (mediarouter-v7 is not served here): a view
 * that shows its remote indicator drawable and keeps the receiver it was set up for.
 */
public class MediaRouteButton extends View {

    private Drawable remoteIndicator;
    private String receiverApplicationId;

    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRemoteIndicatorDrawable(Drawable d) {
        remoteIndicator = d;
        setBackground(d);
    }

    public Drawable getRemoteIndicatorDrawable() {
        return remoteIndicator;
    }

    public void setReceiverApplicationId(String receiverApplicationId) {
        this.receiverApplicationId = receiverApplicationId;
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }
}
