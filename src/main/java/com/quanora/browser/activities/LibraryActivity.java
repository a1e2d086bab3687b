/*
 * Shows the downloaded movies for this device in a grid, or an empty-state layout when there are
 * none, and lets the user jump to the home deep link of the main browser screen. On Android 6 and
 * later, reading storage needs a runtime grant, so init runs either at once or after a grant
 * arrives in onRequestPermissionsResult. init builds the adapter and starts libraryTask on a
 * main-thread handler, which redraws the grid every second until onDestroy removes it.
 * displayLoading and hideLoading toggle a progress overlay and the isUnzipping flag, which blocks
 * the back key while the overlay is up.
 */
package com.quanora.browser.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanora.Utils.Utils;
import com.quanora.browser.R;
import com.quanora.browser.utility.LibraryAdapter;
import com.quanora.services.downloadtogo.DownloadMovie;
import com.quanora.services.downloadtogo.DownloadToGoMovie;

import java.util.List;

public class LibraryActivity extends Activity {

    /**
     * Created in init on the main looper; it stays null when storage permission is refused, which
     * is why onDestroy checks it.
     */
    private Handler libraryHandler;
    private LibraryAdapter libraryAdapter;
    protected Button btnTxt;
    /**
     * True between displayLoading and hideLoading; onBackPressed ignores the back key while it is
     * set.
     */
    private boolean isUnzipping = false;

    // Refreshes the library every second and restarts the activity once the last movie is gone
    Runnable libraryTask = new Runnable() {
        // Row count seen on the previous tick; it starts at 0, so a list that is empty from the
        // start never triggers a restart.
        int nbRow;
        public void run() {
            // Grid and empty-layout visibility are set only once in init, so when the count drops
            // from, say, 1 on the last tick to 0 now, relaunching with the same intent is what
            // brings up the empty-state layout.
            if (libraryAdapter.getCount() == 0 && nbRow > 0){
                finish();
                startActivity(getIntent());
            }
            nbRow = libraryAdapter.getCount();
            libraryAdapter.notifyDataSetChanged();
            // Reposting itself keeps one refresh per second until the screen is destroyed.
            libraryHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("myLog", "com.quanora.browser.activities.LibraryActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);

        // The label is drawn in the app's main color and turns white once tapped; a null
        // transformation method keeps the label's case as written.
        btnTxt = (Button) findViewById(R.id.onlineLibrary);
        btnTxt.setTextColor(Utils.getMainColor(this));
        btnTxt.setTransformationMethod(null);

        btnTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnTxt.setTextColor(Color.WHITE);
                try {
                    // Opens the main browser screen on the home deep link and closes the library;
                    // if no activity matches the intent, the failure is only logged and the
                    // library stays open.
                    Intent myIntent = getMobileActivityIntent();
                    myIntent.setData(Uri.parse(Utils.getDeepLinkScheme(getApplicationContext()) + "://link/home"));
                    startActivity(myIntent);
                    finish();
                } catch(ActivityNotFoundException e){
                    Log.e("myLog", "Could not create the new Intent");
                }
            }
        });

        // Before Android 6 the manifest grant is enough; on later versions init waits for the
        // answer to request 113.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    113);
        } else {
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 113: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only a grant starts init; a refusal leaves the screen with no adapter and no
                    // refresh task.
                    init();
                }
                return;
            }
        }
    }

    private void init() {
        try {

            // Movies for this device's UUID; the adapter receives this list and a fixed language
            // code.
            List<DownloadToGoMovie> dToGoMovies = DownloadMovie.getDToGoMovies(this, Utils.getUUID(this));
            libraryAdapter = new LibraryAdapter(this, R.layout.row_library, dToGoMovies, "fr");
            final GridView libraryListView = (GridView) findViewById(R.id.listLibraries);
            libraryListView.setAdapter(libraryAdapter);

            libraryHandler = new Handler(Looper.getMainLooper());
            libraryHandler.postDelayed(libraryTask, 1000);

            ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);
            imgLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked view's context is this activity, so the cast holds; it starts a
                    // fresh library screen carrying the home deep link without finishing this one.
                    LibraryActivity lActivity = (LibraryActivity) v.getContext();
                    Intent myIntent = getNewIntent();
                    myIntent.setData(Uri.parse(Utils.getDeepLinkScheme(getApplicationContext()) + "://link/home"));
                    lActivity.startActivity(myIntent);
                }
            });

            LinearLayout layoutNoMovies = (LinearLayout) findViewById(R.id.layoutNoMovies);
            // Exactly one of the grid and the empty-state layout is visible, decided by the list
            // size at load time.
            libraryListView.setVisibility(dToGoMovies.size()>0?View.VISIBLE:View.GONE);
            layoutNoMovies.setVisibility(dToGoMovies.size()>0?View.GONE:View.VISIBLE);
        } catch (Exception e){
            // Any failure during setup is only logged, leaving the screen as far as it had got.
            Log.e("myLog","LibraryActivity Exception : " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // The task reposts itself, so it is removed with the screen
        if (libraryHandler != null) {
            libraryHandler.removeCallbacks(libraryTask);
        }
        super.onDestroy();
    }

    protected Intent getMobileActivityIntent(){
        return new Intent(this, MobileActivity.class);
    }

    protected Intent getNewIntent(){
        return new Intent(getApplicationContext(), LibraryActivity.class);
    }


    /**
     * Shows the unpack overlay starting at 0% and sets isUnzipping, so the back key is ignored
     * until hideLoading runs.
     */
    public void displayLoading(){
        isUnzipping = true;
        TextView progressTxt1 = (TextView) findViewById(R.id.progressTxt1);
        TextView progressTxt2 = (TextView) findViewById(R.id.progressTxt2);
        TextView progressTxt3 = (TextView) findViewById(R.id.progressTxt3);

        progressTxt1.setText(getString(R.string.unpack_movie));
        progressTxt2.setText("0%");

        progressTxt3.setText(getString(R.string.unpack_movie_advertising));

        LinearLayout linProgress = (LinearLayout) findViewById(R.id.linProgress);
        linProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the whole percentage followed by a percent sign, e.g. 42 becomes "42%"; it does not
     * change the overlay's visibility.
     */
    public void setProgressTxtProgress(int percent){
        TextView progressTxt2 = (TextView) findViewById(R.id.progressTxt2);
        progressTxt2.setText(percent + "%");
    }

    public void hideLoading(){
        LinearLayout linProgress = (LinearLayout) findViewById(R.id.linProgress);
        linProgress.setVisibility(View.GONE);
        isUnzipping = false;
    }

    @Override
    public void onBackPressed() {
        // While unpacking, the press is dropped; otherwise normal back handling runs with the
        // slide-back animation pair.
        if (!isUnzipping) {
            super.onBackPressed();
            overridePendingTransition(R.anim.webview_reappear_left, R.anim.webview_reappear_right);
        }
    }

}
