/*
 * Status listener for a freshly loaded map, bound to the receiver's service.
 */
package com.zalnolin.music2018;

public class LoaderCallback extends CacheChangeListener {
	public LoaderCallback(AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
