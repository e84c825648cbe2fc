/*
 * Downloads one URI per queued intent over HTTP to the given path. Once the response is accepted
 * it broadcasts DOWNLOADING, and then exactly one of CANCELLED, ERROR or DOWNLOADED. Cancel
 * intents skip the worker queue: onStartCommand marks the URI in the shared cancelled set, and the
 * copy loop checks that set before each read, so a running download stops at the next chunk. A
 * cancelled or failed download has its partial file deleted.
 */
package com.zalnolin.music2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
	// URIs whose running download is to stop
	static final Set<String> cancelled = ConcurrentHashMap.newKeySet();
	public FileDownloader() {
		super("FileDownloader");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is handled at once on the calling thread; queued behind the download it
		// targets, it would run only after that download had ended.
		if ("com.zalnolin.music2018.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra("com.zalnolin.music2018.extra.FROM_URI"));
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.zalnolin.music2018.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.zalnolin.music2018.extra.TO_PATH");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zalnolin.music2018.extra.UNACCEPTABLE_MIME_TYPES");
		// Clears a cancel mark left from an earlier request for the same URI, so an old cancel
		// does not stop this download.
		cancelled.remove(fromUri);
		String error = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.zalnolin.music2018.extra.ACCEPT_HEADER"));
			// String.valueOf turns a missing Content-Type into "null". Taking the part before any
			// ';' gives the bare type, so "text/html; charset=utf-8" becomes "text/html".
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			// Any code of 400 or above is an error, e.g. a 404 gives "HTTP 404 " followed by the
			// server's message.
			if (connection.getResponseCode() >= 400) {
				error = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
			} else if (unacceptable != null && unacceptable.contains(type)) {
				error = "Unacceptable content type " + type;
			} else {
				sendBroadcast(result("DOWNLOADING", fromUri).putExtra("com.zalnolin.music2018.extra.TO_PATH", toPath));
				try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(toPath)) {
					byte[] buffer = new byte[8192];
					// Cancellation is checked before each read, so after a cancel at most the
					// buffer already read is written.
					for (int count; !cancelled.contains(fromUri) && (count = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, count);
					}
				}
			}
		} catch (IOException e) {
			// An IOException from connecting, reading or writing becomes the error text.
			error = e.toString();
		}
		// remove both tests for and clears the mark, so a cancel takes precedence over an error
		// and is not left behind for a later download.
		if (cancelled.remove(fromUri)) {
			new File(toPath).delete();
			sendBroadcast(result("CANCELLED", fromUri));
		} else if (error != null) {
			new File(toPath).delete();
			sendBroadcast(result("ERROR", fromUri).putExtra("com.zalnolin.music2018.extra.ERROR_MESSAGE", error));
		} else {
			sendBroadcast(result("DOWNLOADED", fromUri)
					.putExtra("com.zalnolin.music2018.extra.TO_PATH", toPath)
					.putExtra("com.zalnolin.music2018.extra.AUTOPLAY", intent.getBooleanExtra("com.zalnolin.music2018.extra.AUTOPLAY", false)));
		}
	}
	/**
	 * Builds a reply under the downloader's broadcast prefix, with the default category and the
	 * source URI.
	 */
	private Intent result(String name, String fromUri) {
		Intent intent = new Intent("com.zalnolin.music2018.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent.putExtra("com.zalnolin.music2018.extra.FROM_URI", fromUri);
	}
}
