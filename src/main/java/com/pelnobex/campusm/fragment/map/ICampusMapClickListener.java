package com.pelnobex.campusm.fragment.map;

import android.graphics.Matrix;

/**
 * Told by CampusmMapViewer after every pan or zoom, with the image matrix, so the pins laid over
 * the map can follow it.
 */
public interface ICampusMapClickListener {

	void adjustPan(Matrix matrix);
}
