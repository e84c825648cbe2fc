/*
 * Applies the saver's replies to the AudioCacheService it was built with. A reply counts only when
 * its filename equals service.savingFileName. Whether the reply is saved, cancelled or error, the
 * handling is the same: announce the outcome, clear saving and savingFileName, then start loading
 * any file named in pendingFileName. A load queued during a save therefore begins only after the
 * save has finished.
 */
package com.zalnolin.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.zalnolin.music2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("com.zalnolin.music2018.extra.FILENAME");
			// A missing filename, or a reply for some other save, changes nothing and starts no
			// pending load.
			if (filename != null && filename.equals(service.savingFileName)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFileName = "";
				// need to load pending file?
				if (service.pendingFileName != null &&
						service.pendingFileName.length() > 0) {
					// The pending name is handed on before it is cleared; clearing it means a
					// later save reply finds nothing queued.
					service.startLoading(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		} else if ("com.zalnolin.music2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.zalnolin.music2018.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFileName)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFileName = "";
				// need to load pending file?
				if (service.pendingFileName != null &&
						service.pendingFileName.length() > 0) {
					service.startLoading(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		} else if ("com.zalnolin.music2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.zalnolin.music2018.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFileName)) {
				service.broadcastError();
				service.saving = false;
				service.savingFileName = "";
				// need to load pending file?
				if (service.pendingFileName != null &&
						service.pendingFileName.length() > 0) {
					service.startLoading(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
	}
}
