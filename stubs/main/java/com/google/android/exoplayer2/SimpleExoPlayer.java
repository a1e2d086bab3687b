/*
 * Decodes nothing: the position is the last stored one plus wall-clock time since, counted only
 * while ready and playing, and capped at the duration, so unlike the library the player never
 * enters an ended state and stays ready at the end.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for ExoPlayer r2.4's SimpleExoPlayer, without decoding: it loads the source (and opens
 * the DRM session of a protected manifest) on a background thread, maps the manifest's video,
 * audio and text adaptation sets to renderers 0, 1 and 2, then plays on the wall clock.
 */
public class SimpleExoPlayer implements ExoPlayer {

    public interface VideoListener {

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    private final MappingTrackSelector trackSelector;
    private final DrmSessionManager drmSessionManager;
    private final Handler handler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private VideoListener videoListener;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private boolean dynamic;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    // When positionMs was taken, on the elapsed-time clock
    private long positionTimeMs;
    private float volume = 1;

    SimpleExoPlayer(MappingTrackSelector trackSelector, DrmSessionManager drmSessionManager) {
        this.trackSelector = trackSelector;
        this.drmSessionManager = drmSessionManager;
        handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    public void prepare(final MediaSource mediaSource) {
        setPlaybackState(STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object manifest = null;
                ExoPlaybackException error;
                try {
                    manifest = mediaSource.prepareSource();
                    error = manifest instanceof DashManifest ? openDrmSession((DashManifest) manifest) : null;
                } catch (IOException e) {
                    error = ExoPlaybackException.createForSource(e);
                }
                final Object loadedManifest = manifest;
                final ExoPlaybackException loadError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPrepared(loadedManifest, loadError);
                    }
                });
            }
        }).start();
    }

    // One session serves the whole content, opened with the first protected adaptation set
    private ExoPlaybackException openDrmSession(DashManifest manifest) {
        for (AdaptationSet adaptationSet : manifest.getPeriod(0).adaptationSets) {
            DrmInitData drmInitData = adaptationSet.representations.isEmpty() ? null : adaptationSet.representations.get(0).format.drmInitData;
            if (drmInitData != null) {
                if (drmSessionManager == null) {
                    return ExoPlaybackException.createForRenderer(new IllegalStateException("Protected content without a DRM session manager"), rendererIndex(adaptationSet.type));
                }
                DrmSession session = drmSessionManager.acquireSession(drmInitData);
                return session.getState() == DrmSession.STATE_ERROR ? ExoPlaybackException.createForRenderer(session.getError(), rendererIndex(adaptationSet.type)) : null;
            }
        }
        return null;
    }

    private static int rendererIndex(int trackType) {
        return trackType == C.TRACK_TYPE_VIDEO ? 0 : trackType == C.TRACK_TYPE_AUDIO ? 1 : 2;
    }

    private void onPrepared(Object manifest, ExoPlaybackException error) {
        if (released) {
            return;
        }
        if (error != null) {
            setPlaybackState(STATE_IDLE);
            for (EventListener listener : listeners) {
                listener.onPlayerError(error);
            }
            return;
        }
        List<List<TrackGroup>> groups = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            groups.add(new ArrayList<TrackGroup>());
        }
        if (manifest instanceof DashManifest) {
            DashManifest dashManifest = (DashManifest) manifest;
            // A live stream's window is its time-shift buffer, and it starts at the live edge
            durationMs = dashManifest.duration != C.TIME_UNSET ? dashManifest.duration : dashManifest.timeShiftBufferDepth;
            dynamic = dashManifest.dynamic;
            if (dynamic && durationMs != C.TIME_UNSET) {
                // The library starts a live stream some presentation delay behind its edge and
                // keeps refreshing the window; here it starts at the window's very end and the
                // window stays fixed.
                positionMs = durationMs;
            }
            for (AdaptationSet adaptationSet : dashManifest.getPeriod(0).adaptationSets) {
                Format[] formats = new Format[adaptationSet.representations.size()];
                for (int i = 0; i < formats.length; i++) {
                    formats[i] = adaptationSet.representations.get(i).format;
                }
                if (adaptationSet.type != C.TRACK_TYPE_UNKNOWN && formats.length > 0) {
                    groups.get(rendererIndex(adaptationSet.type)).add(new TrackGroup(formats));
                }
            }
        }
        TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[3];
        for (int i = 0; i < 3; i++) {
            rendererTrackGroups[i] = new TrackGroupArray(groups.get(i).toArray(new TrackGroup[0]));
        }
        trackSelector.selectTracks(rendererTrackGroups);
        TrackGroupArray videoGroups = rendererTrackGroups[0];
        if (videoListener != null && videoGroups.length > 0) {
            MappingTrackSelector.SelectionOverride override = trackSelector.getSelectionOverride(0, videoGroups);
            Format format = override == null ? videoGroups.get(0).getFormat(0) : videoGroups.get(override.groupIndex).getFormat(override.tracks[0]);
            // The size comes from the manifest's format of the selected video track, with rotation
            // 0 and ratio 1, reported once on preparing; the library reports what the decoder
            // outputs.
            videoListener.onVideoSizeChanged(format.width, format.height, 0, 1);
        }
        setPlaybackState(STATE_READY);
    }

    private void setPlaybackState(int playbackState) {
        positionMs = getCurrentPosition();
        positionTimeMs = SystemClock.elapsedRealtime();
        this.playbackState = playbackState;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = getCurrentPosition();
            positionTimeMs = SystemClock.elapsedRealtime();
            this.playWhenReady = playWhenReady;
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    // Seeks land within the window: at its end when past it
    @Override
    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
        positionTimeMs = SystemClock.elapsedRealtime();
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
    }

    // The start of a static stream, the live edge of a live one
    public void seekToDefaultPosition() {
        seekTo(dynamic ? durationMs : 0);
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (playWhenReady && playbackState == STATE_READY) {
            position += SystemClock.elapsedRealtime() - positionTimeMs;
        }
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    /**
     * Only stored, as nothing plays audio here; the library passes the volume to its audio
     * renderers.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void release() {
        released = true;
        listeners.clear();
        videoListener = null;
        playbackState = STATE_IDLE;
    }
}
