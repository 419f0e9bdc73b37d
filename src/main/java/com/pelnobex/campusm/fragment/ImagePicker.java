/*
 * A dialog offering two choices, taking a picture or using an existing image, each of which
 * forwards its click to a listener set through a setter. The string constants are extra keys;
 * several match the argument keys that ImageCropFragment reads. Both listeners must be set before
 * the dialog is shown, because the click handlers call them without a null check.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelnobex.campusm.cbscampus.R;

public class ImagePicker extends DialogFragment
{
	/**
	 * These keys are shared with the crop screen, which reads "_width", "_height", "_overlay",
	 * "_format", "_quality" and "_sizing".
	 */
	public static final String TAG_EXTRA_HEIGHT = "_height";
    public static final String TAG_EXTRA_WIDTH = "_width";
    public static final String TAG_EXTRA_SAVE = "_save";
    public static final String TAG_EXTRA_CB = "_cb";
    public static final String TAG_EXTRA_OVERLAY = "_overlay";
    public static final String TAG_EXTRA_CAMERA = "_camera";
    public static final String TAG_EXTRA_FORMAT = "_format";
    public static final String TAG_EXTRA_QUALITY = "_quality";
    public static final String TAG_EXTRA_SIZING = "_sizing";
    
    public static final String TAG_EXTRA_THUMBHEIGHT = "_thumb_height";
    public static final String TAG_EXTRA_THUMBWIDTH = "_thumb_width";
    public static final String TAG_EXTRA_THUMBFORMAT = "_thumb_format";
    public static final String TAG_EXTRA_THUMBQUALITY = "_thumb_quality";
    public static final String TAG_EXTRA_THUMBSIZING = "_thumb_sizing";
    
	/**
	 * The two listener types have the same single method, so a caller tells the choices apart only
	 * by which setter it used.
	 */
	public abstract static class OnImagePickerUseExistingListener
	{
		public abstract void onOnImagePickerReturn();
	}
	
	public abstract static class OnImagePickerTakePictureListener
	{
		public abstract void onOnImagePickerReturn();
	}
	
	Button btnTakePicture;
	Button btnUseExisting;
	
	OnImagePickerTakePictureListener takePictureListener;
	OnImagePickerUseExistingListener useExistingListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.fragment_imagepicker, container, false);
		
		btnTakePicture = (Button)v.findViewById(R.id.btnTakePicture);
		btnUseExisting = (Button)v.findViewById(R.id.btnUseExisting);
  
		// The title is a fixed English string, not a resource.
		getDialog().setTitle("Select an Image");
  
		btnTakePicture.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// A missing listener makes this click throw a NullPointerException.
				takePictureListener.onOnImagePickerReturn();
            }
        });
		
		btnUseExisting.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				useExistingListener.onOnImagePickerReturn();
            }
        });
		
		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	public void setTakePictureListener(OnImagePickerTakePictureListener listener)
	{
		takePictureListener = listener;
	}
	
	public void setUseExistingListener(OnImagePickerUseExistingListener listener)
	{
		useExistingListener = listener;
	}

}
