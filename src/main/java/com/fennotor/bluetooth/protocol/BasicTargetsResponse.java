/*
 * Decodes the targets reply of type 0x1201. deserializeBody stores a steps, a calorie and an
 * activity target in the inherited values map, and each getter and setter pair reads or writes the
 * entry under its key.
 */
package com.fennotor.bluetooth.protocol;

import java.io.DataInput;
import java.io.IOException;

public class BasicTargetsResponse extends Response
{
    private static final long serialVersionUID = 1L;
    public static final String STEPS_TARGET = "stepsTarget";
    public static final String CALORIE_TARGET = "calorieTarget";
    public static final String ACTIVITY_TARGET = "activityTarget";

    @Override
    void deserializeBody(DataInput in) throws IOException
    {
        // Body is a 4-byte steps target followed by two signed 2-byte targets, 8 bytes in all.
        // readShort turns the bytes for 0xFFFF into -1 and caps these two targets at 32767.
        setIntegerValue(STEPS_TARGET, in.readInt());
        setIntegerValue(CALORIE_TARGET, in.readShort());
        setIntegerValue(ACTIVITY_TARGET, in.readShort());
    }

    @Override
    public short getPacketType()
    {
        return Envelope.PACKET_TYPE_BASIC_TARGETS_RESPONSE;
    }

    public int getStepsTarget()
    {
        return getIntegerValue(STEPS_TARGET);
    }

    public void setStepsTarget(int stepsTarget)
    {
        setIntegerValue(STEPS_TARGET, stepsTarget);
    }

    public int getCalorieTarget()
    {
        return getIntegerValue(CALORIE_TARGET);
    }

    public void setCalorieTarget(int calorieTarget)
    {
        setIntegerValue(CALORIE_TARGET, calorieTarget);
    }

    public int getActivityTarget()
    {
        return getIntegerValue(ACTIVITY_TARGET);
    }

    public void setActivityTarget(int activityTarget)
    {
        setIntegerValue(ACTIVITY_TARGET, activityTarget);
    }
}
