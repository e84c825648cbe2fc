/*
 * Contract for a store of per-URI cache records: queries for the record, its file, its paths and
 * its status; setters for status, progress, file path and autoplay; and one listener for status
 * changes.
 */
package com.zalnolin.music2018;

public interface AudioCacheStore {
	boolean hasItem(String fromUri);
	CacheItem getItem(String fromUri);
	boolean hasFile(String fromUri);
	String getLocalUri(String fromUri);
	String getFilePath(String fromUri);
	String getDownloadPath(String fromUri);
	String getCacheDirectory();
	CacheStatus getStatus(String fromUri);
	void setStatus(String fromUri, CacheStatus status);
	void setListener(ServiceCallback listener);
	void setProgress(String fromUri, int progress);
	void setProgressWithStatus(String fromUri, int progress, CacheStatus status);
	void setFilePath(String fromUri, String filePath);
	void setAutoplay(String fromUri, boolean autoplay);
}
