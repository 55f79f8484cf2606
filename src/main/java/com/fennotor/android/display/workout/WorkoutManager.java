/*
 * Keeps one view descriptor per workout type and shares a single instance, built on first request,
 * across the app. At creation it reads the user's energy unit preference to choose between the
 * joule and calorie descriptors, and initDescriptors(boolean) rebuilds the set for a given unit.
 * The map keeps insertion order, so getValueIterator returns descriptors in the order they were
 * added.
 */
package com.fennotor.android.display.workout;

import android.content.Context;

import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.utils.Logger;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Holds the view descriptor for each workout type, shared through a lazily created singleton.
 */
public class WorkoutManager {
    private static final Logger logger = Logger.getInstance(WorkoutManager.class);
	/**
	 * Created by the first getSingleton call, using that call's context; later calls return it and
	 * ignore their own context.
	 */
	private static WorkoutManager singleton = null;

	private LinkedHashMap<WorkoutData.WorkoutValues, WorkoutViewDescriptor> workoutDescriptors = new LinkedHashMap<WorkoutData.WorkoutValues, WorkoutViewDescriptor>();
	private final Context context;

	public WorkoutManager(Context context) {
		this.context = context;
	}
	
	public static WorkoutManager getSingleton(Context context) {
		if (singleton == null) {
			initSingleton(context);
		}
		return singleton;
	}
	
	private static void initSingleton(Context context) {
		singleton = new WorkoutManager(context);
		singleton.initDescriptors();
	}
	
	private void initDescriptors() {
	    Context context = this.context;
        PreferencesDAO prefs = new PreferencesDAO(context.getSharedPreferences("prefs", Context.MODE_PRIVATE));
        boolean energyInJoules = false;
        try {
            // If loading fails, energyInJoules stays false and the calorie descriptor is used.
            energyInJoules = prefs.loadFromCache().getEnergyInJoules();
        } catch (DataLoadException e) {
            logger.e(e, "Error loading user preferences");
        }
		
		initDescriptors(energyInJoules);
	}
	
	private void addWorkoutDescriptor(WorkoutViewDescriptor desc) {
		// Keyed by the descriptor's own workout value; a second descriptor with the same key
		// replaces the first.
		this.workoutDescriptors.put(desc.getWorkoutValue(), desc);
	}
	
	public WorkoutViewDescriptor getWorkoutDescriptor(WorkoutData.WorkoutValues key) {
		// Returns null for a type that has no descriptor.
		return workoutDescriptors.get(key);
	}
	
	public void initDescriptors(boolean energyInJoules) {
	    // clear the map
	    workoutDescriptors.clear();
	    
		addWorkoutDescriptor(new TimedWorkoutDescriptor());
		addWorkoutDescriptor(new StepsWorkoutDescriptor());
		if (energyInJoules) {
		    addWorkoutDescriptor(new JoulesWorkoutViewDescriptor());
		} else {
	        addWorkoutDescriptor(new CalorieWorkoutViewDescriptor());
		}
		addWorkoutDescriptor(new TotalActivityWorkoutViewDescriptor());
		addWorkoutDescriptor(new VigorousActivityWorkoutViewDescriptor());
		addWorkoutDescriptor(new QuickStartWorkoutDescriptor());
	}
	
	public Collection<WorkoutViewDescriptor> getValueIterator() {
		return workoutDescriptors.values();
	}
		
	
}
