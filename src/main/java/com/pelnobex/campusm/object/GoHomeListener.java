package com.pelnobex.campusm.object;

/**
 * Told when the app returns to its home screen.
 */
public interface GoHomeListener {
	void GoHome();
}
