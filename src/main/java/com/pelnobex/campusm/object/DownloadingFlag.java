/*
 * Wraps a boolean in an Observable so that observers are notified only when setDownloading
 * actually changes the value, and setting the current value again notifies nobody.
 */
package com.pelnobex.campusm.object;

import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadingFlag extends Observable {

	private AtomicBoolean downloading = new AtomicBoolean();

	public synchronized boolean isDownloading() {
		return this.downloading.get();
	}

	public synchronized void setDownloading(boolean downloading) {
		if (downloading != this.downloading.get()) {
			this.downloading.set(downloading);
			this.triggerObservers();
		}
	}

	private void triggerObservers() {
		setChanged();
		notifyObservers();
	}

}
