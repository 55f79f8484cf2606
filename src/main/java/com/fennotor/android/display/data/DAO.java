/*
 * Contract for loaders that deliver data through a callback and can drop their cache;
 * DEFAULT_TTL_MS equals five minutes.
 */
package com.fennotor.android.display.data;

public interface DAO<T> {
    public static final long DEFAULT_TTL_MS = 300000L;
    public void load(DataCallback<T> callback, boolean forceHttp, boolean responseNow);
    public void clearCache();
}
