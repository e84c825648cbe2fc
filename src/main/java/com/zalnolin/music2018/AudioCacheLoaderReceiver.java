/*
 * Applies the loader's replies to the shared fields of the AudioCacheService it was built with. A
 * reply counts only when its filename equals service.loadingFileName, so a late reply for an
 * earlier request is dropped and cannot overwrite the cache. Each accepted reply is announced
 * through the service, and then loading and loadingFileName are cleared.
 */
package com.zalnolin.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheLoaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.zalnolin.music2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.zalnolin.music2018.extra.FILENAME");
			// A missing filename, or one that no longer matches the load in progress, leaves every
			// field of the service as it was.
			if (filename != null && filename.equals(service.loadingFileName)) {
				// The loaded map replaces service.cache as a whole. Its listener is not stored in
				// the parcel, so a new one is set just below; without it, status changes on the
				// new map would not reach the service.
				service.currentFileName = filename;
				// update ref to audio cache
				// swap references
				service.cache = intent.getParcelableExtra("com.zalnolin.music2018.extra.AUDIO_CACHE");
				// reset pending file
				if (filename.equals(service.pendingFileName)) {
					// The file that was waiting is the one just loaded, so nothing is left queued.
					service.pendingFileName = "";
				}
				// change listener
				service.cache.setListener(new LoaderCallback(this));
				// The loaded broadcast is sent before loading is cleared.
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
		} else if ("com.zalnolin.music2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.zalnolin.music2018.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFileName)) {
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
		} else if ("com.zalnolin.music2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.zalnolin.music2018.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFileName)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFileName = "";
			}
		}
	}
}
