/*
 * Runs an hourly timer that asks DashboardDataManager for today's dashboard data while any
 * registered provider class has placed widgets. Providers add or remove themselves by starting the
 * service with the register or remove action and their class in EXTRA_PROVIDER. Each such start
 * then rechecks whether the timer should run. The timer posts itself again every hour, and it
 * stops at the next start that finds no active widgets, or in onDestroy.
 */
package com.fennotor.android.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.fennotor.android.display.DashboardDataManager;
import com.fennotor.android.display.DateUtils;
import com.fennotor.android.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Central service for requesting data updates for widgets.
 * 
 * While any registered widget provider has active widgets, a dashboard data
 * request is scheduled at the start of every hour.
 *  
 * Widget providers that are requesting data should register with this service.
 *
 */
public class WidgetUpdateService extends Service {
    public static final String ACTION_REGISTER_PROVIDER = "com.fennotor.android.REGISTER_PROVIDER";
    public static final String ACTION_REMOVE_PROVIDER = "com.fennotor.android.REMOVE_PROVIDER";
    public static final String EXTRA_PROVIDER = "com.fennotor.android.extra.PROVIDER";
    private final static Logger logger = Logger.getInstance(WidgetUpdateService.class);

    /**
     * Registered provider classes, without duplicates, guarded by the list's own monitor; it is
     * created in onCreate, which runs before any onStart.
     */
    private List<Class< ? extends AuthenticatedWidgetProvider>> mProviderList;
    private Handler mHandler = new Handler();

    /**
     * Each run requests today's data and then posts itself again for the next hour boundary, so
     * the cycle continues without further starts.
     */
    private final Runnable requestDataUpdate = new Runnable() {
        @Override
        public void run() {
            logger.d("Requesting data for widgets");
            
            final DashboardDataManager dataManager = DashboardDataManager.getInstance();
            if (dataManager != null) {
               dataManager.requestDashboardDataSet(DateUtils.getToday());
            }
            else {
               logger.w("DashboardDataManager not available for widget update request");
            }
            
            mHandler.postDelayed(this, getDataRequestDelay());
        }
    };
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        mProviderList = new ArrayList<Class<? extends AuthenticatedWidgetProvider>>();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        mHandler.removeCallbacks(requestDataUpdate);
    }

    /**
     * A null intent skips registration but still reschedules. Action names are compared ignoring
     * case. An extra that is not a Class at all throws ClassCastException at the cast, which is
     * logged, and the start returns without rescheduling.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onStart(Intent intent, int startId) {
        if (intent != null) {
            Class<? extends AuthenticatedWidgetProvider> targetClass;
            String action;
            try {
                targetClass = 
                        (Class<? extends AuthenticatedWidgetProvider>) intent.getSerializableExtra(EXTRA_PROVIDER);
                action = intent.getAction();
            }
            catch (ClassCastException e) {
               logger.w(e, "Invalid widget provider requested WidgetUpdateService start");
               return;
            }
            catch (NullPointerException e) {
               logger.w(e, "WidgetUpdateService started will null intent");
               return;
            }
                
            if (ACTION_REGISTER_PROVIDER.equalsIgnoreCase(action)) {
                synchronized(mProviderList) {
                    if (!mProviderList.contains(targetClass)) {
                        mProviderList.add(targetClass);
                    }
                }
            }
            else if (ACTION_REMOVE_PROVIDER.equalsIgnoreCase(action)) {
                synchronized(mProviderList) {
                    mProviderList.remove(targetClass);
                }
            }
        }
        
        scheduleUpdate();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Removing any pending run before posting keeps at most one run queued even when several
     * starts arrive; when no widgets are active, that removal alone stops the cycle.
     */
    private void scheduleUpdate() {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        boolean activeWidgets = false;
        
        synchronized(mProviderList) {
           for (Class<? extends AuthenticatedWidgetProvider> targetClass : mProviderList) {
               ComponentName component = new ComponentName(this, targetClass);
               int[] appWidgetIds = widgetManager.getAppWidgetIds(component);

               if (appWidgetIds != null && appWidgetIds.length > 0) {
                   activeWidgets = true;
                   break;
               }
           }
        }

        mHandler.removeCallbacks(requestDataUpdate);

        if (activeWidgets) {
           mHandler.postDelayed(requestDataUpdate, getDataRequestDelay());
           logger.d("Scheduled a request for widget update");
        }
    }

    // Milliseconds until the start of the next hour
    private long getDataRequestDelay() {       
        // Truncates the current time to the top of the hour and adds one hour: at 14:37:12.500 the
        // target is 15:00:00.000 and the delay is 1,367,500 ms. The add carries into the date, so
        // 23:30 leads to midnight of the next day.
        Calendar c = GregorianCalendar.getInstance();
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.add(Calendar.HOUR, 1);       
        
        final long delayTime = c.getTimeInMillis() - System.currentTimeMillis();
        
        return delayTime;
    }

}
