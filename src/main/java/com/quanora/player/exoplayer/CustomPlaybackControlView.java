/*
 * Player control bar that finds its buttons in the controller layout, wires them to the hosting
 * MainActivity and tints them from the partner's skin. init looks up views in one of two sets: the
 * touch layout, or the ATV layout where only fast-forward and rewind are added. Then initSkin
 * colours them and manageElementsOnContext hides what the activity's stream type does not use. The
 * audio, subtitle and hidden format buttons share one popup through showPopupDialog, which
 * remembers the track type it shows so a second press closes it. The popup is also closed whenever
 * the view goes GONE.
 */
package com.quanora.player.exoplayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.quanora.Utils.StreamType;
import com.quanora.Utils.Utils;
import com.quanora.player.MainActivity;
import com.quanora.player.R;

public class CustomPlaybackControlView extends PlaybackControlView {
    private MainActivity mActivity;
    /**
     * Track type currently in the popup: -1 before any popup, 0 after closing, else the id last
     * passed to showPopupDialog, including 100.
     */
    private int trackTypeIdShowedInPopup = -1;
    private RelativeLayout bottomBar;
    private LinearLayout topBar;
    private TextView durationTextView, positionTextView;
    private ImageButton rewButton, ffwdButton;
    private SeekBar progressBar;
    private TextView closeButton;
    public ImageButton volumeBtn;
    public RelativeLayout volumeContainer;
    private RelativeLayout closeLayout;
    private SeekBar volumeBar;
    private ImageButton fullScreenButton;
    public ImageButton goToPastButton;
    public ImageButton goToFutureButton;
    public ImageButton backToLiveButton;
    public ImageButton backToStartButton;
    public ImageButton audioButton;
    public ImageButton textButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * count and startMillis track play-button presses for the hidden five-press gesture;
     * startMillis marks the start of the current five-second window.
     */
    private int count = 0;
    private long startMillis = 0;

    private LinearLayout spinnerLangSub;
    private TextView subAudioTitleTextView;
    private CustomMediaRouteButton mMediaRouteButton;

    /**
     * false means the next full-screen press switches to fill.
     */
    private boolean isFullScreen = false;

    // Skinning things
    private int color;
    /**
     * Both are set by initSkinValues; knobColor only tints the volume knob.
     */
    private int knobColor;


    /**
     * Every constructor casts the context to MainActivity, so this view can only be inflated in
     * that activity; any other context throws ClassCastException.
     */
    public CustomPlaybackControlView(Context context) {
        super(context);
        init((MainActivity) context);

    }

    public CustomPlaybackControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init((MainActivity) context);
    }

    public CustomPlaybackControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init((MainActivity) context);
    }


    /**
     * The lookups run after the superclass constructor, so the controller layout must already be
     * in place; initSkin and manageElementsOnContext come last because they read every field
     * looked up here.
     */
    private void init(final MainActivity context) {
        mActivity = context;
        // Final so the volume listeners below can capture it.
        final AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);

        bottomBar = (RelativeLayout) findViewById(R.id.bottomBar);
        durationTextView = (TextView) findViewById(R.id.exo_duration);
        positionTextView = (TextView) findViewById(R.id.exo_position);
        progressBar = (SeekBar) findViewById(R.id.exo_progress);
        progressBar.setMinimumHeight(5);
        progressBar.setThumbOffset(5);

        subAudioTitleTextView = (TextView) findViewById(R.id.subLangTitle);

        audioButton = (ImageButton) findViewById(R.id.languageButton);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling show() first keeps the controller visible, since the controller going
                // GONE would close the popup through onVisibilityChanged.
                show();
                subAudioTitleTextView.setText(mActivity.getString(R.string.label_audio));
                // 1 requests audio tracks; a second press while audio is showing closes the popup.
                showPopupDialog(1);
            }
        });

        textButton = (ImageButton) findViewById(R.id.subtitlesButton);
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show();
                subAudioTitleTextView.setText(mActivity.getString(R.string.label_subtitles));
                // 2 requests subtitle tracks and toggles the same way.
                showPopupDialog(2);
            }
        });


        spinnerLangSub = (LinearLayout) findViewById(R.id.langSubSpinner);

        backToLiveButton = (ImageButton) findViewById(R.id.backToLiveButton);
        backToLiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.backToLive();
            }
        });

        backToStartButton = (ImageButton) findViewById(R.id.backToStartButton);
        backToStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.backToStart();
            }
        });


        playButton = (ImageButton) findViewById(R.id.exo_play);
        // A layout without this button skips the listener.
        if (playButton != null) {
            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.playPauseBtnPressed();

                    long time = System.currentTimeMillis();

                    // Five presses within five seconds open the video format popup
                    if ( startMillis != 0 && (time - startMillis) <= 5000 ) {
                        count++;
                    } else {
                        // A first press, or one more than 5000 ms after the window start, opens a
                        // new window with count 1. The window is fixed, not sliding: presses at 0,
                        // 1, 2, 3 and 4 s give counts 1 to 5 and open the popup at 4 s, while a
                        // press at 6 s restarts at 1.
                        startMillis = time;
                        count = 1;
                    }

                    if (count == 5) {
                        // Resetting to 1 keeps startMillis, so within the same window four more
                        // presses open the popup again; every press also toggles play/pause above.
                        count = 1;
                        show();
                        subAudioTitleTextView.setText(mActivity.getString(R.string.label_format_videos));
                        // 0 requests video formats; showPopupDialog never toggles 0 closed, so
                        // repeating the gesture rebuilds the popup.
                        showPopupDialog(0);
                    }
                }

            });
        }

        pauseButton = (ImageButton) findViewById(R.id.exo_pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.playPauseBtnPressed();
                }
            });
        }

        // Only the touch layout has the volume, close, full-screen, cast, top bar and past/future
        // views; on ATV these fields stay null.
        if (!Utils.isATVDevice(mActivity)) {
            volumeContainer = (RelativeLayout) findViewById(R.id.volumeContainer);
            volumeBtn = (ImageButton) findViewById(R.id.volumeButton);
            volumeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ADJUST_SAME with FLAG_SHOW_UI leaves the level unchanged and only shows the
                    // system volume panel for the music stream.
                    audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_SAME, AudioManager.STREAM_MUSIC, AudioManager.FLAG_SHOW_UI);
                }
            });


            volumeBar = (SeekBar) findViewById(R.id.volumeSeekBar);
            // The bar's range matches the music stream's steps. The current level is set before
            // the listener is attached, so this first setProgress does not call updateVideoVolume.
            volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Any change, from the user or from code, keeps the controls up and passes the
                    // level with its maximum, for example 7 of 15, to the activity.
                    show();
                    mActivity.updateVideoVolume(i, seekBar.getMax());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // The volume container starts hidden.
            volumeContainer.setVisibility(View.GONE);

            closeLayout = (RelativeLayout) findViewById(R.id.closeLayout);
            closeButton = (TextView) findViewById(R.id.closeButton);
            // The whole close layout takes the click, not only the text inside it.
            closeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.closeActivity();
                }
            });

            fullScreenButton = (ImageButton) findViewById(R.id.fullScreenButton);
            fullScreenButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each press flips between fill, which stretches the video over the view
                    // regardless of aspect ratio, and fit; the icon swaps between the reduce and
                    // expand drawables to match.
                    isFullScreen = !isFullScreen;
                    if (isFullScreen) {
                        fullScreenButton.setImageResource(R.drawable.icon_reduce);
                        mActivity.simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

                    } else {
                        fullScreenButton.setImageResource(R.drawable.icon_expand);
                        mActivity.simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

                    }
                }
            });

            // The layout must declare this view as CustomMediaRouteButton or the cast throws; the
            // cast framework then drives the button's route selection.
            mMediaRouteButton = (CustomMediaRouteButton) findViewById(R.id.media_route_button);
            CastButtonFactory.setUpMediaRouteButton(mActivity.getApplicationContext(), mMediaRouteButton);

            topBar = (LinearLayout) findViewById(R.id.topBar);

            goToFutureButton = (ImageButton) findViewById(R.id.goToFutureButton);
            goToFutureButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both skip buttons pass 30 to the activity.
                    mActivity.goToFuture(30);
                }
            });


            goToPastButton = (ImageButton) findViewById(R.id.goToPastButton);
            goToPastButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.goToPast(30);
                }
            });
        } else {
            // On ATV only the player's own fast-forward and rewind buttons are looked up, for
            // tinting and hiding.
            ffwdButton = (ImageButton) findViewById(R.id.exo_ffwd);
            rewButton = (ImageButton) findViewById(R.id.exo_rew);

        }
        initSkin();
        manageElementsOnContext(context);
    }

    /**
     * Stream types other than the two live ones leave the layout as inflated.
     */
    private void manageElementsOnContext(MainActivity context) {
        // The ATV checks below must match those in init: topBar and the past/future buttons are
        // null on ATV, and ffwdButton and rewButton are null off it.
        if (context.hollyStreamType == StreamType.LIVE_START_OVER_STREAM) {
            backToLiveButton.setVisibility(View.VISIBLE);
            backToStartButton.setVisibility(View.VISIBLE);
            durationTextView.setVisibility(View.GONE);
            positionTextView.setVisibility(View.GONE);
        }
        // LIVE_STREAM is handled by two blocks in a row; this one hides the track buttons and, on
        // ATV, moves the bottom bar down by the subtitle button's layout height.
        if (context.hollyStreamType == StreamType.LIVE_STREAM) {
            audioButton.setVisibility(View.GONE);
            textButton.setVisibility(View.GONE);
            if(Utils.isATVDevice(mActivity)) {
                bottomBar.setTranslationY(textButton.getLayoutParams().height);
            }
        }


        // A plain live stream keeps back-to-live but drops back-to-start and every seeking
        // control: off ATV the top bar and skip buttons, on ATV fast-forward, rewind, the progress
        // bar and both times.
        if (context.hollyStreamType == StreamType.LIVE_STREAM) {
            backToLiveButton.setVisibility(View.VISIBLE);
            backToStartButton.setVisibility(View.GONE);
            audioButton.setVisibility(View.GONE);
            textButton.setVisibility(View.GONE);
            if (!Utils.isATVDevice(mActivity)) {
                topBar.setVisibility(View.GONE);
                goToPastButton.setVisibility(View.GONE);
                goToFutureButton.setVisibility(View.GONE);
            } else {
                // The hidden ATV seek buttons are also made non-clickable and non-focusable so
                // focus cannot move onto them.
                ffwdButton.setVisibility(View.GONE);
                ffwdButton.setClickable(false);
                ffwdButton.setBackgroundColor(Color.TRANSPARENT);
                ffwdButton.setColorFilter(Color.parseColor("#6B6969"));
                ffwdButton.setActivated(false);
                ffwdButton.setFocusable(false);
                rewButton.setVisibility(View.GONE);
                rewButton.setClickable(false);
                rewButton.setBackgroundColor(Color.TRANSPARENT);
                rewButton.setColorFilter(Color.parseColor("#6B6969"));
                rewButton.setActivated(false);
                rewButton.setFocusable(false);
                progressBar.setVisibility(View.GONE);
                durationTextView.setVisibility(View.GONE);
                positionTextView.setVisibility(View.GONE);
            }
        }
    }



    private void initSkin() {
        // Must run first, since every tint below reads color and knobColor.
        initSkinValues();
        audioButton.setColorFilter(color);
        textButton.setColorFilter(color);
        pauseButton.setColorFilter(color);
        playButton.setColorFilter(color);
        backToLiveButton.setColorFilter(color);
        if (!Utils.isATVDevice(mActivity)) {
            volumeBtn.setColorFilter(color);
        }
        
        backToStartButton.setColorFilter(color);

        Drawable dp;
        Drawable db;
        // Unknown partner codes fall back to the lorlarix seek bar. SKY with an unlisted
        // environment falls back to the sky one. dp goes to the progress bar and db to the volume
        // bar; both load the same resource.
        switch(Utils.getPartnerCode(getContext())) {
            case "HOLLY":
                dp = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_lorlarix);
                db = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_lorlarix);
                break;
            case "EXL":
                dp = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_exlibris);
                db = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_exlibris);
                break;
            case "SKY":
                switch (Utils.getEnvironment(getContext())) {
                    case SKY:
                        dp = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_sky);
                        db = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_sky);
                        break;
                    case SKY_SPORT:
                        dp = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_sky_sport);
                        db = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_sky_sport);
                        break;
                    case SKY_STORE:
                        dp = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_sky_store);
                        db = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_sky_store);
                        break;
                    case SKY_SHOW:
                        dp = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_sky_show);
                        db = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_sky_show);
                        break;
                    default:
                        dp = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_sky);
                        db = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_sky);
                        break;
                }
                break;
            case "SNR":
                dp = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_sunrise);
                db = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_sunrise);
                break;
            case "SAL":
                dp = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_salt);
                db = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_salt);
                break;
            case "20M":
                dp = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_20min);
                db = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_20min);
                break;
            default:
                dp = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_lorlarix);
                db = ContextCompat.getDrawable(getContext(), R.drawable.custom_seek_bar_lorlarix);
                break;
        }

        // On ATV only dp is used; db goes to the volume bar in the touch branch below.
        progressBar.setProgressDrawable(dp);

        if (Utils.isATVDevice(mActivity)) {

            ffwdButton.setColorFilter(color);
            rewButton.setColorFilter(color);

        } else {
            // Off ATV devices, the volume knob is tinted with knobColor.
            Drawable thumb = getResources().getDrawable(R.drawable.knob);
            thumb.setColorFilter(knobColor, PorterDuff.Mode.SRC_ATOP);

            volumeBar.setThumb(thumb);
            fullScreenButton.setColorFilter(color);

            // The close control is a TextView, so it takes the colour as text colour rather than a
            // filter.
            closeButton.setTextColor(color);

            volumeBar.setMinimumHeight(5);
            volumeBar.setProgressDrawable(db);
            goToPastButton.setColorFilter(color);
            goToFutureButton.setColorFilter(color);

        }
    }

    private void initSkinValues() {
        // The knob follows the main colour only for the partner code tested here and is white for
        // all others.
        color = Utils.getPlayerMainColor(getContext());
        if(mActivity.partnerCode.equals("HOLLY"))
            knobColor = color;
        else
            knobColor = Color.WHITE;

    }

    /**
     * Track type ids as the buttons pass them: 0 formats, 1 audio, 2 subtitles, 100 audio in
     * download mode. A nonzero id equal to the one already showing closes the popup, so pressing
     * audio twice opens then closes it; 0 never matches, so the format popup is rebuilt on each
     * request.
     */
    public void showPopupDialog(int trackTypeId) {
        if (trackTypeId != 0 && trackTypeId == trackTypeIdShowedInPopup){
            closePopupDialog();
        }
        else{
            if(spinnerLangSub.getVisibility() != View.VISIBLE) {
                //set GUI spinner
                spinnerLangSub.setVisibility(View.VISIBLE);
            }

            // The raw id is stored before 100 is remapped, so a second 100 toggles closed, while a
            // later 1 opens the normal audio popup.
            trackTypeIdShowedInPopup = trackTypeId;

            boolean download = false;
            // 100 requests the audio tracks in download mode
            if(trackTypeId == 100){
                trackTypeId = 1;
                download = true;
            }

            // Track info is read from the activity's selector on every call, so the popup lists
            // the tracks mapped at the time of the press.
            mActivity.customTrackSelectionHelper.buildPopup(mActivity.trackSelector.getCurrentMappedTrackInfo(), trackTypeId , download);
        }
    }

    /**
     * Resets the stored id to 0 so the next press of the same button opens the popup again; the
     * null check covers calls made before spinnerLangSub is assigned.
     */
    public void closePopupDialog()
    {
        if(spinnerLangSub != null){
            trackTypeIdShowedInPopup = 0;
            spinnerLangSub.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        Log.i("myLog", "KEYCODE:" + event.getKeyCode());
        // Off ATV devices, key-down events go straight to default handling, so there the stop key
        // closes the activity only on key-up. On ATV devices both its down and up events reach the
        // check.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!Utils.isATVDevice(getContext())) {
                return super.dispatchMediaKeyEvent(event);
            }
        }
        // The stop key is consumed here and closes the activity; every other key gets the default
        // handling.
        if(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
            mActivity.closeActivity();
            return true;
        } else {
            return super.dispatchMediaKeyEvent(event);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {

        // Only GONE closes the popup; INVISIBLE leaves it as it is.
        if (visibility == GONE) {
            closePopupDialog();
        }
    }

}
