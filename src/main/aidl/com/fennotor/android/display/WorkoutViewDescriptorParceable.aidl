package com.fennotor.android.display;

parcelable WorkoutViewDescriptorParceable;
