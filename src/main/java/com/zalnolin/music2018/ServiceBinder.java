/*
 * Binder for clients in the same process; getService returns the AudioCacheService the binder was
 * built with.
 */
package com.zalnolin.music2018;

import android.os.Binder;

public class ServiceBinder extends Binder {
	final AudioCacheService service;
	public ServiceBinder(AudioCacheService service) {
		super();
		this.service = service;
	}
	public AudioCacheService getService() {
		return service;
	}
}
