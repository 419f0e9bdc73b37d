package com.pelnobex.campusm.GUIElement;

/**
 * Receives the result of the image cropper: the cropped image encoded as PNG or JPEG, with the
 * location and creation date that came with the source picture.
 */
public interface IImagecropListener {

	void finishCroppingWithImage(byte[] data, double lat, double lon, String createDate);
}
