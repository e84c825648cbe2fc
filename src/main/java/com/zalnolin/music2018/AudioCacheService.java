/*
 * Keeps a cache of downloaded audio files as a bound and started Android service, holding per-URI
 * status, progress, file path and autoplay in an AudioCacheStore and forwarding each store call to
 * it. Requests arrive through onStartCommand actions or direct calls from bound clients; download
 * and cancel work is handed to FileDownloader, and the cache itself is written and read by the
 * AudioCacheSaver and AudioCacheLoader services. Receivers registered in onCreate hear back from
 * those three services, and the service reports outcomes as AudioCache broadcasts. Saving the
 * current cache file before loading a different one is coordinated through currentFileName,
 * pendingFileName and the saving and loading fields.
 */
package com.zalnolin.music2018;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Name of the cache file the service currently treats as loaded; empty means none, so
     * requestLoad loads immediately instead of saving first.
     */
    String currentFileName = "";
	/**
	 * File asked for by requestLoad while the current one is still being saved; startLoading
	 * clears it once that file starts loading.
	 */
	String pendingFileName = "";
	/**
	 * Names of the file being saved and being loaded; startSaving and startLoading skip a request
	 * whose name equals these, so a repeated request for the same file does not start a second
	 * service.
	 */
	String savingFileName;
	String loadingFileName;
	/**
	 * Store behind every AudioCacheStore method; onDestroy sets it to null, after which the
	 * delegating methods return their fallback values.
	 */
	AudioCacheStore cache = new AudioCacheMap();
    ServiceCallback listener;
	private final Handler handler = new Handler();
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Set to true when a save or load service is started; cleared when the receivers are
	 * registered in onCreate or unregistered in onDestroy.
	 */
	boolean saving = false;
	boolean loading = false;
    /**
     * Each store method forwards to cache when it is set; when cache is null, queries return
     * false, an empty item, an empty string or CacheStatus.NONE, and setters do nothing.
     */
    @Override
    public boolean hasItem(String fromUri) {
        if (cache != null) {
            return cache.hasItem(fromUri);
        } else {
            return false;
        }
    }
    @Override
    public CacheItem getItem(String fileName) {
        return (cache != null) ? cache.getItem(fileName) : CacheItem.empty();
    }
    @Override
    public boolean hasFile(String fromUri) {
        if (cache != null) {
            return cache.hasFile(fromUri);
        } else {
            return false;
        }
    }
    @Override
    public String getLocalUri(String fromUri) {
        return (cache != null) ? cache.getLocalUri(fromUri) : "";
    }
    @Override
    public String getFilePath(String fromUri) {
        return (cache != null) ? cache.getFilePath(fromUri) : "";
    }
    @Override
    public String getDownloadPath(String fromUri) {
        return (cache != null) ? cache.getDownloadPath(fromUri) : "";
    }
    @Override
    public String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }
    @Override
    public CacheStatus getStatus(String fromUri) {
        return (cache != null) ? cache.getStatus(fromUri) : CacheStatus.NONE;
    }
    @Override
    public void setStatus(String fromUri, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }
    @Override
    public void setListener(ServiceCallback listener) {
    	this.listener = listener;
    }
    @Override
    public void setProgress(String fromUri, int progress) {
    	if (cache != null) {
    		cache.setProgress(fromUri, progress);
    	}
    }
    @Override
    public void setProgressWithStatus(String fromUri, int progress, CacheStatus status) {
    	if (cache != null) {
    		cache.setProgressWithStatus(fromUri, progress, status);
    	}
    }
    @Override
    public void setFilePath(String fromUri, String filePath) {
    	if (cache != null) {
    		cache.setFilePath(fromUri, filePath);
    	}
    }
    /**
     * Sends the status as its enum name, so a receiver must turn the STATUS extra back into a
     * CacheStatus by name.
     */
    void broadcastStatusChange(String fromUri, CacheStatus status) {
    	Intent intent = new Intent();
		intent.setAction("com.zalnolin.music2018.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnolin.music2018.extra.STATUS", status.name());
		intent.putExtra("com.zalnolin.music2018.extra.FILE", fromUri);
		sendBroadcast(intent);
    }
    void broadcastDownloading(String fromUri, String toPath) {
    	Intent intent = new Intent();
    	intent.setAction("com.zalnolin.music2018.AudioCache.broadcast.DOWNLOADING");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.zalnolin.music2018.extra.FROM_URI", fromUri);
    	intent.putExtra("com.zalnolin.music2018.extra.TO_PATH", toPath);
    	sendBroadcast(intent);
    }
    void broadcastDownloaded(String fromUri, 
    		String toPath, 
    		boolean autoplay) {
    	Intent intent = new Intent();
    	intent.setAction("com.zalnolin.music2018.AudioCache.broadcast.DOWNLOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.zalnolin.music2018.extra.FROM_URI", fromUri);
    	intent.putExtra("com.zalnolin.music2018.extra.TO_PATH", toPath);
    	intent.putExtra("com.zalnolin.music2018.extra.AUTOPLAY", autoplay);
    	sendBroadcast(intent);
    }
    void broadcastDeleted(String fromUri, String toPath) {
    	Intent intent = new Intent();
    	intent.setAction("com.zalnolin.music2018.AudioCache.broadcast.DELETED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.zalnolin.music2018.extra.FROM_URI", fromUri);
    	intent.putExtra("com.zalnolin.music2018.extra.TO_PATH", toPath);
    	sendBroadcast(intent);
    }
    /**
     * ERROR broadcasts come in three forms that share one action: this one with an empty FILE
     * extra, broadcastFileError with a file name, and broadcastErrorMessage with both FILE and
     * ERROR_MESSAGE.
     */
    void broadcastError() {
    	Intent intent = new Intent();
    	intent.setAction("com.zalnolin.music2018.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.zalnolin.music2018.extra.FILE", "");
    	sendBroadcast(intent);
    }
    void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.zalnolin.music2018.AudioCache.broadcast.SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.zalnolin.music2018.extra.FILENAME", filename);
    	sendBroadcast(intent);
    }
    void broadcastFileError(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.zalnolin.music2018.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.zalnolin.music2018.extra.FILE", filename);
    	sendBroadcast(intent);
    }
    void broadcastCancelled(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.zalnolin.music2018.AudioCache.broadcast.CANCELLED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.zalnolin.music2018.extra.FILENAME", filename);
    	sendBroadcast(intent);
    }
    void broadcastLoaded(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.zalnolin.music2018.AudioCache.broadcast.LOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.zalnolin.music2018.extra.FILENAME", filename);
    	sendBroadcast(intent);
    }
    
    void broadcastErrorMessage(String fromUri, String errorMessage) {
    	Intent intent = new Intent();
    	intent.setAction("com.zalnolin.music2018.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.zalnolin.music2018.extra.ERROR_MESSAGE", errorMessage);
    	intent.putExtra("com.zalnolin.music2018.extra.FILE", fromUri);
    	sendBroadcast(intent);
    }
    @Override
    public void setAutoplay(String fromUri, boolean autoplay) {
    	if (cache != null) {
    		cache.setAutoplay(fromUri, autoplay);
    	}
    }
    /**
     * Returning true asks Android to call onRebind, rather than onBind, when a client binds again
     * after all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    /**
     * Returns true if the file was already on disk or a download was started, and false for a null
     * or empty URI, a null cache or no network.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache != null &&
        		fromUri != null &&
        		fromUri.length() > 0) {
            // With overwrite false, a URI whose recorded file still exists is marked READY and
            // reported as ALREADY_IN_CACHE without using the network; if the recorded file has
            // vanished, the code falls through and downloads it again.
            if (!overwrite && cache.hasFile(fromUri)) {
                String file = cache.getFilePath(fromUri);
                if ((new File(file)).exists()) {
                    cache.setStatus(fromUri, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.zalnolin.music2018.AudioCache.broadcast.ALREADY_IN_CACHE");
            		intent.addCategory(Intent.CATEGORY_DEFAULT);
            		intent.putExtra("com.zalnolin.music2018.extra.FROM_URI", fromUri);
            		intent.putExtra("com.zalnolin.music2018.extra.TO_PATH", file);
            		intent.putExtra("com.zalnolin.music2018.extra.AUTOPLAY", autoplay);
            		sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
            	// The status becomes QUEUED before the downloader starts, which is also what
            	// cancelDownload looks at when deciding whether to cancel.
            	cache.setStatus(fromUri, CacheStatus.QUEUED);
            		// make sure the cache directory exists
            	File dir = new File(cache.getCacheDirectory());
            	// mkdirs makes any missing parent folders and returns false without throwing if
            	// the directory already exists.
            	dir.mkdirs();
            	String saveTo = cache.getDownloadPath(fromUri);
            	// The target path is recorded before the download starts, so hasFile and
            	// getFilePath report it while the transfer is still running.
            	cache.setFilePath(fromUri, saveTo);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.zalnolin.music2018.extra.FROM_URI", fromUri);
            	intent.putExtra("com.zalnolin.music2018.extra.TO_PATH", cache.getFilePath(fromUri));
            	// The request accepts audio types, and text/html is listed as unacceptable, so an
            	// HTML page served in place of audio can be refused instead of being saved as the
            	// file.
            	intent.putExtra("com.zalnolin.music2018.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zalnolin.music2018.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.zalnolin.music2018.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.zalnolin.music2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                
                startService(intent);
                
                return true;
            } else {
            	return false;
            }
        } else {
        	return false;
        }
    }
    public void cancelDownload(String fromUri) {
    	if (cache != null &&
        		fromUri != null &&
        		fromUri.length() > 0) {
    		// Only a URI whose status is DOWNLOADING gets a CANCEL request; a QUEUED or finished
    		// URI is left alone.
    		CacheStatus state = cache.getStatus(fromUri);
    		if (state != CacheStatus.QUEUED &&
    				state == CacheStatus.DOWNLOADING) {
    			Intent intent = new Intent("com.zalnolin.music2018.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
        		intent.putExtra("com.zalnolin.music2018.extra.FROM_URI", fromUri);
        		startService(intent);
    		}
    	}
    }
    /**
     * Does nothing for an empty name, a null cache or a name already being loaded; otherwise it
     * marks loading, records the name and starts AudioCacheLoader.
     */
    void startLoading(String filename) {
        if (filename != null && 
        		filename.length() > 0 &&
        		cache != null &&
        		!filename.equals(loadingFileName)) {
        	Intent intent = new Intent(this, AudioCacheLoader.class);
        	intent.putExtra("com.zalnolin.music2018.extra.FILENAME", filename);
        	loading = true;
        	loadingFileName = filename;
        	startService(intent);
        	// Loading the file that was waiting as pending means the request is met, so the
        	// pending name is cleared.
        	if (filename.equals(pendingFileName)) {
        		pendingFileName = "";
        	}
        }
    }
    private void startSaving(String filename) {
        if (filename != null && 
        		filename.length() > 0 &&
        		cache != null &&
        		!filename.equals(savingFileName)) {
        	Intent intent = new Intent(this, AudioCacheSaver.class);
        	// The cache is passed to the saver inside the intent, so it must be an AudioCacheMap;
        	// any other AudioCacheStore would fail this cast.
        	intent.putExtra("com.zalnolin.music2018.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        	intent.putExtra("com.zalnolin.music2018.extra.FILENAME", filename);
        	saving = true;
        	savingFileName = filename;
        	startService(intent);
        }
    }
    /**
     * Loading a different file while one is current first saves the current one and leaves the new
     * name in pendingFileName. For example, with currentFileName "a" and a request for "b", "a" is
     * saved and "b" waits; requesting "a" again just clears the pending name.
     */
    public void requestLoad(String filename) {
        if (filename != null && filename.length() > 0) {
        	if (currentFileName == null || currentFileName.length() == 0) {
        		startLoading(filename);
        	}
        	else if (!filename.equals(currentFileName)) {
        		pendingFileName = filename;
        		// save current file
        		startSaving(currentFileName);
        	} else {
        		// reset pending file
        		pendingFileName = "";
        	}
        }
    }
    /**
     * Returns true whenever the URI has a recorded file, even when the path is empty or deletion
     * is still running in the background; it returns false only when there is nothing to delete or
     * the input is invalid.
     */
    public boolean deleteCached(String fromUri) {
    	if (cache != null &&
        		fromUri != null &&
        		fromUri.length() > 0 && 
        		cache.hasFile(fromUri)) {
        	String file = cache.getFilePath(fromUri);
        	if (file != null && file.length() > 0) {
        		if ((new File(file)).exists()) {
        			// The file is deleted by a background task, and DeleteCallback receives the
        			// URI and path to act on the result once it finishes.
        			FileDeleteTask task = new FileDeleteTask(new DeleteCallback(this, fromUri, file));
            		task.execute(file);
        		} else {
        			// When the recorded file is already gone from disk, the entry is reset to
        			// READY with autoplay off instead of running a delete.
        			cache.setAutoplay(fromUri, false);
            		cache.setStatus(fromUri, CacheStatus.READY);
        		}
        	}
        	return true;
    	} else {
    		return false;
    	}
    }
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
    	// NetworkChecker needs a context before download calls isAvailable, so it is set here
    	// first.
    	NetworkChecker.context = getApplicationContext();
    	// A null cache or the shared EMPTY instance is replaced with a fresh map, so the listener
    	// below is never attached to the shared empty store.
    	if (cache == null ||
    			cache == AudioCacheMap.EMPTY) {
    		cache = new AudioCacheMap();
    	}
        // Changes to the cache are reported through CacheChangeListener, which holds a reference
        // to this service.
        cache.setListener(new CacheChangeListener(this));
        // Each receiver is created and registered only when its field is null, so it is registered
        // at most once per instance; onDestroy unregisters it and clears the field.
        if (downloaderReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.zalnolin.music2018.FileDownloader.broadcast.DOWNLOADED");
    		filter.addAction("com.zalnolin.music2018.FileDownloader.broadcast.DOWNLOADING");
    		filter.addAction("com.zalnolin.music2018.FileDownloader.broadcast.CANCELLED");
    		filter.addAction("com.zalnolin.music2018.FileDownloader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		downloaderReceiver = new FileDownloaderReceiver(this);
    		if (downloaderReceiver != null) {
    			registerReceiver(downloaderReceiver, filter);
    		}
        }
        if (saverReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.zalnolin.music2018.AudioCacheSaver.broadcast.SAVED");
    		filter.addAction("com.zalnolin.music2018.AudioCacheSaver.broadcast.CANCELLED");
    		filter.addAction("com.zalnolin.music2018.AudioCacheSaver.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		saverReceiver = new AudioCacheSaverReceiver(this);
    		if (saverReceiver != null) {
    			registerReceiver(saverReceiver, filter);
    			// The saving and loading flags are reset together with registering their receiver,
    			// since no save or load can be running for a receiver that was not yet listening.
    			saving = false;
    			savingFileName = "";
    		}
    	}
    	if (loaderReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.zalnolin.music2018.AudioCacheLoader.broadcast.LOADED");
    		filter.addAction("com.zalnolin.music2018.AudioCacheLoader.broadcast.CANCELLED");
    		filter.addAction("com.zalnolin.music2018.AudioCacheLoader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		loaderReceiver = new AudioCacheLoaderReceiver(this);
    		if (loaderReceiver != null) {
    			registerReceiver(loaderReceiver, filter);
    			loading = false;
    			loadingFileName = "";
    		}
    	}
    }

    @Override
    public void onDestroy() {
    	// Receivers are unregistered before the final save, so this instance will not receive that
    	// save's SAVED, CANCELLED or ERROR broadcast.
    	if (downloaderReceiver != null) {
    		unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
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
			// save cache
		startSaving(currentFileName);
    	if (cache != null) {
    		// Detaching the listener stops the cache from calling back into this service once it
    		// is destroyed.
    		cache.setListener(null);
    	}
		cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction(); // Get the action this request maps to.

        // START needs no work of its own; starting the service is enough, and the first start runs
        // onCreate.
        if (action.equals("com.zalnolin.music2018.AudioCache.action.START")) {
        	
        } else if (action.equals("com.zalnolin.music2018.AudioCache.action.SAVE_CACHE")) {
        	String filename = intent.getStringExtra("com.zalnolin.music2018.extra.FILENAME");
        	if (filename == null || filename.length() == 0) {
        		// A SAVE_CACHE or LOAD_CACHE request without a FILENAME extra uses the default
        		// cache file name.
        		filename = "com.zalnolin.music2018_cache.dat";
        	}
        	startSaving(filename);
        } else if (action.equals("com.zalnolin.music2018.AudioCache.action.LOAD_CACHE")) {
        	String filename = intent.getStringExtra("com.zalnolin.music2018.extra.FILENAME");
        	if (filename == null || filename.length() == 0) {
        		filename = "com.zalnolin.music2018_cache.dat";
        	}
        	startLoading(filename);
        }  else if (action.equals("com.zalnolin.music2018.AudioCache.action.SET_ITEM")) {
            
        } else if (action.equals("com.zalnolin.music2018.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.zalnolin.music2018.extra.FROM_URI"),
            		intent.getBooleanExtra("com.zalnolin.music2018.extra.OVERWRITE", false),
            		intent.getBooleanExtra("com.zalnolin.music2018.extra.AUTOPLAY", false));
        } else if (action.equals("com.zalnolin.music2018.AudioCache.action.DELETE")) {
        	deleteCached(intent.getStringExtra("com.zalnolin.music2018.extra.FROM_URI"));
        }

        // START_NOT_STICKY tells Android not to re-create the service after it is killed unless
        // there are pending start intents to deliver.
        return START_NOT_STICKY;
    }
}
