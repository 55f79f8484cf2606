/*
 * Base for cached data loaders. Both load methods return at once and hand a DAOJob to one static
 * pool of five threads shared by every DAO. The job then uses the four abstract hooks to choose
 * between cache and server.
 */
package com.fennotor.android.display.data;

import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.http.HttpManager;
import com.fennotor.android.display.http.ServerCommand;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseDAO<T> implements DAO<T>{
    private final static ExecutorService EXECUTOR = Executors.newFixedThreadPool(5);
    private HttpManager httpManager;
    
    public BaseDAO() {
        // The application singleton must be set up before any DAO is built.
        httpManager = DisplayApplication.getSingleton().getHttpManager();
    }
    
    public String getName() {
        // The simple class name is the key that DAOJob passes to the callbacks.
        return getClass().getSimpleName();
    }
    
    @Override
    public final void load(DataCallback<T> callback, boolean forceRefresh, boolean responseNow) {
        EXECUTOR.submit(new DAOJob<T>(this, callback, getName(), forceRefresh, responseNow, httpManager, null));
    }
    
    public final void load(DataCallback<T> callback, boolean forceRefresh, boolean responseNow, Map<String, String> params) {
        EXECUTOR.submit(new DAOJob<T>(this, callback, getName(), forceRefresh, responseNow, httpManager, params));
    }
    
    protected abstract void cache(T data);
    
    protected abstract T loadFromCache() throws DataLoadException;
    
    protected abstract boolean timeToLiveExpired();
    
    protected abstract ServerCommand<T> getServerCommand();
}
