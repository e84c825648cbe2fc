/*
 * Reads a saved cache file from the app's private files on the IntentService worker thread and
 * rebuilds an AudioCacheMap from the parcel bytes stored in it. It broadcasts the outcome with the
 * filename attached, so receivers can match the reply to their request. Success sends LOADED with
 * the map; any read or parse failure turns the same intent into ERROR.
 */
package com.zalnolin.music2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.zalnolin.music2018.extra.FILENAME");
		Intent result = new Intent("com.zalnolin.music2018.AudioCacheLoader.broadcast.LOADED");
		Parcel parcel = Parcel.obtain();
		try (FileInputStream in = openFileInput(filename)) {
			// The file channel's size sets the buffer length. readFully then fills the buffer or
			// throws EOFException, which is an IOException.
			byte[] data = new byte[(int) in.getChannel().size()];
			new DataInputStream(in).readFully(data);
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the position at the end of the data, so it must go back to 0
			// before createFromParcel reads the entry count.
			parcel.setDataPosition(0);
			result.putExtra("com.zalnolin.music2018.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
		} catch (IOException | RuntimeException e) {
			// missing, unreadable or not a saved cache
			result.setAction("com.zalnolin.music2018.AudioCacheLoader.broadcast.ERROR");
		}
		// The parcel is recycled after the try block, so the pooled parcel goes back to the pool
		// on both the success and the error path.
		parcel.recycle();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.zalnolin.music2018.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
