package com.zalnolin.music2018;

public class LoaderCallback extends CacheChangeListener {
	public LoaderCallback(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
