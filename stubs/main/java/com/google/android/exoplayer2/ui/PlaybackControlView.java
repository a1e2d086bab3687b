/*
 * Ignores the attributes, so the layout, timeout and increments are fixed, and has no previous or
 * next buttons, visibility listener or timeline handling, unlike ExoPlayer's controller.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorviVio.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;

import java.util.Formatter;
import java.util.Locale;

/**
 * Stand-in for ExoPlayer r2.4's playback controller: it inflates exo_playback_control_view, keeps
 * exo_play/exo_pause, exo_position, exo_duration and the exo_progress SeekBar (in seconds) in step
 * with the player, wires exo_play, exo_pause, and exo_ffwd and exo_rew where the layout has them,
 * handles the media keys, and hides itself 5 s after show().
 */
public class PlaybackControlView extends FrameLayout {

    private static final int SHOW_TIMEOUT_MS = 5000;
    private static final int FAST_FORWARD_MS = 15000;
    private static final int REWIND_MS = 5000;

    private final View playButton;
    private final View pauseButton;
    private final TextView durationView;
    private final TextView positionView;
    private final SeekBar progressBar;
    private ExoPlayer player;
    private boolean dragging;

    private final ExoPlayer.EventListener playerListener = new ExoPlayer.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updateAll();
        }

        @Override
        public void onPositionDiscontinuity() {
            updateAll();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }
    };

    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public PlaybackControlView(Context context) {
        this(context, null);
    }

    public PlaybackControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaybackControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.exo_playback_control_view, this);
        playButton = findViewById(R.id.exo_play);
        pauseButton = findViewById(R.id.exo_pause);
        durationView = (TextView) findViewById(R.id.exo_duration);
        positionView = (TextView) findViewById(R.id.exo_position);
        progressBar = (SeekBar) findViewById(R.id.exo_progress);
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player != null) {
                    if (view == playButton || view == pauseButton) {
                        player.setPlayWhenReady(view == playButton);
                    } else {
                        seekBy(view.getId() == R.id.exo_ffwd ? FAST_FORWARD_MS : -REWIND_MS);
                    }
                }
                hideAfterTimeout();
            }
        };
        playButton.setOnClickListener(clickListener);
        pauseButton.setOnClickListener(clickListener);
        for (int id : new int[] {R.id.exo_ffwd, R.id.exo_rew}) {
            if (findViewById(id) != null) {
                findViewById(id).setOnClickListener(clickListener);
            }
        }
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    positionView.setText(stringForTime(progress * 1000L));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
                removeCallbacks(hideAction);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                if (player != null) {
                    player.seekTo(seekBar.getProgress() * 1000L);
                }
                hideAfterTimeout();
            }
        });
    }

    public void setPlayer(ExoPlayer player) {
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
        }
        updateAll();
    }

    public void show() {
        setVisibility(VISIBLE);
        updateAll();
        hideAfterTimeout();
    }

    public void hide() {
        setVisibility(GONE);
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Play, pause, play/pause, fast forward and rewind act on key down; both actions of those
     * keys are consumed and show the controls. Other keys are left to the caller.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        if (player == null) {
            return false;
        }
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (down) {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (down) {
                    player.setPlayWhenReady(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (down) {
                    seekBy(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? FAST_FORWARD_MS : -REWIND_MS);
                }
                break;
            default:
                return false;
        }
        show();
        return true;
    }

    private void seekBy(long offsetMs) {
        // Fast forward is not capped at the duration here, unlike ExoPlayer, which stops it there.
        player.seekTo(Math.max(0, player.getCurrentPosition() + offsetMs));
    }

    private void hideAfterTimeout() {
        removeCallbacks(hideAction);
        if (isVisible()) {
            postDelayed(hideAction, SHOW_TIMEOUT_MS);
        }
    }

    private void updateAll() {
        boolean playing = player != null && player.getPlayWhenReady();
        playButton.setVisibility(playing ? GONE : VISIBLE);
        pauseButton.setVisibility(playing ? VISIBLE : GONE);
        long duration = player == null || player.getDuration() == C.TIME_UNSET ? 0 : player.getDuration();
        long position = player == null ? 0 : player.getCurrentPosition();
        durationView.setText(stringForTime(duration));
        // The bar counts whole seconds here, whereas ExoPlayer's bar runs from 0 to 1000 in
        // proportion to the duration.
        progressBar.setMax((int) (duration / 1000));
        if (!dragging) {
            positionView.setText(stringForTime(position));
            progressBar.setProgress((int) (position / 1000));
        }
        removeCallbacks(updateProgressAction);
        if (playing && isVisible() && player.getPlaybackState() == ExoPlayer.STATE_READY) {
            // Waits a flat second here, where ExoPlayer times the next update to the next whole
            // second of the position.
            postDelayed(updateProgressAction, 1000);
        }
    }

    private static String stringForTime(long timeMs) {
        long totalSeconds = timeMs / 1000;
        long hours = totalSeconds / 3600;
        Formatter formatter = new Formatter(new StringBuilder(), Locale.getDefault());
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, (totalSeconds / 60) % 60, totalSeconds % 60).toString()
                : formatter.format("%02d:%02d", (totalSeconds / 60) % 60, totalSeconds % 60).toString();
    }
}
