package com.DrasaZa.mamasong.free;

/**
 * The audio cache: a map from audio URIs to their cache items, and where their files go.
 */
public interface CacheStore {

    boolean contains(String from);

    CacheItem getItem(String from);

    boolean isCached(String from);

    String getDirectory();

    CacheStatus getStatus(String from);

    void setListener(CacheListener listener);

    void setProgress(String from, int progress);

    void setItem(String from, int progress, CacheStatus status);

    void setCached(String from, boolean cached);

    void setStatus(String from, CacheStatus status);

    String getPath(String from);

    void setPath(String from, String path);

    String getFileName(String from);

    String createPath(String from);
}
