package com.fennotor.android.display.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.fennotor.android.display.DashboardData;
import com.fennotor.android.display.DashboardDataSet;
import com.fennotor.android.display.DashboardDataType;
import com.fennotor.android.display.workout.WorkoutData;
import com.fennotor.android.display.workout.WorkoutData.WorkoutValues;
import com.fennotor.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Persists and retrieves workouts and dashboard data to the database.
 * 
 *
 */
public class DashboardDataStore
{
	private static final Logger logger = Logger.getInstance(DashboardDataStore.class);
	
	private static final String DATABASE_NAME = "FennoTorDisplay";	
	private static final int DATABASE_VERSION = 2;
	
	private static final String TABLE_NAME_DATASET = "dataSet";
	private static final String TABLE_NAME_DASHBOARDDATA = "dashboardData";
	private static final String TABLE_NAME_WORKOUTS = "workouts";	
	
	private static final String INSERT_DATASET = "INSERT into " + TABLE_NAME_DATASET + " (syncTime, canonicalDate, source)  VALUES (?,?,?)";
	private static final String INSERT_DASHBOARD_DATA = "INSERT into " + TABLE_NAME_DASHBOARDDATA + "(dataSetId, type, actual, target) VALUES (?,?,?,?)";
	private static final String INSERT_WORKOUT = "INSERT into " + TABLE_NAME_WORKOUTS + " (type, startTime, target, energy, steps, duration, moderate, vigorous, total) VALUES (?,?,?,?,?,?,?,?,?)";
	
	private static final String[] TABLE_DATASET_FIELDS = { "id", "syncTime", "canonicalDate", "source"};
	private static final String[] TABLE_DASHBOARDDATA_FIELDS = {"id", "dataSetId", "type","actual","target"};
	private static final String[] TABLE_WORKOUTS_FIELDS = {"id", "type", "startTime", "target", "energy", "steps", "duration", "moderate", "vigorous", "total", "name"};
	
	/**
	 * Database helper.
	 */
	private SQLiteOpenHelper openHelper;
	
	/**
	 * Constructor.
	 * 
	 * @param context The application context.
	 */
	public DashboardDataStore(final Context context) 
	{
	  openHelper = new OpenHelper(context);
	}

	/**
	 * Stores the given {@link DashboardDataSet} to the database along with the provided source information.
	 * 
	 * @param dashboardDataSet {@link DashboardDataSet} which comprises the actual values and targets by {@link DashboardDataType}
	 * 						   for the day that is represented by {@link DashboardDataSet#getCanonicalDate()}
	 * @param source The source of the given data, all data contained in the given {@link DashboardDataSet}
	 * 				 must be from the same source.
	 */
	public synchronized void saveDataSet(DashboardDataSet dashboardDataSet, DashboardData.Source source) 
	{
		if( dashboardDataSet != null ) 
		{
			SQLiteDatabase db = null;
			try 
			{
				db = openHelper.getWritableDatabase();
				db.beginTransaction();
				
				String date = dashboardDataSet.getCanonicalDate();
				
				// Replaces any stored set for this canonical date regardless of source, so one
				// date keeps at most one set; rows in dashboardData are deleted explicitly, since
				// SQLite applies the ON DELETE CASCADE only when foreign keys are enabled on the
				// connection.
				db.execSQL("delete from dashboardData where dataSetId in (select id from dataSet where canonicalDate = ?)", new Object[] { date });
				db.execSQL("delete from dataSet where canonicalDate = ?", new Object[] { date });
				
				// Without a sync date the transaction is not marked successful, so the delete
				// above rolls back and the old set for the date is kept.
				if( dashboardDataSet.getSyncDate() != null )
				{
					SQLiteStatement dataSetStatement = db.compileStatement(INSERT_DATASET);
					dataSetStatement.bindString(1, dashboardDataSet.getSyncDateAsString());
					dataSetStatement.bindString(2, date);
					// Source must be non-null here; a null throws inside the try, is logged, and
					// the transaction rolls back, keeping the old set.
					dataSetStatement.bindString(3, source.toString());
					
					// The generated row id links each dashboardData row to this set.
					long dataSetId = dataSetStatement.executeInsert();
					
					SQLiteStatement dataStatement = db.compileStatement(INSERT_DASHBOARD_DATA);
					for( DashboardData data : dashboardDataSet.getDataValues() ) 
					{
						dataStatement.bindLong(1, dataSetId);
						dataStatement.bindString(2, data.getType().toString());
						dataStatement.bindDouble(3, data.getActual());
						dataStatement.bindDouble(4, data.getTarget());
						
						dataStatement.executeInsert();
					}
					
					dataStatement.close();									
				}
				else
				{
					logger.d("Not saving dashboard data, no last sync date found.");
					return;
				}
								
				// Reached only if every insert succeeded; otherwise endTransaction rolls back the
				// delete as well.
				db.setTransactionSuccessful();
			} 
			catch (Exception e) 
			{
				// Failures are logged and swallowed, so callers cannot tell a failed save from a
				// successful one.
				logger.e(e, "Error while persisting dashboard data");
			} 
			finally 
			{
				if (db != null) 
				{
					db.endTransaction();
					db.close();
				}
			}
		}
	}

	/**
	 * Delete any saved {@link DashboardDataSet}s from the database.
	 */
	public synchronized void clear() 
	{		
		// Runs outside a transaction, so an exception partway leaves some tables cleared and
		// others not, and the database is not closed.
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// Child rows are deleted before their parent sets so no orphaned dashboardData rows are
		// ever left behind.
		db.execSQL("delete from " + TABLE_NAME_DASHBOARDDATA);
		db.execSQL("delete from " + TABLE_NAME_DATASET);	
		db.execSQL("delete from " + TABLE_NAME_WORKOUTS);
		
		db.close();
	}

	/**
	 * Load the saved {@link DashboardDataSet} for the given canonical date and source
	 * 
	 * @param date The canonical date of the data set.
	 * @param source The source of the data set.
	 * 
	 * @return The {@link DashboardDataSet} that is represented by the given canonical date or null if one isn't
	 * found with the specified canonical date.
	 */
	public synchronized DashboardDataSet loadDataSet(String date, DashboardData.Source source) 
	{
		DashboardDataSet dashboardDataSet = null;
		
		SQLiteDatabase db = openHelper.getReadableDatabase();
		
		String tables = TABLE_NAME_DATASET;	
		
		String whereClause = "canonicalDate = ? AND source = ?";
		// Source must be non-null; a null throws before the query.
		String[] whereArgs = { date, source.toString() }; 

		Cursor cursor = db.query(tables, TABLE_DATASET_FIELDS, whereClause, whereArgs, null, null, null);
						
		if (cursor != null) 
		{
			// Only the first matching row is used if several share the date and source.
			if (cursor.moveToFirst()) 
			{			
				dashboardDataSet = new DashboardDataSet();
				
				long dataSetId = cursor.getLong(0);
				String syncTime = cursor.getString(1);
				String canonicalDate = cursor.getString(2);
				
				dashboardDataSet.setCanonicalDate(canonicalDate);
				dashboardDataSet.setSyncDate(syncTime);
				
				tables = TABLE_NAME_DASHBOARDDATA;
				// The id comes from the database as a long, so it is concatenated rather than
				// bound.
				whereClause = "dataSetId = " + Long.toString(dataSetId);
				
				Cursor dataCursor = db.query(tables, TABLE_DASHBOARDDATA_FIELDS, whereClause, null, null, null, null);
				
				if( dataCursor != null )
				{
					if (dataCursor.moveToFirst()) 
					{		
						do
						{
							// Throws IllegalArgumentException if the stored type name no longer
							// matches a DashboardDataType constant.
							DashboardDataType type = DashboardDataType.valueOf(DashboardDataType.class, dataCursor.getString(2));
							double actualValue = dataCursor.getDouble(3);
							double targetValue = dataCursor.getDouble(4);
							
							dashboardDataSet.setActualValue(type, actualValue);
							dashboardDataSet.setTargetValue(type, targetValue);
						}
						while( dataCursor.moveToNext() );
					}
					
					if( !dataCursor.isClosed() ) 
					{
						dataCursor.close();
					}
					
					// Set only when the data query returned a cursor, so a null cursor yields a
					// set without a source.
					dashboardDataSet.setSource(source);
				}
			}
						
			if (!cursor.isClosed()) 
			{
				cursor.close();
			}
		}
		
		db.close();
		
		return dashboardDataSet;
	}
	
	/**
	 * Persist a workout into the database
	 *
     * @param workout the WorkoutData to persist
	 */
	public synchronized void saveWorkout(WorkoutData workout)
	{
		if( workout != null )
		{
			SQLiteDatabase db = null;
			try 
			{
				db = openHelper.getWritableDatabase();
				
				db.beginTransaction();
								
				SQLiteStatement statement = db.compileStatement(INSERT_WORKOUT);
				statement.bindString(1, workout.getWorkoutType().toString());
				// Columns are declared INTEGER, but the doubles bound below are kept as REAL by
				// SQLite type affinity when they have a fraction.
				statement.bindLong(2, workout.getStartTime());
				statement.bindDouble(3, workout.getTarget());
				// Only the deltas are stored; inflate restores them as current values with start
				// values of zero.
				statement.bindDouble(4, workout.getDelta(WorkoutValues.EnergyBurn));
				statement.bindDouble(5, workout.getDelta(WorkoutValues.Steps));
				statement.bindDouble(6, workout.getDelta(WorkoutValues.Time));
				statement.bindDouble(7, workout.getDelta(WorkoutValues.ModerateActivity));
				statement.bindDouble(8, workout.getDelta(WorkoutValues.VigorousActivity));
				statement.bindDouble(9, workout.getDelta(WorkoutValues.TotalActivity));
				
				long id = statement.executeInsert();
				
				// Sets the generated row id on the caller's object so it can later be updated or
				// deleted by id.
				workout.setId(id);
				
				statement.close();																				
												
				db.setTransactionSuccessful();
			} 
			catch (Exception e)
			{
				logger.e(e, "Error while persisting dashboard data");
			} 
			finally
			{
				if (db != null) 
				{
					db.endTransaction();
					db.close();
				}					
			}

		}	
	}
	
	
	/**
	 * Loads the entire workout history.
	 * 
	 * @return a List of WorkoutData objects that represent the entire workout history, the list will be sorted in
	 * order of descending start time.
	 */
	public synchronized List<WorkoutData> loadWorkoutHistory()
	{
		List<WorkoutData> workouts = new ArrayList<WorkoutData>();
		
		SQLiteDatabase db = openHelper.getReadableDatabase();
		
		// Newest workouts come first.
		String orderBy = "startTime DESC";		
		
		Cursor cursor = db.query(TABLE_NAME_WORKOUTS, TABLE_WORKOUTS_FIELDS, null, null, null, null, orderBy);
						
		if (cursor != null) 
		{
			if( cursor.moveToFirst() )
			{
				do 
				{
					// inflate reads columns by position, so TABLE_WORKOUTS_FIELDS order must match
					// the indexes it uses.
					WorkoutData data = inflate(cursor);
					
					workouts.add(data);
				}
				while( cursor.moveToNext() );
			}
		}
		
		if( cursor != null && !cursor.isClosed() )
		{
			cursor.close();
		}
		
		db.close();
		
		return workouts;
	}
	
	
	/**
	 * Loads a single workout by id.
	 * 
     * @param id the id of the workout to load
     *
	 * @return the requested WorkoutData, or null
	 */
	public synchronized WorkoutData loadWorkout(long id)
	{
		SQLiteDatabase db = openHelper.getReadableDatabase();
		
		String where = "id = ?";
		String[] args = { Long.toString(id) };
				
		Cursor cursor = db.query(TABLE_NAME_WORKOUTS, TABLE_WORKOUTS_FIELDS, where, args, null, null, null);
		
		WorkoutData data = null;
						
		if( cursor != null && cursor.moveToFirst() ) 
		{
			data = inflate(cursor);
		}
		
		if( cursor != null && !cursor.isClosed() )
		{
			cursor.close();
		}
		
		db.close();
		
		return data;		
	}
	
	/**
	 * @param cursor the cursor pointing at the current record of the workout to inflate
	 */
	private WorkoutData inflate(Cursor cursor)
	{
		WorkoutData data = new WorkoutData();
		
		long id = cursor.getLong(0);
		data.setId(id);
		
		// The type column holds WorkoutType.toString() from saveWorkout, but is parsed here as a
		// WorkoutValues name; valueOf throws if no constant has that name.
		WorkoutValues type = WorkoutValues.valueOf(WorkoutData.WorkoutValues.class, cursor.getString(1));
		data.setWorkoutType(type);
		
		long startTime = cursor.getLong(2);
		data.setStartTime(startTime);
		
		double target = cursor.getDouble(3);
		data.setTarget(target);
		
		double energy = cursor.getDouble(4);
		data.setCurrentValue(WorkoutValues.EnergyBurn, energy);
		// With a start of zero, each delta read back equals the stored value, e.g. stored 120
		// steps gives current 120 minus start 0.
		data.setStartValue(WorkoutValues.EnergyBurn, 0);
		
		double steps = cursor.getDouble(5);
		data.setCurrentValue(WorkoutValues.Steps, steps);
		data.setStartValue(WorkoutValues.Steps, 0);
		
		double duration = cursor.getDouble(6);
		data.setCurrentValue(WorkoutValues.Time, duration);
		data.setStartValue(WorkoutValues.Time, 0);
		
		double moderate = cursor.getDouble(7);
		data.setCurrentValue(WorkoutValues.ModerateActivity, moderate);
		data.setStartValue(WorkoutValues.ModerateActivity, 0);
		
		double vigorous = cursor.getDouble(8);
		data.setCurrentValue(WorkoutValues.VigorousActivity, vigorous);
		data.setStartValue(WorkoutValues.VigorousActivity, 0);
		
		double total = cursor.getDouble(9);
		data.setCurrentValue(WorkoutValues.TotalActivity, total);
		data.setStartValue(WorkoutValues.TotalActivity, 0);
		
		// Null until updateWorkout has set a name.
		String name = cursor.getString(10);
		data.setName(name);
		
		return data;
	}
	
	
	/**
	 * update a workout from the database by id.
	 * 
     * @param id the id of the workout to update
     * @param name the new name
	 */
	public synchronized void updateWorkout(long id, String name)
	{
		// Negative ids and null or empty names are ignored without any error.
		if( id >= 0 && name != null && name.length() > 0 )
		{
			SQLiteDatabase db = null;
			try 
			{
				db = openHelper.getWritableDatabase();
				
				db.beginTransaction();
				
				ContentValues values = new ContentValues();
				
				values.put("name", name);
				
				String where = "id = ?";
				String[] args = { Long.toString(id) };
				
				db.update(TABLE_NAME_WORKOUTS, values, where, args);
																				
				db.setTransactionSuccessful();
			} 
			catch (Exception e)
			{
				logger.e(e, "Error while persisting dashboard data");
			} 
			finally
			{
				if (db != null) 
				{
					db.endTransaction();
					db.close();
				}					
			}
		}	
	}	
	
	/**
	 * Delete a workout from the database by id.
	 * 
     * @param id the id of the workout to delete
	 */
	public synchronized void deleteWorkout(long id)
	{
		// Negative ids are ignored; an id with no row deletes nothing.
		if( id >= 0 )
		{
			SQLiteDatabase db = null;
			try 
			{
				db = openHelper.getWritableDatabase();
				
				db.beginTransaction();
				
				db.delete(TABLE_NAME_WORKOUTS, "id=?", new String[] { Long.toString(id) });
																				
				db.setTransactionSuccessful();
			} 
			catch (Exception e)
			{
				logger.e(e, "Error while persisting dashboard data");
			} 
			finally
			{
				if (db != null) 
				{
					db.endTransaction();
					db.close();
				}					
			}

		}	
	}
	
	/**
	 * Delete all workouts from the database.
	 */
	public synchronized void deleteWorkouts()
	{
		SQLiteDatabase db = null;
		try 
		{
			db = openHelper.getWritableDatabase();
			
			db.beginTransaction();
			
			db.delete(TABLE_NAME_WORKOUTS, null, null);
																			
			db.setTransactionSuccessful();
		} 
		catch (Exception e)
		{
			logger.e(e, "Error while persisting dashboard data");
		} 
		finally
		{
			if (db != null) 
			{
				db.endTransaction();
				db.close();
			}					
		}
	}
	
	/*
	 * Helper class to create all of the database tables.
	 */
	private static class OpenHelper extends SQLiteOpenHelper 
	{
		
		public OpenHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Creates all three tables on a fresh install of version 2.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_DATASET + " (id INTEGER PRIMARY KEY," +
																	  "syncTime TEXT," +
																	  "canonicalDate TEXT," +
																	  "source TEXT)");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_DASHBOARDDATA + " (id INTEGER PRIMARY KEY," +
																			 "dataSetId INTEGER, " +
																			 "type TEXT," +
																			 "actual REAL," +
																			 "target REAL, " +
																			 "FOREIGN KEY (dataSetId) REFERENCES "+ TABLE_NAME_DATASET + "(id) ON DELETE CASCADE)");						
			
			createWorkoutTable(db);
		}

		/**
		 * Only adds the workouts table; the dataSet and dashboardData tables are left untouched
		 * whatever the old version.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{	
			createWorkoutTable(db);			
		}
		
		private void createWorkoutTable(SQLiteDatabase db) 
		{
			// CREATE TABLE IF NOT EXISTS makes repeated calls from onCreate and onUpgrade
			// harmless.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_WORKOUTS + " (id INTEGER PRIMARY KEY,"+
																		 "type TEXT," +
																		 "startTime INTEGER," +
																		 "target INTEGER," +
																		 "energy INTEGER," +
																		 "steps INTEGER," +
																		 "duration INTEGER," +
																		 "moderate INTEGER," +
																		 "vigorous INTEGER," +
																		 "total INTEGER," +
																		 "name TEXT)");
		}
	}  
}
