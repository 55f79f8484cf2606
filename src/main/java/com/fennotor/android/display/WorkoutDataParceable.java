/*
 * Wraps a WorkoutData so that it can travel in a Parcel, stored as a single Serializable value.
 * writeToParcel writes that one value, and CREATOR reads it back and casts it.
 */
package com.fennotor.android.display;

import android.os.Parcel;
import android.os.Parcelable;

import com.fennotor.android.display.workout.WorkoutData;

public class WorkoutDataParceable implements Parcelable {

   public static final Parcelable.Creator<WorkoutDataParceable> CREATOR = new Parcelable.Creator<WorkoutDataParceable>() {
      public WorkoutDataParceable createFromParcel(Parcel in) {
         // The cast holds only for parcels written by writeToParcel below.
         WorkoutDataParceable payloadParcable = new WorkoutDataParceable((WorkoutData) in.readSerializable());
         return payloadParcable;
      }

      public WorkoutDataParceable[] newArray(int size) {
         return new WorkoutDataParceable[size];
      }
   };

   public int describeContents() {
      return 0;
   }

   public void writeToParcel(Parcel dest, int flags) {
      // The whole object goes through Java serialization.
      dest.writeSerializable(values);
   }

   private WorkoutData values = null;

   public WorkoutDataParceable(WorkoutData aValues) {
      values = aValues;
   }

   public WorkoutData getPacket() {
      return values;
   }

}
