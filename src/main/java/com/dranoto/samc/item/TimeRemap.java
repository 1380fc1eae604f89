/*
 * Describes one span of a clip's source time, from startTimeMs to endTimeMs, played at a speed
 * chosen from TimeRemapType. getTimelineDuration turns the source span into time on the timeline
 * through the type's nativeValue, where 100 means normal speed. The enum maps each speed to three
 * index schemes: declaration order, a database index offset so that X8 is 0, and nativeValue.
 */
package com.dranoto.samc.item;

import android.content.Context;

import com.dranoto.samc.R;

public class TimeRemap
{
    private float startTimeMs;
    private float endTimeMs;
    /**
     * Half speed until the constructor overwrites it.
     */
    private TimeRemapType remapType = TimeRemapType.X12;
    private long id;

    public enum TimeRemapType
    {
        /**
         * Declaration order matters: natural and database indexes come from it, so reordering or
         * inserting constants changes stored values.
         */
        X16("16x", -1, "16x", 16, 16.f, 1600),
        X8("8x", -1, "8x", 8, 8.f, 800),
        X4("4x", -1, "4x", 4, 4.f, 400),
        X2("2x", -1, "2x", 2, 2.f, 200),
        X1("NORMAL", R.string.txt_normal, "1x", 1, 0.5f, 100),
        X12("1/2x", -1, "1/2x", 1, 0.5f, 50),
        X14("1/4x", -1, "1/4x", 1, 0.5f, 25),
        X18("1/8x", -1, "1/8x", 1, 0.5f, 13);

        private final String stringValue;
        private final int stringValueId;
        public final String stringValue2;
        public final int defaultDuration;
        public final float minDuration;
        public final int nativeValue;

        TimeRemapType(String stringValue, int stringValueId, String stringValue2, int defaultDuration, float minDuration, int nativeValue)
        {
            this.stringValue = stringValue;
            this.stringValueId = stringValueId;
            this.stringValue2 = stringValue2;
            this.defaultDuration = defaultDuration;
            this.minDuration = minDuration;
            this.nativeValue = nativeValue;
        }

        /**
         * Returns the same number as ordinal(). The trailing 0 is only reached if no constant
         * matches.
         */
        private int getIndex()
        {
            for (int i = 0; i < TimeRemapType.values().length; ++i)
            {
                if (this == TimeRemapType.values()[i])
                {
                    return i;
                }
            }
            return 0;
        }

        private static TimeRemapType getTypeAt(int index)
        {
            return values()[index];
        }

        public int getNaturalIndex()
        {
            return getIndex();
        }

        public static TimeRemapType getTypeAtNaturalIndex(int index)
        {
            return getTypeAt(index);
        }

        /**
         * Offset so that X8 is 0. X16 is -1, X4 is 1, X1 is 3 and X12 is 4.
         */
        public int getDatabaseIndex()
        {
            return getIndex() - X8.getIndex();
        }

        /**
         * Inverse of getDatabaseIndex: 4 maps to values()[5], which is X12. Anything outside -1..6
         * throws ArrayIndexOutOfBoundsException.
         */
        public static TimeRemapType getTypeAtDatabaseIndex(int index)
        {
            return getTypeAt(index + X8.getIndex());
        }

        /**
         * Only X1 has a resource id. The others carry -1 and fall back to their literal text.
         */
        public String getStringValue(Context context)
        {
            return stringValueId > 0 ? context.getString(stringValueId) : stringValue;
        }
    }

    public TimeRemap(float startTimeMs, float endTimeMs, TimeRemapType remapType)
    {
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.remapType = remapType;
    }

    public float getStartTimeMs()
    {
        return startTimeMs;
    }

    public void setStartTimeMs(float startTimeMs)
    {
        this.startTimeMs = startTimeMs;
    }

    public float getEndTimeMs()
    {
        return endTimeMs;
    }

    public void setEndTimeMs(float endTimeMs)
    {
        this.endTimeMs = endTimeMs;
    }

    /**
     * No ordering is enforced, so an end before the start gives a negative duration.
     */
    public float getDuration()
    {
        return endTimeMs - startTimeMs;
    }

    /**
     * Source span divided by speed: 1000 ms at X2 (nativeValue 200) gives 1000/200*100 = 500, and
     * at X12 (50) gives 2000. The cast truncates toward zero.
     */
    public long getTimelineDuration()
    {
        return (long) (getDuration() / remapType.nativeValue * 100.f);
    }

    public TimeRemapType getRemapType()
    {
        return remapType;
    }

    public void setRemapType(TimeRemapType remapType)
    {
        this.remapType = remapType;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id) { this.id = id; }

}
