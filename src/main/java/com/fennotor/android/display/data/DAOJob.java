/*
 * Carries out one load request on a BaseDAO pool thread. When not forced and not expired, run
 * answers from the cache. Otherwise it sends the DAO's server command with httpCallback as the
 * receiver, and httpCallback either caches the fresh data or falls back to the cache on error.
 */
package com.fennotor.android.display.data;

import com.fennotor.android.display.http.HttpManager;
import com.fennotor.android.display.http.ServerCommand;
import com.fennotor.android.utils.Logger;

import java.util.Map;

public class DAOJob<T> implements Runnable {
    private static final Logger logger = Logger.getInstance(DAOJob.class);
    private final BaseDAO<T> dao;
    private final DataCallback<T> clientCallback;
    private final HttpManager httpManager;
    private final boolean forceRefresh;
    private final boolean returnCacheNow;
    private final Map<String, String> params;
    private final String name;
    /**
     * On error the cache is tried; if that also fails, the client gets the original HTTP error,
     * not the cache failure.
     */
    private DataCallback<T> httpCallback = new DataCallback<T>() {
        @Override
        public void onCommandError(String key, DataLoadException e) {
            logger.w(e, "Error loading ", key, " from http, attempting to load from cache.");
            try {
                clientCallback.onCommandSuccess(key, dao.loadFromCache());
            } catch (DataLoadException ex) {
                logger.e(ex, "Could not load data from cache");
                clientCallback.onCommandError(key, e);
            }
        }

        @Override
        public void onCommandSuccess(String key, T data) {
            logger.d("DAO Job: " + key + " Got data from http call firing client callback.");
            // Caching before notifying resets the expiry, so a load started from the client
            // callback can be answered from cache.
            dao.cache(data);
            clientCallback.onCommandSuccess(key, data);
        }
    };

    public DAOJob(BaseDAO<T> dao, DataCallback<T> callback, String name, boolean forceRefresh, boolean returnNow,
            HttpManager httpManager, Map<String, String> params) {
        this.clientCallback = callback;
        this.forceRefresh = forceRefresh;
        this.dao = dao;
        this.returnCacheNow = returnNow;
        this.httpManager = httpManager;
        this.params = params;
        this.name = name;
    }

    @Override
    public void run() {
        logger.d("Running DAO job: ", name);
        if (forceRefresh || dao.timeToLiveExpired()) {
            // With returnCacheNow the client may be called twice: with cached data now, then with
            // the server result. If the server fails, the cache fallback delivers the cached data
            // a second time.
            if (returnCacheNow) {
                try {
                    clientCallback.onCommandSuccess(name, dao.loadFromCache());
                } catch (DataLoadException e) {
                    // A cache miss here is only logged, since the server request still follows.
                    logger.d("No data found in cache.");
                }
            }
            logger.d("DAO Job ", name, " submitting http job.");
            ServerCommand<T> command = dao.getServerCommand();
            command.setReceiver(httpCallback);
            httpManager.submit(command);
        } else {
            try {
                logger.d("DAO Job ", name, " loading from cache.");
                clientCallback.onCommandSuccess(name, dao.loadFromCache());
            } catch (DataLoadException e) {
                logger.d("DAO Job ", name, " error loading from cache.");
                // With no server request pending, a cache failure goes straight to the client as
                // an error.
                clientCallback.onCommandError(name, e);
            }
        }
        logger.d("Finished DAO job, ", name);
    }

}
