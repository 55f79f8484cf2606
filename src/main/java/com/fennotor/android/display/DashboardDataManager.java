/*
 * Keeps a process-wide cache of server (HTTP) day summaries keyed by canonical date string, merges
 * them with the armband's own synced data, and notifies registered listeners and broadcast
 * receivers when a day changes. Construction builds a handler on the constructing thread, clears
 * the cache, and starts a background thread that restores today and yesterday from the data store
 * and then posts update notifications to that handler. requestDashboardDataSet submits an HTTP
 * command. On success the handler converts the result into a data set, caches it with overwrite,
 * and announces it through fireHttpUpdated. A reference count tied to listener registration
 * decides when this object listens to the armband data manager, whose updates also lead to
 * fireUpdated.
 */
package com.fennotor.android.display;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.fennotor.android.display.api.SummaryData;
import com.fennotor.android.display.data.CurrentGoalsDAO;
import com.fennotor.android.display.data.DashboardDataStore;
import com.fennotor.android.display.data.DataCallback;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.http.DashboardCommand;
import com.fennotor.android.display.http.HttpManager;
import com.fennotor.android.utils.Logger;
import com.fennotor.bluetooth.protocol.UpdateErrorResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This is all the dashboard needs to communicate with armband(s) and server.  
 * The shared instance is created through createInstance().
 */
public class DashboardDataManager implements ArmbandDataListener 
{
    private static final Logger logger = Logger.getInstance(DashboardDataManager.class);
	
    /**
     * Intent extra key under which both update broadcasts carry a DashboardDataSet; the merged
     * broadcast from fireUpdated carries null when nothing is known for the date.
     */
    public static final String DATASET_EXTRA = "DATASET";
    /**
     * Broadcast action sent by fireUpdated with the merged data set for one date.
     */
    public static final String DASHBOARD_DATASET_UPDATE_ACTION = "DASHBOARD_DATASET_UPDATE_ACTION";
    
    /**
     * Broadcast action sent by fireHttpUpdated with the raw cached HTTP data set, before the
     * merged broadcast for the same date.
     */
    public static final String DASHBOARD_HTTP_DATASET_UPDATE_ACTION = "DASHBOARD_HTTP_DATASET_UPDATE_ACTION";

    /**
     * Set once by createInstance; getInstance returns null until then.
     */
    private static DashboardDataManager instance;
	/**
	 * Listeners called by the fire methods; being a set, a listener added twice is stored once,
	 * though each add still takes a reference.
	 */
	private HashSet<DashboardDataListener> dataListeners = new HashSet<DashboardDataListener>();
	/**
	 * HTTP-sourced data sets keyed by canonical date; the restore thread fills it without
	 * overwrite and the handler with overwrite.
	 */
	private HashMap<String, DashboardDataSet> dataSets = new HashMap<String, DashboardDataSet>();

	private Context context = null;
	/**
	 * Latest sync time seen from the cache, the server or the armband; setLastUpdateDate only
	 * moves it forward.
	 */
	private Date lastUpdateDate = null;
	/**
	 * Acquires not yet matched by releases, clamped at zero; the 0-to-1 and back-to-0 transitions
	 * drive the armband subscription.
	 */
	private int numberOfReferences = 0;

	private ArmbandDataManager armbandDataManager = null;

	private HttpManager httpManager;
    private final Handler handler;

    /**
     * Created in initDataSetCaches only when a context exists; used by storeDataSets and the
     * restore thread.
     */
    private DashboardDataStore dataStore;
	
	public DashboardDataManager(Context context)
	{
		this.context = context;
		// The handler is created on the constructing thread, so HTTP results and restored-cache
		// notifications are delivered on that thread's looper. It exists before the restore
		// thread starts, which posts to it.
		handler = new DashboardDataManagerHandler(this, new CurrentGoalsDAO(context.getSharedPreferences("prefs", Context.MODE_PRIVATE)));
		initDataSetCaches();
		// Armband source used for merging in getMergedDashboardDataset and for the state check in
		// doUpload.
		armbandDataManager = ArmbandDataManager.getAppSingleton(context);
		httpManager = DisplayApplication.getSingleton().getHttpManager();
	}
		
	public static synchronized DashboardDataManager getInstance()
	{
		return instance;
	}

	/**
	 * Create the singleton instance. 
	 * 
	 * @param context The context to use.
	 */
	public static synchronized void createInstance(Context context)
	{
		// Later calls are ignored, so the context passed first is the one kept.
		if(instance == null)
		{
			instance = new DashboardDataManager(context);
		}
	}
	
	/**
	 * Restore-time insert: it does not replace an entry the handler may already have put in from a
	 * fresh HTTP result.
	 */
	private synchronized void cacheServerData(String dateStr, DashboardDataSet dataset)
	{
	    cacheServerData(dateStr, dataset, false);
	}
	
	/**
	 * Package-visible for the handler, which passes overwrite true so a new server result replaces
	 * any cached entry for its date.
	 */
	synchronized void cacheServerData(String dateStr, DashboardDataSet dataset, boolean overwrite)
	{
		if (overwrite || !dataSets.containsKey(dateStr)) {
			dataSets.put(dateStr, dataset);
		}
	}

	/**
	 * Only today's and yesterday's entries are written; other cached dates are not persisted, and
	 * either entry may be absent from the cache.
	 */
	public void storeDataSets() {
		if ( context != null )
		{
			// Persists today and yesterday in the background.
			Thread t = new Thread("PersistCache") {
				@Override
				public void run () {
					// The dates are computed when the thread runs, not when storeDataSets was
					// called.
					dataStore.saveDataSet( dataSets.get(DateUtils.getToday()), DashboardData.Source.HTTP );
					dataStore.saveDataSet( dataSets.get(DateUtils.getCanonical( -1 )), DashboardData.Source.HTTP );
				}
			};
			t.start();
		}
	}

	private void initDataSetCaches() {

		// Make sure there's no dirt before we start
		clearCache();
		
		if ( context != null )
		{
			// Assigned before the restore thread starts, so storeDataSets finds it at once.
			dataStore = new DashboardDataStore(context);
			// Loads today, then yesterday; each entry found is cached without overwrite and its
			// sync date offered to lastUpdateDate.
			Thread t = new Thread("RestoreCache") {
				@Override
				public void run () {
					
					boolean todayRestored = false;
					boolean yesterdayRestored = false;
					final String today;
					final String yesterday;
					
					// Each date is captured once, so the cache key and the later notification use
					// the same string even if midnight passes meanwhile.
					today = DateUtils.getToday();
					DashboardDataSet cacheData = dataStore.loadDataSet(today, DashboardData.Source.HTTP);
					if ( cacheData != null ) {
						cacheServerData(today, cacheData);
						setLastUpdateDate(cacheData.getSyncDate());
						todayRestored = true;
					}

					yesterday = DateUtils.getCanonical( -1 );
					cacheData = dataStore.loadDataSet(yesterday, DashboardData.Source.HTTP);
					if ( cacheData != null ) {
						cacheServerData(yesterday, cacheData);
						setLastUpdateDate(cacheData.getSyncDate());
						yesterdayRestored = true;
					}

					// Notifications are posted so listeners run on the handler's thread rather
					// than this background thread; today is posted before yesterday.
					if ( todayRestored ) 
					{
					    handler.post(new Runnable() {
					        @Override
					        public void run() {
					            fireUpdated(today);
					        }
					    });
					}

					if ( yesterdayRestored )
					{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                fireUpdated(yesterday);
                            }
                        });
					}
				}
			};
			t.start();
		}
	}

	/**
	 * Each add takes one reference, so the first listener added starts the armband subscription.
	 */
	public void addDashboardDataListener(DashboardDataListener listener)
	{
		dataListeners.add(listener);
		
		logger.i("Number of dashboard listeners = " + dataListeners.size());
		for(DashboardDataListener cur : dataListeners)
		{
			logger.i("     Listener: " + cur.getClass().getName());
		}
		acquireReference();
	}
	
	/**
	 * Each remove releases one reference whether or not the listener was present, so removing the
	 * last one ends the armband subscription.
	 */
	public void removeDashboardDataListener(DashboardDataListener listener)
	{
		dataListeners.remove(listener);

		logger.i("Number of dashboard listeners = " + dataListeners.size());
		for(DashboardDataListener cur : dataListeners)
		{
			logger.i("     Listener: " + cur.getClass().getName());
		}
		releaseReference();
	}

	/**
	 * Subscribes only on the 0-to-1 transition, so later acquires do not register this object
	 * again.
	 */
	public synchronized void acquireReference()
	{
		logger.d("number of dashboard references was: " + numberOfReferences);
		numberOfReferences++;
		
		logger.d("now: " + numberOfReferences);

		if(numberOfReferences == 1)
		{
			if(armbandDataManager != null)
			{
				armbandDataManager.addArmbandDataListener(this);
			}
		}
		
	}
	
	/**
	 * Clamping keeps the count at zero or above; for example, at 0 a release gives -1, then 0, and
	 * the unsubscribe branch runs again.
	 */
	public synchronized void releaseReference()
	{
		logger.d("number of dashboard references was: " + numberOfReferences);
		numberOfReferences--;
		numberOfReferences = Math.max(numberOfReferences, 0);

		logger.d("now: " + numberOfReferences);
		
		if(numberOfReferences < 1)
		{
			if(armbandDataManager != null)
			{
				armbandDataManager.removeArmbandDataListener(this);
			}
		}
	}

	/**
	 * Asynchronous: the outcome arrives later through DashboardUpdateCallback, not as a return
	 * value.
	 */
	public void requestDashboardDataSet(String canonicalDate)
	{
        DashboardCommand command = new DashboardCommand(canonicalDate);

        command.setReceiver(new DashboardUpdateCallback(canonicalDate));

        logger.d("starting data retrieve thread");
        httpManager.submit(command);
	}
	
    /**
     * Keeps the requested date so an error can be reported against it; on success the date inside
     * the returned SummaryData is used instead.
     */
    class DashboardUpdateCallback implements DataCallback<SummaryData>
    {
        private String date = null;
        
        public DashboardUpdateCallback(String date)
        {
            this.date = date;
        }
        
		/*
		 * (non-Javadoc)
		 * @see com.fennotor.android.display.data.DataCallback#onCommandError(java.lang.String, com.fennotor.android.display.data.DataLoadException)
		 */
		@Override
		public void onCommandError(String commandName, DataLoadException exception)
		{
            logger.w("Error reported by Dashboard command");
			// Errors reach listeners directly on the callback's thread, unlike successes, which go
			// through the handler.
			fireHttpError(date, exception);
        }
		
		/*
		 * (non-Javadoc)
		 * @see com.fennotor.android.display.data.DataCallback#onCommandSuccess(java.lang.String, java.lang.Object)
		 */
		@Override
		public void onCommandSuccess(String commandName,
		        SummaryData data)
		{
            // Passes the summary to the handler, which builds, caches and announces the data set
            // on its own thread.
            handler.obtainMessage(DashboardDataManagerHandler.MESSAGE_HTTP_UPDATE, data).sendToTarget();
        }
    }
	
	/**
	 * Starts from the HTTP values, then lays the armband values over them only when the armband is
	 * newer or the HTTP side lacks a sync date; armband targets are used only when there is no
	 * HTTP set.
	 */
	private DashboardDataSet mergeDashboardDataSets(DashboardDataSet localSyncData, DashboardDataSet httpData)
	{
		DashboardDataSet mergedSet = new DashboardDataSet();
		
		// HTTP values, including the goal targets, go in first.
		if (httpData != null) {
			for (DashboardData data: httpData.getDataValues()) {
				
				mergedSet.setActualValue(data.getType(), data.getActual());
				mergedSet.setTargetValue(data.getType(), data.getTarget());
				mergedSet.setSource(data.getType(), data.getSource());
			}
			mergedSet.setSyncDate(httpData.getSyncDate());
			mergedSet.setCanonicalDate(httpData.getCanonicalDate());
		}
		
		if (localSyncData != null) {
			// Example: HTTP synced at 10:00 and armband at 11:30, so armband actuals and sources
			// replace HTTP ones, HTTP targets stay, and balance becomes merged burn minus consume,
			// e.g. 2400 - 1800 = 600.
			if (httpData == null || httpData.getSyncDate() == null || localSyncData.getSyncDate().after(httpData.getSyncDate())) {
				for (DashboardData data: localSyncData.getDataValues()) {
					mergedSet.setActualValue(data.getType(), data.getActual());
					if (httpData == null)
						mergedSet.setTargetValue(data.getType(), data.getTarget());
					mergedSet.setSource(data.getType(), data.getSource());
				}
                // Balance is recomputed from the merged burn and consume values.
                mergedSet.setActualValue(DashboardDataType.BALANCE, mergedSet.getActualValue(DashboardDataType.BURN)
                                                                    - mergedSet.getActualValue(DashboardDataType.CONSUME));
				// The merged sync date follows the armband only when its values were used;
				// otherwise it stays the HTTP one.
				mergedSet.setSyncDate(localSyncData.getSyncDate());
			}
		}
		
		// Never null, even when both inputs are null; getMergedDashboardDataset decides beforehand
		// whether a merge is needed.
		return mergedSet;
	}
	
    /**
     * Returns the DashboardDataSet for the requested canonicalDate. This will decide what data sources to use,
     * and how to show them. Mostly, we would show data wherever it is newest (HTTP data or from sync).
     * 
     * @param canonicalDate - the date to return (in canonical format)
     * 
     * @return Everything requested about the day, from the goals to activity measures. Or null if no data found
     *         for that date/time.
     */
	public DashboardDataSet getMergedDashboardDataset(String canonicalDate)
	{
		DashboardDataSet syncSet;
		// May be null; every early return below then yields null.
		DashboardDataSet httpSet = dataSets.get(canonicalDate);
		
		// For today, armband data must carry a sync date that falls on today to be merged.
		if (DateUtils.isToday(canonicalDate)) {
			syncSet = armbandDataManager.getTodaysArmbandData();
			
			// Only use sync data that was really synced today.
			if (syncSet == null || !DateUtils.getToday().equals(DateUtils.getCanonical(syncSet.getSyncDate()))) {
				return httpSet;
			}
		}
		else {
			// Only yesterday is merged, and only while the HTTP data hasn't been synced today.
			if (!DateUtils.isYesterday(canonicalDate) || (httpSet != null && httpSet.getSyncDate() != null
					&& DateUtils.getToday().equals(DateUtils.getCanonical(httpSet.getSyncDate())))) {
				return httpSet;
			}

			// Prefer the armband's yesterday data when it was synced today.
			syncSet = armbandDataManager.getYesterdaysArmbandData();
			if (syncSet == null || !DateUtils.getToday().equals(DateUtils.getCanonical(syncSet.getSyncDate()))) {
				// The armband's "today" data still holds yesterday if it was last synced yesterday.
				syncSet = armbandDataManager.getTodaysArmbandData();
				if (syncSet == null || !DateUtils.getYesterday().equals(DateUtils.getCanonical(syncSet.getSyncDate()))) {
					return httpSet;
				}
			}
		}

		// Example: yesterday requested, HTTP last synced yesterday, armband yesterday data synced
		// today, so both are merged and the requested date is stamped on the result.
		DashboardDataSet merged = mergeDashboardDataSets(syncSet, httpSet);
		merged.setCanonicalDate(canonicalDate);
		return merged;
	}

	/**
	 * Called by the handler after caching; the order is HTTP listeners, HTTP broadcast, then the
	 * merged update for the same date.
	 */
	void fireHttpUpdated(String canonicalDate)
	{
		DashboardDataSet dataset = dataSets.get(canonicalDate);
		
		for(DashboardDataListener listener : dataListeners)
		{
			listener.httpDataUpdated(dataset);
		}
        	
        if(context != null)
    	{
            Intent intent = new Intent(DASHBOARD_HTTP_DATASET_UPDATE_ACTION);
            intent.putExtra(DATASET_EXTRA, dataset);
            context.sendBroadcast(intent);
    	}

	    fireUpdated(canonicalDate);
	}

	private void fireHttpError( final String canonicalDate, final DataLoadException exception )
	{
		for(DashboardDataListener listener : dataListeners)
		{
			listener.httpError( canonicalDate, exception );
		}
	}

	/**
	 * Listeners are skipped when nothing is known for the date, but the broadcast is still sent
	 * with a null extra.
	 */
	public void fireUpdated(String canonicalDate) {
		DashboardDataSet dataset = getMergedDashboardDataset(canonicalDate);
		
		if (dataset != null) {
			for(DashboardDataListener listener : dataListeners)
			{
				listener.dataUpdated(dataset);
			}
		}
		
		if(context != null)
		{
			Intent intent = new Intent(DASHBOARD_DATASET_UPDATE_ACTION);
			intent.putExtra(DATASET_EXTRA, dataset);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Returns false and broadcasts an upload failure when the armband is in none of the four
	 * listed states, or when the application does not start an upload; otherwise true.
	 */
	public Boolean doUpload() {
		Boolean rb = true;
		
		ArmbandStatus state = this.armbandDataManager.getArmbandState();
		if ( state != ArmbandStatus.NotSetUp && state!=ArmbandStatus.OffBody && state!=ArmbandStatus.Communicating && state!=ArmbandStatus.Connected )
		{
			logger.e("Armband not available, canceling upload");
			Intent intent = new Intent("BLUETOOTH_SERVICE_UPLOAD_FAIL");
			this.context.sendBroadcast(intent);
			rb=false;
		} else if(DisplayApplication.getSingleton().triggerUpload() != true) {
			Intent intent = new Intent("BLUETOOTH_SERVICE_UPLOAD_FAIL");
			this.context.sendBroadcast(intent);
			rb=false;
		}
		
		return rb;
	}
	
	public Context getContext()
	{
		return context;
	}
	
	/**
	 * Package-visible for the handler. Null dates and dates not after the current value are
	 * ignored; e.g. current 11:00, offered 10:30, so it stays 11:00.
	 */
	void setLastUpdateDate(Date updateDate)
	{
		if(updateDate != null)
		{
			if(lastUpdateDate == null || updateDate.after(lastUpdateDate))
			{
				lastUpdateDate = updateDate;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.fennotor.android.display.ArmbandDataListener#armbandDataUpdated(com.fennotor.android.display.DashboardDataSet, com.fennotor.android.display.ArmbandDataManager.UpdateSource)
	 */
	@Override
	public void armbandDataUpdated(DashboardDataSet dataset, ArmbandDataManager.UpdateSource source)
	{
		// Armband updates refresh the merged view for the set's date by the same path as HTTP
		// updates.
		setLastUpdateDate(dataset.getSyncDate());
		fireUpdated(dataset.getCanonicalDate());
	}

	/*
	 * (non-Javadoc)
	 * @see com.fennotor.android.display.ArmbandDataListener#armbandError(com.fennotor.bluetooth.protocol.UpdateErrorResponse)
	 */
	@Override
	public void armbandError(UpdateErrorResponse error)
	{
	    // We don't do anything with armband errors yet.
	}

	/*
	 * (non-Javadoc)
	 * @see com.fennotor.android.display.ArmbandDataListener#armbandServiceReady(com.fennotor.android.display.ArmbandDataManager)
	 */
	@Override
	public void armbandServiceReady(ArmbandDataManager dataManager)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.fennotor.android.display.ArmbandDataListener#armbandServiceGone()
	 */
	@Override
	public void armbandServiceGone()
	{
	}
	
    /*
     * (non-Javadoc)
     * @see com.fennotor.android.display.ArmbandDataListener#armbandStateChanged(com.fennotor.android.display.ArmbandStatus, com.fennotor.android.display.ArmbandStatus)
     */
    @Override
    public void armbandStateChanged(ArmbandStatus oldState, ArmbandStatus newState)
    {
    }

    @Override
    public void armbandYesterdayDataUpdated(DashboardDataSet dataset, ArmbandDataManager.UpdateSource source)
    {
    }

    @Override
    public void armbandTodayDataUpdated(DashboardDataSet dataset, ArmbandDataManager.UpdateSource source)
    {
    }

	/**
	 * Synchronized with the cache writers; the constructor calls it before the restore thread
	 * starts.
	 */
	public synchronized void clearCache() {
		dataSets.clear();
	}
}
