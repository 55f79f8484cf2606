/*
 * Wraps one WorkoutData.WorkoutValues so that it can travel in a Parcel, stored as a single
 * Serializable value. writeToParcel writes it, and CREATOR reads it back and casts it to the
 * nested type.
 */
package com.fennotor.android.display;

import android.os.Parcel;
import android.os.Parcelable;

import com.fennotor.android.display.workout.WorkoutData;

public class WorkoutDataValuesParceable implements Parcelable {

   public static final Parcelable.Creator<WorkoutDataValuesParceable> CREATOR = new Parcelable.Creator<WorkoutDataValuesParceable>() {
      public WorkoutDataValuesParceable createFromParcel(Parcel in) {
         // The cast to the nested type holds only for parcels written by writeToParcel below.
         WorkoutDataValuesParceable payloadParcable = new WorkoutDataValuesParceable((WorkoutData.WorkoutValues) in
                     .readSerializable());
         return payloadParcable;
      }

      public WorkoutDataValuesParceable[] newArray(int size) {
         return new WorkoutDataValuesParceable[size];
      }
   };

   public int describeContents() {
      return 0;
   }

   public void writeToParcel(Parcel dest, int flags) {
      // The value is written as one serialized object with no other fields.
      dest.writeSerializable(value);
   }

   private WorkoutData.WorkoutValues value = null;

   public WorkoutDataValuesParceable(WorkoutData.WorkoutValues aValues) {
      value = aValues;
   }

   public WorkoutData.WorkoutValues getPacket() {
      return value;
   }

}
