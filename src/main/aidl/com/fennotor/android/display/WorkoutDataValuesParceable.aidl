package com.fennotor.android.display;

parcelable WorkoutDataValuesParceable;
