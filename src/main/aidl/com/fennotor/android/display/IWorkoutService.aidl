package com.fennotor.android.display;

import com.fennotor.android.display.WorkoutDataParceable;
import com.fennotor.android.display.WorkoutDataValuesParceable;
import com.fennotor.android.display.WorkoutViewDescriptorParceable;

interface IWorkoutService {
    void start();
    void stop();
    boolean isStarted();
    void setWorkoutType(in WorkoutDataValuesParceable workoutType);
    WorkoutDataValuesParceable getWorkoutType();
    void setDuration(int targetduration);
    int getDuration();
    WorkoutDataParceable getUpdatedData();
    void stopService();
    void isJoules(boolean isJoules);
    void setWorkoutDescriptionView(in WorkoutViewDescriptorParceable descriptor);
    WorkoutViewDescriptorParceable getWorkoutDescriptionView();
}
