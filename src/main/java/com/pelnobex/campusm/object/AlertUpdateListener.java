package com.pelnobex.campusm.object;

/**
 * Told when the stored alerts have changed.
 */
public interface AlertUpdateListener {
	void onAlertUpdate();
}
