/*
 * Android service that owns the in-memory map of downloaded audio entries. It forwards the
 * CacheStore interface to that map, and drives three helper services, the saver, the loader and
 * FileDownloader, through startService intents. Their results come back as broadcasts to three
 * receivers registered in onCreate, which update this service's package fields and rebroadcast
 * under AudioCache actions. The fields form a small state machine: one save and one load, each
 * tracked by file name, plus a pending file to load once the current one has been saved. onDestroy
 * unregisters the receivers, starts a final save of the loaded file and drops the map, after which
 * the delegating methods return defaults.
 */
package com.DrasaZa.mamasong.free;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    
    /**
     * The loader receiver replaces this with the map it receives, and onDestroy sets it to null;
     * this is why every delegating method checks for null.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * setListener stores the caller's listener here rather than passing it on to the map, whose
     * listener is set in onCreate and by the loader receiver.
     */
    CacheListener listener;
    
    /**
     * Set when a save or load request is sent, and cleared by the matching receiver on any result
     * or by onDestroy.
     */
    boolean loading, saving;
    /**
     * An empty string means idle or nothing loaded. loadingFileName and savingFileName stay null
     * until onCreate sets them to "". An empty loadedFileName makes selectFile load directly
     * instead of saving first.
     */
    String loadedFileName = "", loadingFileName, pendingFileName = "", savingFileName;
    
    private final Handler handler = new Handler();
    
    /**
     * Each CacheStore method below forwards to the current map. Once the map is null, getters
     * return false, an empty item, "" or NONE, and setters do nothing.
     */
    @Override
    public final boolean contains(String from) {
        if (cache != null)
            return cache.contains(from);
        return false;
    }

    @Override
    public final CacheItem getItem(String from) {
        if (cache != null)
            return cache.getItem(from);
        return CacheItem.empty();
    }

    @Override
    public final boolean isCached(String from) {
        if (cache != null)
            return cache.isCached(from);
    	return false;
    }

    @Override
    public final String getDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    @Override
    public final CacheStatus getStatus(String from) {
        if (cache != null)
            return cache.getStatus(from);
    	return CacheStatus.NONE;
    }

    /**
     * Unlike the other interface methods, this does not forward to the map.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
        
    }

    @Override
    public final void setProgress(String from, int progress) {
        if (cache != null)
            cache.setProgress(from, progress);
        
    }

    @Override
    public final void setItem(String from, int progress, CacheStatus status) {
        if (cache != null)
            cache.setItem(from, progress, status);
        
    }

    @Override
    public final void setCached(String from, boolean cached) {
        if (cache != null)
            cache.setCached(from, cached);
        
    }

    @Override
    public final void setStatus(String from, CacheStatus status) {
        if (cache != null)
            cache.setStatus(from, status);
        
    }

    @Override
    public final String getPath(String from) {
        if (cache != null)
            return cache.getPath(from);
        return "";
    }

    @Override
    public final void setPath(String from, String path) {
        if (cache != null)
            cache.setPath(from, path);
    }

    @Override
    public final String getFileName(String from) {
        if (cache != null)
            return cache.getFileName(from);
        return "";
    }

    @Override
    public final String createPath(String from) {
        if (cache != null)
            return cache.createPath(from);
        return "";
    }

    /**
     * Each bind returns a new CacheBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new CacheBinder(this);
    }
    
    @Override
    public void onCreate() {
        // Connectivity's static context is set here because download and delete call
        // Connectivity.isConnected.
        Connectivity.context = getApplicationContext();
        // The EMPTY map is swapped for a fresh one before the listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Attaches a ServiceCacheListener built around this service to the current map.
        cache.setListener(new ServiceCacheListener(this));
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DrasaZa.mamasong.free.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.DrasaZa.mamasong.free.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.DrasaZa.mamasong.free.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.DrasaZa.mamasong.free.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DrasaZa.mamasong.free.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.DrasaZa.mamasong.free.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.DrasaZa.mamasong.free.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Resetting the state here leaves savingFileName empty, so the first startSaver is
                // not refused for matching it.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DrasaZa.mamasong.free.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.DrasaZa.mamasong.free.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.DrasaZa.mamasong.free.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }
    
    /**
     * From API 33 (TIRAMISU), receivers are registered with RECEIVER_NOT_EXPORTED so that other
     * apps cannot send to them; earlier versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }
    
    @Override
    public void onDestroy() {
        
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // saving and savingFileName are reset before the final save below. Otherwise a save of
        // loadedFileName still in progress would make startSaver return early.
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // This must run before cache is nulled, because startSaver does nothing without a map. The
        // saver receiver is already unregistered, so this save's result is not handled here.
        startSaver(loadedFileName);
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up.
        if ("com.DrasaZa.mamasong.free.AudioCache.action.START".equals(action)) {
            
        } else if ("com.DrasaZa.mamasong.free.AudioCache.action.SAVE_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FILENAME");
            // A missing or empty file name falls back to a fixed default cache file; the
            // LOAD_CACHE branch does the same.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.DrasaZa.mamasong.free_cache.dat";
            startSaver(fileName);
        } else if ("com.DrasaZa.mamasong.free.AudioCache.action.LOAD_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.DrasaZa.mamasong.free_cache.dat";
            loadCache(fileName);
        } else if ("com.DrasaZa.mamasong.free.AudioCache.action.SET_ITEM".equals(action)) {
            String fromLoc = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FROM_URI");
            String status = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.STATUS");
            // The status extra must be the exact name of a CacheStatus constant, because
            // Enum.valueOf throws IllegalArgumentException for any other string.
            if (fromLoc != null && status != null)
                setItem(fromLoc, intent.getIntExtra("com.DrasaZa.mamasong.free.extra.PROGRESS", 0), CacheStatus.valueOf(status));
        } else if ("com.DrasaZa.mamasong.free.AudioCache.action.DOWNLOAD".equals(action)) {
            String fromLoc = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.DrasaZa.mamasong.free.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.DrasaZa.mamasong.free.extra.AUTOPLAY", false);
            download(fromLoc, overwrite, autoplay);
        } else if ("com.DrasaZa.mamasong.free.AudioCache.action.DELETE".equals(action)) {
            String fromLoc = intent.getStringExtra("com.DrasaZa.mamasong.free.extra.FROM_URI");
            delete(fromLoc);
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it.
        return START_NOT_STICKY;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }
                               
    /**
     * Refuses to start a second save of the file already being saved. Example: with "a" loaded and
     * saving after selectFile("b"), a call to selectFile("c") only moves pending to "c"; the save
     * of "a" is not repeated, and "c" is loaded once it ends.
     */
    private void startSaver(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName))
            return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map is sent as a parcelable extra, so the cache must be an AudioCacheMap at this
        // point.
        saverIntent.putExtra("com.DrasaZa.mamasong.free.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        saverIntent.putExtra("com.DrasaZa.mamasong.free.extra.FILENAME", fileName);
        saving = true;
        savingFileName = fileName;
        startService(saverIntent);
    }
    
    /**
     * Only the file name is sent; the loader returns the map in its LOADED broadcast, which the
     * loader receiver installs. A request for the file already loading is ignored.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(loadingFileName))
            return;
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.DrasaZa.mamasong.free.extra.FILENAME", fileName);
        loading = true;
        loadingFileName = fileName;
        startService(loaderIntent);
        // Starting the pending file consumes the pending request, so no saver result starts it a
        // second time.
        if (fileName.equals(pendingFileName))
            pendingFileName = "";
    }
    
    // Saves the currently loaded cache first; the pending file is loaded once saving ends.
    public final void selectFile(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        // An empty loaded name means nothing has been loaded yet, so there is nothing to save
        // first.
        if (loadedFileName == null || loadedFileName.length() == 0) {
            loadCache(fileName);
        } else if (!fileName.equals(loadedFileName)) {
            pendingFileName = fileName;
            startSaver(loadedFileName);
        } else {
            // Reselecting the loaded file cancels any pending switch. Example: with "a" loaded,
            // selectFile("b") then selectFile("a") leaves pending empty, so the save finishes
            // without loading "b".
            pendingFileName = "";
        }
    }
    
    final void broadcastStatusChange(String from, CacheStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.DrasaZa.mamasong.free.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, which CacheStatus.valueOf turns back into the
        // constant.
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.FILE", from);
        sendBroadcast(broadcastIntent);
    }
    
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.DrasaZa.mamasong.free.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }
    
    /**
     * Unlike broadcastErrorMessage, this puts the text in the FILE extra and sets no
     * ERROR_MESSAGE; FileDownloaderReceiver passes the downloader's error message to it.
     */
    final void broadcastErrorFile(String errorMsg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.DrasaZa.mamasong.free.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.FILE", errorMsg);
        sendBroadcast(broadcastIntent);
    }
    
    final void broadcastErrorMessage(String fileName, String errorMsg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.DrasaZa.mamasong.free.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.ERROR_MESSAGE", errorMsg);
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.FILE", fileName);
        sendBroadcast(broadcastIntent);
    }
    
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.DrasaZa.mamasong.free.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
    
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.DrasaZa.mamasong.free.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
    
    final void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.DrasaZa.mamasong.free.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
    
    public final void cancelDownload(String from) {
        if (cache == null || from == null || from.length() <= 0)
            return;
        // A cancel request is sent to FileDownloader only for DOWNLOADING. Every other status,
        // including a missing entry, leaves the request without effect. The outcome returns as a
        // CANCELLED broadcast that FileDownloaderReceiver records.
        CacheStatus status = cache.getStatus(from);
        if (status == CacheStatus.QUEUED) {
            // queued downloads are not cancelled here
        } else if (status == CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.DrasaZa.mamasong.free.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.DrasaZa.mamasong.free.extra.FROM_URI", from);
            startService(intent);
        }
    }
    
    final void broadcastDeleted(String from, String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.DrasaZa.mamasong.free.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.TO_PATH", to);
        sendBroadcast(broadcastIntent);
    }
    
    final void broadcastDownloaded(String from, String to, boolean autoplay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.DrasaZa.mamasong.free.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.TO_PATH", to);
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcastIntent);
    }
    
    final void broadcastDownloading(String from, String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.DrasaZa.mamasong.free.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.TO_PATH", to);
        sendBroadcast(broadcastIntent);
    }
    
    /**
     * Returns true when the file is already cached and on disk or when a download was started, and
     * false for bad input or no connectivity. A cached entry whose file is missing falls through
     * to a new download.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay) {
        if (cache == null || from == null || from.length() <= 0)
            return false;
        // overwrite skips this shortcut, so even a cached file is downloaded again.
        if (!overwrite && cache.isCached(from)) {
            String path = cache.getPath(from);
            if (new File(path).exists()) {
                cache.setStatus(from, CacheStatus.READY);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.DrasaZa.mamasong.free.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.FROM_URI", from);
                broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.TO_PATH", path);
                broadcastIntent.putExtra("com.DrasaZa.mamasong.free.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastIntent);
                return true;
            }
        }
        if (Connectivity.isConnected()) {
            // QUEUED is set before the downloader starts; FileDownloaderReceiver then moves the
            // entry to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
            cache.setStatus(from, CacheStatus.QUEUED);
            File dir = new File(cache.getDirectory());
            // Creates the cache directory and any parents before the downloader writes into it.
            dir.mkdirs();
            String path = cache.createPath(from);
            // The new path is stored on the entry, so getPath and later cache checks find the file
            // this download writes.
            cache.setPath(from, path);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.DrasaZa.mamasong.free.extra.FROM_URI", from);
            downloadIntent.putExtra("com.DrasaZa.mamasong.free.extra.TO_PATH", cache.getPath(from));
            downloadIntent.putExtra("com.DrasaZa.mamasong.free.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.DrasaZa.mamasong.free.extra.AUTOPLAY", autoplay);
            downloadIntent.putExtra("com.DrasaZa.mamasong.free.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            downloadIntent.putStringArrayListExtra("com.DrasaZa.mamasong.free.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(downloadIntent);
            return true;
        }
    	return false;
    }
    
    /**
     * Returns false for bad input, no connectivity or an uncached entry, and true otherwise. An
     * empty stored path returns true and changes nothing.
     */
    public final boolean delete(String from) {
        if (cache == null || from == null || from.length() <= 0)
            return false;
        if (!Connectivity.isConnected() || !cache.isCached(from))
            return false;
        String to = cache.getPath(from);
        if (to == null || to.length() <= 0)
            return true;
        if (new File(to).exists()) {
            // An existing file is removed asynchronously by FileDeleteTask, with a DeleteCallback
            // holding this service, the source and the path.
            new FileDeleteTask(new DeleteCallback(this, from, to)).execute(to);
            return true;
        } else {
            // With no file on disk, the entry is marked uncached and READY at once.
            cache.setCached(from, false);
            cache.setStatus(from, CacheStatus.READY);
        }
    	return true;
    }
    
}
