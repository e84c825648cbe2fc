/*
 * Callback told of each status change with the URI and the new status.
 */
package com.zalnolin.music2018;

public interface ServiceCallback {
	void onStatusChange(String fromUri, CacheStatus status);
}
