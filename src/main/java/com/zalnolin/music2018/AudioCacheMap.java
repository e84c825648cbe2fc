/*
 * Keeps one mutable record per source URI in insertion order, and can be written to and rebuilt
 * from a Parcel. Getters hand back a fresh empty record for an unknown URI without storing it,
 * while every setter goes through itemFor, which creates and stores the record on first write. Of
 * the setters, only setStatus notifies the listener; progress, path and autoplay change silently.
 * The download path and the cache directory are derived from external storage and the URI, not
 * from stored data.
 */
package com.zalnolin.music2018;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	ServiceCallback listener;
	/**
	 * Returns the stored record, inserting an empty one first if the URI has none; this is how any
	 * setter makes hasItem true.
	 */
	CacheItem itemFor(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}
	@Override
	public boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}
	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// Callers never get null here, but changes made to the throwaway record for an unknown URI
		// are not kept.
		return (item != null) ? item : CacheItem.empty();
	}
	@Override
	public boolean hasFile(String fromUri) {
		// A file counts as present when the stored path is non-empty; the file on disk is not
		// checked. An unknown URI gives "", length 0, so false.
		return getFilePath(fromUri).length() > 0;
	}
	@Override
	public String getLocalUri(String fromUri) {
		return hasFile(fromUri) ? Uri.fromFile(new File(getFilePath(fromUri))).toString() : "";
	}
	@Override
	public String getFilePath(String fromUri) {
		return getItem(fromUri).filePath;
	}
	@Override
	public String getDownloadPath(String fromUri) {
		// Uri.encode escapes characters such as ':' and '/', so the whole URI becomes a single
		// file name inside the cache directory.
		return new File(getCacheDirectory(), Uri.encode(fromUri)).getPath();
	}
	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "music2018/cache").getPath();
	}
	@Override
	public CacheStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}
	@Override
	public void setStatus(String fromUri, CacheStatus status) {
		// The record is updated before the listener is called, so a listener that reads the item
		// back sees the new status.
		itemFor(fromUri).status = status;
		if (listener != null) {
			listener.onStatusChange(fromUri, status);
		}
	}
	@Override
	public void setListener(ServiceCallback listener) {
		this.listener = listener;
	}
	@Override
	public void setProgress(String fromUri, int progress) {
		itemFor(fromUri).progress = progress;
	}
	@Override
	public void setProgressWithStatus(String fromUri, int progress, CacheStatus status) {
		// Progress is set first, so a listener notified by setStatus already sees the new
		// progress.
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}
	@Override
	public void setFilePath(String fromUri, String filePath) {
		itemFor(fromUri).filePath = filePath;
	}
	@Override
	public void setAutoplay(String fromUri, boolean autoplay) {
		itemFor(fromUri).autoplay = autoplay;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Layout: entry count, then for each entry the key, filePath, status name, progress and
		// autoplay as 0 or 1. createFromParcel must read in exactly this order. The listener is
		// not written.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.filePath);
			// The status is stored by name, so on reading, valueOf throws IllegalArgumentException
			// for an unknown name; AudioCacheLoader catches that as a RuntimeException.
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeInt(item.autoplay ? 1 : 0);
		}
	}
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Reads count entries; a count of 0 or less gives an empty map. Because itemFor reuses
			// an existing key, a duplicate key overwrites the earlier entry's fields.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.itemFor(in.readString());
				item.filePath = in.readString();
				item.status = CacheStatus.valueOf(in.readString());
				item.progress = in.readInt();
				item.autoplay = in.readInt() != 0;
			}
			return map;
		}
		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
