/*
 * States of a cache record; a record is parcelled with its state stored by name.
 */
package com.zalnolin.music2018;

public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
