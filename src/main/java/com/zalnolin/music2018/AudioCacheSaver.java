/*
 * Writes the cache map given in the intent to a private app file as raw parcel bytes, on the
 * worker thread, in the layout AudioCacheMap.writeToParcel produces and AudioCacheLoader reads
 * back. It then broadcasts SAVED, or ERROR if the file write fails, with the filename attached.
 */
package com.zalnolin.music2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.zalnolin.music2018.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.zalnolin.music2018.extra.AUDIO_CACHE");
		Intent result = new Intent("com.zalnolin.music2018.AudioCacheSaver.broadcast.SAVED");
		Parcel parcel = Parcel.obtain();
		cache.writeToParcel(parcel, 0);
		// MODE_PRIVATE replaces whatever the file held before.
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			out.write(parcel.marshall());
		} catch (IOException e) {
			result.setAction("com.zalnolin.music2018.AudioCacheSaver.broadcast.ERROR");
		}
		parcel.recycle();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.zalnolin.music2018.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
