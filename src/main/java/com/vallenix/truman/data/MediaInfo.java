/*
 * Value object for a replay's length: the duration is set once in the constructor and read through
 * getDuration, with no setter.
 */
package com.vallenix.truman.data;

import com.vallenix.android.common.data.BaseData;

/**
 * Media of a replay as the engine reports it; duration in ms.
 */
public class MediaInfo extends BaseData {
    private long duration;

    public MediaInfo(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }
}
