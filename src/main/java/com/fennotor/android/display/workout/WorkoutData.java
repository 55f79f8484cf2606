/*
 * Holds the state of one workout: its type, target, name, id and start time, plus a start, current
 * and previous reading for each tracked value. Readings are written with setCurrentValue and
 * setStartValue, which create entries on demand. Progress is read back through getDelta as current
 * minus start. Energy readings, and an energy-based target, can be switched between joules and
 * calories. The isEnergyInJoules flag records which unit the numbers are in, so repeated
 * conversions don't scale the values twice.
 */
package com.fennotor.android.display.workout;

import com.fennotor.android.util.UserUtil;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class WorkoutData implements Serializable {
  private static final long serialVersionUID = 1L;

  private double target;
  private String name;

  public static enum WorkoutValues implements Serializable {
    QuickStart,
    Time,
    Steps,
    VigorousActivity,
    ModerateActivity,
    TotalActivity,
    EnergyBurn
  }

  static class WorkoutValueEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    public double start;
    public double current;
    public double previous;
  }

  private WorkoutValues workoutType;
  private long id;
  private long startTime;
  /**
   * Insertion-ordered, so iteration follows the order in which each value was first set.
   */
  LinkedHashMap<WorkoutValues, WorkoutValueEntry> values = new LinkedHashMap<WorkoutValues, WorkoutValueEntry>();
  private boolean isEnergyInJoules = false;
  
  /**
   * A new workout starts at the current time and carries id -1 until setId assigns one.
   */
  public WorkoutData() {
    startTime = System.currentTimeMillis();
    id = -1;
  }

  /**
   * Touches only the values already present; afterwards each getDelta returns 0 until the current
   * readings change.
   */
  public void setStartFromCurrent() {
    for (WorkoutValueEntry entry : values.values()) {
      entry.start = entry.current;
    }
  }

  public void setCurrentValue(WorkoutValues valueName, double value) {
    WorkoutValueEntry entry = values.get(valueName);
    if (entry == null) {
      entry = new WorkoutValueEntry();
      values.put(valueName, entry);
    }
    entry.current = value;
  }

  public void setStartValue(WorkoutValues valueName, double value) {
    WorkoutValueEntry entry = values.get(valueName);
    if (entry == null) {
      entry = new WorkoutValueEntry();
      values.put(valueName, entry);
    }
    entry.start = value;
  }

  /**
   * An untracked value reads as 0 rather than failing.
   */
  public double getCurrentValue(WorkoutValues name) {
    WorkoutValueEntry entry = values.get(name);
    return (entry == null ? 0 : entry.current);
  }

  public double getStartValue(WorkoutValues name) {
    WorkoutValueEntry entry = values.get(name);
    return (entry == null ? 0 : entry.start);
  }
  
  /**
   * Missing values count as 0 on both sides, so an untracked value gives 0; a start of 100 and a
   * current reading of 350 give 250.
   */
  public double getDelta(WorkoutValues name) {
    double current = getCurrentValue(name);
    double start = getStartValue(name);
    return current - start;
  }

  public WorkoutValues getWorkoutType() {
    return workoutType;
  }

  public void setWorkoutType(WorkoutValues workoutType) {
    this.workoutType = workoutType;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public double getTarget() {
    return target;
  }

  public void setTarget(double target) {
    this.target = target;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
  
  public void setEnergyInJoules(boolean isEnergyInJoules) {
    this.isEnergyInJoules = isEnergyInJoules;
  }
  
  /**
   * Divides by the factor only when the flag says joules, then marks the data as calories, so a
   * second call changes nothing. The target is converted only for EnergyBurn workouts, because
   * other targets are not energies. If no EnergyBurn entry exists, the setters create one holding
   * zeros.
   */
  public void convertToCalories() {
    if (isEnergyInJoules) {
      double current = getCurrentValue(WorkoutValues.EnergyBurn);
      current = current / UserUtil.JOULES_PER_CALORIE;
      setCurrentValue(WorkoutValues.EnergyBurn, current);
      double start = getStartValue(WorkoutValues.EnergyBurn);
      start = start / UserUtil.JOULES_PER_CALORIE;
      setStartValue(WorkoutValues.EnergyBurn, start);
      if (getWorkoutType() == WorkoutValues.EnergyBurn) {
        setTarget(getTarget() / UserUtil.JOULES_PER_CALORIE);
      }
    }
    isEnergyInJoules = false;
  }

  /**
   * Mirror of convertToCalories: multiplies only when the data is in calories, then marks it as
   * joules, so calling it twice scales once.
   */
  public void convertToJoules() {
    if (!isEnergyInJoules) {
      double current = getCurrentValue(WorkoutValues.EnergyBurn);
      current = current * UserUtil.JOULES_PER_CALORIE;
      setCurrentValue(WorkoutValues.EnergyBurn, current);
      double start = getStartValue(WorkoutValues.EnergyBurn);
      start = start * UserUtil.JOULES_PER_CALORIE;
      setStartValue(WorkoutValues.EnergyBurn, start);
      if (getWorkoutType() == WorkoutValues.EnergyBurn) {
        setTarget(getTarget() * UserUtil.JOULES_PER_CALORIE);
      }
    }
    isEnergyInJoules = true;
  }

}
