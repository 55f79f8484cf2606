/*
 * Decodes the update reply of type 0x1301 into fourteen integer entries of the inherited values
 * map. These are battery and memory levels, plus today, yesterday and cumulative or current
 * figures for steps, calories, METs and activity. deserializeBody fixes the order and width of
 * each field on the wire. Each getter and setter pair reads or writes one entry by its key, so
 * values set by hand and values decoded from the stream share the same storage.
 */
package com.fennotor.bluetooth.protocol;

import java.io.DataInput;
import java.io.IOException;

public class BasicUpdateResponse extends Response
{
    private static final long serialVersionUID = 1L;
    public static final String BATTERY_LEVEL = "batteryLevel";
    public static final String MEMORY_LEVEL = "memoryLevel";
    public static final String STEPS_TODAY = "stepsToday";
    public static final String STEPS_YESTERDAY = "stepsYesterday";
    public static final String STEPS_CUMULATIVE = "stepsCumulative";
    public static final String CALORIES_TODAY = "caloriesToday";
    public static final String CALORIES_YESTERDAY = "caloriesYesterday";
    public static final String CALORIES_CUMULATIVE = "caloriesCumulative";
    public static final String METS_TODAY = "metsToday";
    public static final String METS_YESTERDAY = "metsYesterday";
    public static final String METS_CURRENT = "metsCurrent";
    public static final String ACTIVITY_TODAY = "activityToday";
    public static final String ACTIVITY_YESTERDAY = "activityYesterday";
    public static final String ACTIVITY_CUMULATIVE = "activityCumulative";

    @Override
    void deserializeBody(DataInput in) throws IOException
    {
        // Battery and memory levels are single unsigned bytes, so each lands in the range 0 to
        // 255.
        setIntegerValue(BATTERY_LEVEL, in.readUnsignedByte());
        setIntegerValue(MEMORY_LEVEL, in.readUnsignedByte());
        // The three step counts are signed 4-byte ints, so a count at or above 0x80000000 reads as
        // negative.
        setIntegerValue(STEPS_TODAY, in.readInt());
        setIntegerValue(STEPS_YESTERDAY, in.readInt());
        setIntegerValue(STEPS_CUMULATIVE, in.readInt());
        // Daily calories use readUnsignedShort (0 to 65535) while the cumulative figure is a
        // signed int. For example, bytes FF FF give 65535 here rather than -1.
        setIntegerValue(CALORIES_TODAY, in.readUnsignedShort());
        setIntegerValue(CALORIES_YESTERDAY, in.readUnsignedShort());
        setIntegerValue(CALORIES_CUMULATIVE, in.readInt());
        // METs for today and yesterday are unsigned bytes, but the current value is a signed
        // short. The bytes for 0xFFFF therefore read as -1 only for METS_CURRENT.
        setIntegerValue(METS_TODAY, in.readUnsignedByte());
        setIntegerValue(METS_YESTERDAY, in.readUnsignedByte());
        setIntegerValue(METS_CURRENT, in.readShort());
        // Activity follows the calorie pattern: two unsigned shorts, then a signed int.
        setIntegerValue(ACTIVITY_TODAY, in.readUnsignedShort());
        setIntegerValue(ACTIVITY_YESTERDAY, in.readUnsignedShort());
        // Body total is 1+1+4+4+4+2+2+4+1+1+2+2+2+4 = 34 bytes. Inserting, removing or reordering
        // any read shifts every later field and the end-byte check in Envelope.
        setIntegerValue(ACTIVITY_CUMULATIVE, in.readInt());
    }

    @Override
    public short getPacketType()
    {
        return Envelope.PACKET_TYPE_BASIC_UPDATE_RESPONSE;
    }

    /**
     * Each getter reads only the values map and never touches the stream. It reflects the last
     * deserializeBody or setter call for its key.
     */
    public int getBatteryLevel()
    {
        return getIntegerValue(BATTERY_LEVEL);
    }

    /**
     * Setters write the same entries the decoder fills, so calling one after deserializeBody
     * overwrites the decoded value.
     */
    public void setBatteryLevel(int batteryLevel)
    {
        setIntegerValue(BATTERY_LEVEL, batteryLevel);
    }

    public int getMemoryLevel()
    {
        return getIntegerValue(MEMORY_LEVEL);
    }

    public void setMemoryLevel(int memoryLevel)
    {
        setIntegerValue(MEMORY_LEVEL, memoryLevel);
    }

    public int getStepsToday()
    {
        return getIntegerValue(STEPS_TODAY);
    }

    public void setStepsToday(int stepsToday)
    {
        setIntegerValue(STEPS_TODAY, stepsToday);
    }

    public int getStepsYesterday()
    {
        return getIntegerValue(STEPS_YESTERDAY);
    }

    public void setStepsYesterday(int stepsYesterday)
    {
        setIntegerValue(STEPS_YESTERDAY, stepsYesterday);
    }

    public int getStepsCumulative()
    {
        return getIntegerValue(STEPS_CUMULATIVE);
    }

    public void setStepsCumulative(int stepsCumulative)
    {
        setIntegerValue(STEPS_CUMULATIVE, stepsCumulative);
    }

    public int getCaloriesToday()
    {
        return getIntegerValue(CALORIES_TODAY);
    }

    public void setCaloriesToday(int caloriesToday)
    {
        setIntegerValue(CALORIES_TODAY, caloriesToday);
    }

    public int getCaloriesYesterday()
    {
        return getIntegerValue(CALORIES_YESTERDAY);
    }

    public void setCaloriesYesterday(int caloriesYesterday)
    {
        setIntegerValue(CALORIES_YESTERDAY, caloriesYesterday);
    }

    public int getCaloriesCumulative()
    {
        return getIntegerValue(CALORIES_CUMULATIVE);
    }

    public void setCaloriesCumulative(int caloriesCumulative)
    {
        setIntegerValue(CALORIES_CUMULATIVE, caloriesCumulative);
    }

    public int getMetsToday()
    {
        return getIntegerValue(METS_TODAY);
    }

    public void setMetsToday(int metsToday)
    {
        setIntegerValue(METS_TODAY, metsToday);
    }

    public int getMetsYesterday()
    {
        return getIntegerValue(METS_YESTERDAY);
    }

    public void setMetsYesterday(int metsYesterday)
    {
        setIntegerValue(METS_YESTERDAY, metsYesterday);
    }

    public int getMetsCurrent()
    {
        return getIntegerValue(METS_CURRENT);
    }

    public void setMetsCurrent(int metsCurrent)
    {
        setIntegerValue(METS_CURRENT, metsCurrent);
    }

    public int getActivityToday()
    {
        return getIntegerValue(ACTIVITY_TODAY);
    }

    public void setActivityToday(int activityToday)
    {
        setIntegerValue(ACTIVITY_TODAY, activityToday);
    }

    public int getActivityYesterday()
    {
        return getIntegerValue(ACTIVITY_YESTERDAY);
    }

    public void setActivityYesterday(int activityYesterday)
    {
        setIntegerValue(ACTIVITY_YESTERDAY, activityYesterday);
    }

    public int getActivityCumulative()
    {
        return getIntegerValue(ACTIVITY_CUMULATIVE);
    }

    public void setActivityCumulative(int activityCumulative)
    {
        setIntegerValue(ACTIVITY_CUMULATIVE, activityCumulative);
    }
}
