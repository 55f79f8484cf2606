/*
 * Wraps a WorkoutViewDescriptor so it can cross the binder. writeToParcel stores it with Java
 * serialization and CREATOR reads it back with readSerializable, so the descriptor class must be
 * Serializable. The receiving side gets a new descriptor object built from those bytes.
 */
package com.fennotor.android.display;

import android.os.Parcel;
import android.os.Parcelable;

import com.fennotor.android.display.workout.WorkoutViewDescriptor;

public class WorkoutViewDescriptorParceable implements Parcelable
{

    public static final Parcelable.Creator<WorkoutViewDescriptorParceable> CREATOR = new Parcelable.Creator<WorkoutViewDescriptorParceable>()
    {
        public WorkoutViewDescriptorParceable createFromParcel(Parcel in)
        {

            WorkoutViewDescriptorParceable payloadParcable = new WorkoutViewDescriptorParceable((WorkoutViewDescriptor) in
                    .readSerializable());

            return payloadParcable;
        }

        public WorkoutViewDescriptorParceable[] newArray(int size)
        {
            return new WorkoutViewDescriptorParceable[size];
        }
    };

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    public int describeContents()
    {
        return 0;
    }

    /**
     * @param descriptor
     */
    public WorkoutViewDescriptorParceable(WorkoutViewDescriptor descriptor)
    {
        super();
        this.descriptor = descriptor;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeSerializable(descriptor);
    }

    /**
     * Returns the wrapped descriptor itself, not a copy.
     */
    public WorkoutViewDescriptor getPacket()
    {
        return descriptor;
    }

    private WorkoutViewDescriptor descriptor = null;

}
