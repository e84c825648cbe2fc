/*
 * Deletes one file off the main thread and hands the result to a DeleteCallback on the main
 * thread. Only the first path given to execute is used, and File.delete returns false for a
 * non-empty directory.
 */
package com.zalnolin.music2018;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	final DeleteCallback callback;
	public FileDeleteTask(DeleteCallback callback) {
		super();
		this.callback = callback;
	}
	@Override
	protected Boolean doInBackground(String... files) {
		return new File(files[0]).delete();
	}
	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleteResult(deleted);
	}
}
