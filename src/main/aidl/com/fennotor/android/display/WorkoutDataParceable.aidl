package com.fennotor.android.display;

parcelable WorkoutDataParceable;
