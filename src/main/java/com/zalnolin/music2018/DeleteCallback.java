/*
 * Receives the outcome of deleting one URI's file. On success it clears autoplay, sets the status
 * to READY and broadcasts the deleted path; on failure it broadcasts an error message naming the
 * file.
 */
package com.zalnolin.music2018;

public class DeleteCallback {
	final AudioCacheService service;
	final String fromUri;
	final String file;
	public DeleteCallback(AudioCacheService service, String fromUri, String file) {
		super();
		this.service = service;
		this.fromUri = fromUri;
		this.file = file;
	}
	public void onDeleteResult(boolean deleted) {
		if (deleted) {
			service.setAutoplay(fromUri, false);
			service.setStatus(fromUri, CacheStatus.READY);
			service.broadcastDeleted(fromUri, file);
		} else {
			service.broadcastErrorMessage(fromUri, "Could not delete " + file);
		}
	}
}
