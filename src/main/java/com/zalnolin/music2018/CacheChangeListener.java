/*
 * Passes each status change from a cache map to the service: first as a broadcast, then to the
 * service's own listener when one is set.
 */
package com.zalnolin.music2018;

public class CacheChangeListener implements ServiceCallback {
	final AudioCacheService service;
	public CacheChangeListener(AudioCacheService service) {
		super();
		this.service = service;
	}
	@Override
	public void onStatusChange(String fromUri, CacheStatus status) {
		service.broadcastStatusChange(fromUri, status);
		if (service.listener != null) {
			service.listener.onStatusChange(fromUri, status);
		}
	}
}
