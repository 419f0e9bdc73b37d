/*
 * Shows a title-less picker with a camera button and a gallery button, each wired to a click
 * listener supplied by the caller. The listeners are attached only when the view is created, so
 * both setters must run before the dialog is shown. A listener left null leaves its button doing
 * nothing, and the dialog never dismisses itself.
 */
package com.pelnobex.councilm.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.pelnobex.campusm.cbscampus.R;

public class CameraImageDialog extends DialogFragment {
	private View.OnClickListener onCameraSelected;
	private View.OnClickListener onImageSelected;

	private View v;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		v = inflater.inflate(R.layout.dialog_camera_gallery_picker, null);

		((Button)v.findViewById(R.id.btnCamera)).setOnClickListener(onCameraSelected);
		((Button)v.findViewById(R.id.btnGallery)).setOnClickListener(onImageSelected);
		return v;
	}

	public void setOnCameraSelected(View.OnClickListener onCameraSelected){
		this.onCameraSelected = onCameraSelected;
	}


	public void setOnImageSelected(View.OnClickListener onImageSelected){
		this.onImageSelected = onImageSelected;
	}
}
