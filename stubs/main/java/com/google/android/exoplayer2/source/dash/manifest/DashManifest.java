package com.google.android.exoplayer2.source.dash.manifest;

import java.util.List;

/**
 * Stand-in for ExoPlayer r2.4's DASH manifest. Durations are in milliseconds, C.TIME_UNSET when
 * the manifest gives none.
 */
public class DashManifest {

    public final long duration;
    public final boolean dynamic;
    public final long timeShiftBufferDepth;
    private final List<Period> periods;

    public DashManifest(long duration, boolean dynamic, long timeShiftBufferDepth, List<Period> periods) {
        this.duration = duration;
        this.dynamic = dynamic;
        this.timeShiftBufferDepth = timeShiftBufferDepth;
        this.periods = periods;
    }

    public final int getPeriodCount() {
        return periods.size();
    }

    public final Period getPeriod(int index) {
        return periods.get(index);
    }
}
