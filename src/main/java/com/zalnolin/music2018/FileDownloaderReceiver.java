/*
 * Applies the downloader's replies to service.cache and announces them again through the service.
 * A reply is ignored unless its URI is non-empty and already has a record in the current cache, so
 * a reply for a URI the cache no longer holds, e.g. after another file was loaded, creates
 * nothing. Statuses change through cache.setStatus, which also informs the cache's listener.
 */
package com.zalnolin.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public FileDownloaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.zalnolin.music2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.zalnolin.music2018.extra.FROM_URI");
			// hasItem, unlike the setters, adds no record, so this check cannot create one.
			if (fromUri != null && 
					fromUri.length() > 0 &&
					service.cache.hasItem(fromUri)) {
				String toPath = intent.getStringExtra("com.zalnolin.music2018.extra.TO_PATH");
				service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
				// The broadcast carries the path the downloader is writing to.
				service.broadcastDownloading(fromUri, toPath);
			}
		}
		if ("com.zalnolin.music2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String fromUri = intent.getStringExtra("com.zalnolin.music2018.extra.FROM_URI");
			if (fromUri != null && 
					fromUri.length() > 0 &&
					service.cache.hasItem(fromUri)) {
				String toPath = intent.getStringExtra("com.zalnolin.music2018.extra.TO_PATH");
				// The record's autoplay flag is set to true here, while the broadcast below
				// carries the flag the download was requested with.
				service.cache.setAutoplay(fromUri, true);
				// Autoplay is set before the status, so a listener called by setStatus sees it.
				service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("com.zalnolin.music2018.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromUri, toPath, autoplay);
			}
		} else if ("com.zalnolin.music2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.zalnolin.music2018.extra.FROM_URI");
			if (fromUri != null && 
					fromUri.length() > 0 &&
					service.cache.hasItem(fromUri)) {
				// On cancel only the status changes; anything further comes from what setStatus
				// notifies.
				service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
			}
		} else if ("com.zalnolin.music2018.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.zalnolin.music2018.extra.FROM_URI");
			if (fromUri != null && 
					fromUri.length() > 0 &&
					service.cache.hasItem(fromUri)) {
				service.cache.setStatus(fromUri, CacheStatus.ERROR);
				String errorMessage = intent.getStringExtra("com.zalnolin.music2018.extra.ERROR_MESSAGE");
				// A missing or empty message falls back to the generic error broadcast.
				if (errorMessage != null && errorMessage.length() > 0) {
					service.broadcastErrorMessage(fromUri, errorMessage);
				} else {
					service.broadcastError();
				}
			}
		}
	}
}
