/*
 * Mutable record for one cached URI; by default it has no path, status NONE, zero progress and no
 * autoplay.
 */
package com.zalnolin.music2018;

public class CacheItem {
	public String filePath = "";
	public CacheStatus status = CacheStatus.NONE;
	public int progress = 0;
	public boolean autoplay = false;
	public static CacheItem empty() {
		return new CacheItem();
	}
}
