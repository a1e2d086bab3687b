/*
 * Plays one title from the launching intent and reports how far the viewer got. onCreate reads the
 * partner, stream type, stream object and language extras, then builds the track selector and its
 * helper and inflates the layout. It then sets up WatchTracking before initializePlayer builds the
 * DRM session manager, the player and a media source chosen from the URI's file name. A one-second
 * main-thread poll starts tracking once playback is ready and sends a position every thirty
 * seconds. closeActivity sends the final position, and releasePlayer frees the player; the public
 * seek, volume and play/pause methods let other objects drive the same player.
 */
package com.quanora.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.quanora.Utils.StreamType;
import com.quanora.Utils.Utils;
import com.quanora.player.exoplayer.CustomPlaybackControlView;
import com.quanora.player.exoplayer.CustomTrackSelectionHelper;
import com.quanora.services.downloadtogo.WidevineModularDrm;
import com.quanora.services.http.Stream;
import com.quanora.services.http.WatchTracking;

import org.json.JSONException;

/**
 * The player screen. It plays the intent's data (a DASH manifest URL or local path, or a
 * progressive URL) with a Widevine DRM session, under the CustomPlaybackControlView controller,
 * and reports the watch position through WatchTracking.
 */
public class MainActivity extends Activity implements ExoPlayer.EventListener {

    /**
     * A single shared meter is passed to the HTTP data source factory, so every transfer of this
     * screen feeds one bandwidth estimate.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * At least this many milliseconds pass between two Update calls once tracking has started.
     */
    private static final int WATCH_TRACKING_UPDATE_MS = 30000;

    public SimpleExoPlayerView simpleExoPlayerView;
    public StreamType hollyStreamType;
    public String partnerCode;
    public CustomTrackSelectionHelper customTrackSelectionHelper;
    public DefaultTrackSelector trackSelector;

    /**
     * Set in initializePlayer and set back to null by releasePlayer; it stays null if the DRM
     * setup fails.
     */
    SimpleExoPlayer player;
    private CustomPlaybackControlView controls;
    private Stream stream;
    private WatchTracking watchTracking;
    /**
     * Once true, the poll only sends Updates, and closeActivity is allowed to send Stop; it never
     * goes back to false.
     */
    private boolean watchTrackingStarted = false;
    /**
     * Holds SystemClock.elapsedRealtime at the last Start or Update, so changes to the wall clock
     * cannot shorten or stretch the interval.
     */
    private long lastWatchTrackingUpdate;
    /**
     * Created with the activity on the main thread, so the posted runnable runs on the thread that
     * owns the player.
     */
    private final Handler handler = new Handler();

    // Start waits for the answer to Init (its Ip), which holds the position to resume at
    private final Runnable watchTrackingAction = new Runnable() {
        @Override
        public void run() {
            // While paused, buffering or ended, nothing is sent, and the runnable only schedules
            // itself again.
            if (player.getPlayWhenReady() && player.getPlaybackState() == ExoPlayer.STATE_READY) {
                if (!watchTrackingStarted && watchTracking.GetIp() != null) {
                    // Start is sent with the resume position, and the player seeks there. For
                    // example, a resume position of 120000 gives Start(120000, duration) and a
                    // seek to two minutes; a position of 0 skips the seek.
                    watchTracking.Start(watchTracking.GetCurrentPosition(), player.getDuration());
                    if (watchTracking.GetCurrentPosition() > 0) {
                        player.seekTo(watchTracking.GetCurrentPosition());
                    }
                    watchTrackingStarted = true;
                    lastWatchTrackingUpdate = SystemClock.elapsedRealtime();
                } else if (watchTrackingStarted && SystemClock.elapsedRealtime() - lastWatchTrackingUpdate >= WATCH_TRACKING_UPDATE_MS) {
                    watchTracking.Update(player.getCurrentPosition());
                    lastWatchTrackingUpdate = SystemClock.elapsedRealtime();
                }
            }
            // The runnable reposts itself on every run, even when it did nothing; only
            // releasePlayer's removeCallbacks ends the loop.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        partnerCode = intent.getStringExtra(Utils.INTENT_PARAM_PARTNER_CODE);
        // When the extra is missing, the stream type is looked up with 1.
        hollyStreamType = Utils.GetStreamType(intent.getIntExtra(Utils.INTENT_PARAM_STREAM_TYPE, 1));
        stream = (Stream) intent.getSerializableExtra(Utils.INTENT_PARAM_STREAM_OBJECT);
        if (intent.getStringExtra(Utils.INTENT_PARAM_LANGUAGE) != null) {
            // Applied before setContentView, so the layout is inflated after the language is set.
            Utils.setLanguage(this, intent.getStringExtra(Utils.INTENT_PARAM_LANGUAGE));
        }

        // The controller reads the stream type and the partner as it is inflated
        trackSelector = new DefaultTrackSelector();
        customTrackSelectionHelper = new CustomTrackSelectionHelper(this, trackSelector);
        setContentView(R.layout.player_activity_main);
        simpleExoPlayerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        controls = (CustomPlaybackControlView) findViewById(R.id.controls);
        // Tapping anywhere on the video brings the controls back.
        simpleExoPlayerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controls.show();
            }
        });

        // Must run before initializePlayer, because initializePlayer posts the poll that
        // dereferences watchTracking.
        initWatchTracking();
        initializePlayer(intent.getData());
    }

    private void initWatchTracking() {
        // An empty string stands for the download object when there is no stream or no download
        // object.
        String download = stream != null && stream.GetDownloadObject() != null ? stream.GetDownloadObject() : "";
        try {
            watchTracking = new WatchTracking(this, download, Utils.getUUID(this));
        } catch (JSONException e) {
            Log.e("myLog", "WatchTracking - JSONException : " + e.getMessage());
            // If the download JSON cannot be parsed, the no-argument instance is used, so
            // watchTracking is never null afterwards.
            watchTracking = new WatchTracking();
        }
    }

    private void initializePlayer(Uri uri) {
        // The same factory serves both the licence requests and the media segments.
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "MediaStreamService"), BANDWIDTH_METER);

        String licenseUrl = stream != null ? stream.GetLicenseUrl() : null;
        // isEmpty treats both null and an empty string as missing, so either one falls back to the
        // configured DRM service address.
        if (TextUtils.isEmpty(licenseUrl)) {
            licenseUrl = WidevineModularDrm.Settings.getDrmServiceUri(this);
        }
        DefaultDrmSessionManager drmSessionManager;
        try {
            drmSessionManager = DefaultDrmSessionManager.newWidevineInstance(new HttpMediaDrmCallback(licenseUrl, dataSourceFactory), null);
        } catch (UnsupportedDrmException e) {
            // Returning here leaves player null and never posts the poll; the dialog's OK button
            // closes the screen.
            showError(getString(R.string.player_error), e.toString());
            return;
        }
        // A downloaded movie plays with the key set of its offline licence
        if (hollyStreamType == StreamType.D2GO) {
            drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, getIntent().getByteArrayExtra(Utils.INTENT_PARAM_OFFLINE_ASSET_KEY_ID));
        }

        // The player gets the selector that was created in onCreate, so the track helper's
        // overrides act on this player.
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector, drmSessionManager);
        player.addListener(this);
        simpleExoPlayerView.setPlayer(player);
        controls.setPlayer(player);
        // Set before prepare, so playback starts as soon as enough media is buffered.
        player.setPlayWhenReady(true);

        // The type is inferred from the last path segment only. For example, a path ending in
        // manifest.mpd gives DASH, while movie.mp4 or a path without an extension goes to the
        // extractor source.
        MediaSource mediaSource = Util.inferContentType(uri.getLastPathSegment()) == C.TYPE_DASH
                ? new DashMediaSource(uri, dataSourceFactory) : new ExtractorMediaSource(uri, dataSourceFactory);
        player.prepare(mediaSource);
        // The poll starts only after the player exists and is prepared.
        handler.post(watchTrackingAction);
    }

    private void releasePlayer() {
        // Callbacks are removed before release, so a pending tick cannot run against a released or
        // null player.
        handler.removeCallbacks(watchTrackingAction);
        if (player != null) {
            player.release();
            // Clearing the field makes the second call, from onDestroy after closeActivity, skip
            // the release.
            player = null;
        }
    }

    public void playPauseBtnPressed() {
        player.setPlayWhenReady(!player.getPlayWhenReady());
    }

    public void goToPast(int seconds) {
        // Multiplying by 1000L keeps the product a long. The max clamps at the start: at 5000 ms,
        // going back 10 seconds gives max(0, -5000) = 0.
        player.seekTo(Math.max(0, player.getCurrentPosition() - seconds * 1000L));
    }

    public void goToFuture(int seconds) {
        long position = player.getCurrentPosition() + seconds * 1000L;
        // The end is clamped only when the duration is known. For example, with a duration of
        // 60000, a position of 55000 plus 10 seconds seeks to 60000; with TIME_UNSET the sum is
        // used as is.
        if (player.getDuration() != C.TIME_UNSET) {
            position = Math.min(position, player.getDuration());
        }
        player.seekTo(position);
    }

    public void backToLive() {
        // Seeks to the current window's default position rather than to 0, unlike backToStart.
        player.seekToDefaultPosition();
    }

    public void backToStart() {
        player.seekTo(0);
    }

    public void updateVideoVolume(int value, int max) {
        // The float cast comes before the division, so a value of 5 with a max of 10 gives a
        // volume of 0.5 instead of integer 0.
        player.setVolume((float) value / max);
    }

    public void closeActivity() {
        // Stop is sent only after a Start, only with a usable tracker, and only while a player
        // still exists to give its position.
        if (watchTrackingStarted && watchTracking.IsUsable() && player != null) {
            watchTracking.Stop(player.getCurrentPosition());
        }
        releasePlayer();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Going back goes through closeActivity, so the final position is reported before the
        // screen finishes.
        closeActivity();
    }

    @Override
    protected void onDestroy() {
        // Covers destruction paths that never went through closeActivity; after closeActivity,
        // player is already null here.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key shows the controls; media keys go to the controller first
        controls.show();
        return controls.dispatchMediaKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * These empty handlers only satisfy ExoPlayer.EventListener; player state is read by polling
     * instead.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onPositionDiscontinuity() {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Throwable cause = error;
        // Follows the cause chain to its deepest throwable, whose message is the one shown.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        // Only the error's direct cause is checked: a renderer error wrapping a
        // DrmSessionException picks the licence title, and anything else picks the generic one.
        boolean licence = error.type == ExoPlaybackException.TYPE_RENDERER && error.getCause() instanceof DrmSession.DrmSessionException;
        Log.e("myLog", "Player error : " + cause);
        showError(getString(licence ? R.string.player_error_licence : R.string.player_error), cause.getMessage());
    }

    private void showError(String title, String message) {
        // The dialog cannot be dismissed with back; its only button closes the screen through
        // closeActivity.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeActivity();
                    }
                })
                .create()
                .show();
    }
}
