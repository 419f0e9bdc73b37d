package com.pelnobex.councilm.helper;

/**
 * Told by FlowServicePushNotifications when a dialog it opened for a service (an address, a
 * school) has been completed, so the screen can show the new state.
 */
public interface DialogCallback {

	void setPostcode();
}
