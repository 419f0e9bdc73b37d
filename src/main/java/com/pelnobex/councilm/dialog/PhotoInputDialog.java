/*
 * Keeps a list of image URIs that the user builds from camera shots or gallery picks, shows them
 * as thumbnails in a grid, and hands the list to an OnPhotosSelectedListener on OK. Add Photo
 * opens a CameraImageDialog whose choices start an activity for result; results return through a
 * listener registered with the FragmentHolder host, which appends the URI and refreshes the grid.
 * Each added image is checked for EXIF coordinates, which the user can accept as the report
 * location. The host activity must be a FragmentHolder.
 */
package com.pelnobex.councilm.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.UriHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Dialog will allow the user to add photos to their request.
 * On completion it will return a list of URIs.
 * If an added image has location information in its EXIF data,
 * the user is asked whether to use that as the location of the report.
 */
public class PhotoInputDialog extends DialogFragment {
	private GridView gvGrid;
	private TextView tvTitle, tvSubtitle;
	private Button btnAddPhoto, btnOK, btnCancel;

	/**
	 * Registered with the host in onCreateView and removed in onDestroy, so results are handled
	 * only while this dialog exists.
	 */
	private FragmentHolder.OnActivityResultListener resultListener;

	private LayoutInflater inflater;
	private ContentResolver resolver;

	private View v;

	/**
	 * Receives coordinates found in a photo's EXIF data; without it, accepting the location prompt
	 * only closes the prompt.
	 */
	private PostcodeDialog.OnPostcodeSelectedListener postcodeListener;

	/**
	 * Shared by the grid adapter, the result handler and the OK callback; after setPhotos it is
	 * the caller's own list, changed in place.
	 */
	private ArrayList<Uri> photos = new ArrayList<Uri>();
	
	private OnPhotosSelectedListener photoListener;
	private PhotoAdapter adapter;
	private CameraImageDialog cameraImageDialog;
	/**
	 * file: URI of the temp file handed to the camera as its output; used when the camera returns
	 * no data URI, deleted when the capture is cancelled.
	 */
	private Uri photoUrl = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		v = inflater.inflate(R.layout.dialog_photo_input, null);
		this.inflater = inflater;
		resolver = getActivity().getContentResolver();

		tvTitle = (TextView) v.findViewById(R.id.tvTitle);
		tvSubtitle = (TextView) v.findViewById(R.id.tvSubtitle);
		btnOK = (Button) v.findViewById(R.id.btnOK);
		btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnAddPhoto = (Button) v.findViewById(R.id.btnAddPhoto);
		gvGrid = (GridView) v.findViewById(R.id.gvGrid);
		adapter = new PhotoAdapter();
		gvGrid.setAdapter(adapter);
		gvGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				photos.remove(position);
				adapter.notifyDataSetChanged();
			}
		});

		btnAddPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addPhoto();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a photo listener OK does nothing and the dialog stays open.
				if(photoListener != null){
					photoListener.onPhotosSelected(photos);
					dismiss();
				}
			}
		});

		resultListener = new FragmentHolder.OnActivityResultListener() {
			public void onActiviyResult(int requestCode, int resultCode, Intent data) {
				Uri selectedImage;
				switch(requestCode){
					// This branch takes the image only from the result's data URI, the way a
					// gallery pick returns it.
					case 65536:
						if(resultCode == Activity.RESULT_OK){
							selectedImage = data.getData();
							Dbg.d("PHOTO","In: " + selectedImage.toString());
							photos.add(selectedImage);
							adapter.notifyDataSetChanged();
							getFileExif(selectedImage);
						}
						break;
					// A camera result may carry a data URI or may only have written to the
					// EXTRA_OUTPUT file; both cases are handled below.
					case 65537:
						if(resultCode == Activity.RESULT_OK){
							selectedImage = null;
							if(data != null){
								selectedImage = data.getData();
								if(selectedImage != null){
									Dbg.d("PHOTO","In: " + selectedImage.toString());
									photos.add(selectedImage);
									getFileExif(selectedImage);
								}
							}
							// The requested output file is added only when the camera returned no data URI.
							if(selectedImage == null && photoUrl != null){
								Dbg.d("PHOTO","In 2: " + photoUrl.toString());
								photos.add(photoUrl);
								getFileExif(photoUrl);
								
							}
							adapter.notifyDataSetChanged();
						}else if(photoUrl != null){
							// On cancel or failure the temp file made in addPhoto is removed so it
							// does not stay in Pictures.
							new File(photoUrl.getPath()).delete();
						}
						break;

				}
			}
		};

		((FragmentHolder) getActivity()).addOnActivityResultListener(resultListener);

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((FragmentHolder) getActivity()).removeOnActivityResultListener(resultListener);
	}


	public void setPostcodeListener(PostcodeDialog.OnPostcodeSelectedListener listener){
		postcodeListener = listener;
	}

	public void setPhotoListener(OnPhotosSelectedListener photoListener){
		this.photoListener = photoListener;
	}

	/**
	 * The adapter reads this field on every call but is not notified here, so setting it before
	 * the dialog is shown avoids a stale grid.
	 */
	public void setPhotos(ArrayList<Uri> photos){
		this.photos = photos;
	}
	
	/**
	 * Each call builds a fresh CameraImageDialog as a child fragment; its buttons start the camera
	 * (request code 1) or the gallery picker (request code 0) from this fragment, then close the
	 * picker.
	 */
	private void addPhoto(){
		cameraImageDialog = new CameraImageDialog();
		cameraImageDialog.setOnCameraSelected(new View.OnClickListener() {
			public void onClick(View v) {
				
				File makeCacheFile = null;
				// App name plus current milliseconds, e.g. name X at 123 gives X_123;
				// createTempFile then adds its own random part and .jpg.
				String prefix = ((cmApp)getActivity().getApplication()).appName+"_"+System.currentTimeMillis();
				try {
					makeCacheFile = File.createTempFile(prefix,".jpg",Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
				} catch (IOException e) {
					e.printStackTrace();
				}
				// If the temp file could not be created the camera is not launched, but the picker
				// still closes.
				if(makeCacheFile != null){
					photoUrl=Uri.parse("file:"+makeCacheFile.getAbsolutePath());
					
					Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					takePicture.putExtra(MediaStore.EXTRA_OUTPUT,photoUrl);
					startActivityForResult(takePicture, 1);
				}
				cameraImageDialog.dismiss();
			}
		});
		cameraImageDialog.setOnImageSelected(new View.OnClickListener() {
			public void onClick(View v) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(photoPickerIntent, 0);
				cameraImageDialog.dismiss();
			}
		});
		cameraImageDialog.show(getChildFragmentManager(),"_CAMERAIMAGESELECTOR");
	}

	/**
	 * Resolves the URI to a path through UriHelper, falling back to the URI text with file:
	 * stripped, e.g. file:/sdcard/a.jpg becomes /sdcard/a.jpg. Only an existing file is read, and
	 * read errors are printed and otherwise ignored.
	 */
	private void getFileExif(Uri selectedImage){
		File getImage;
		
		String testPath = UriHelper.getRealPathFromURI(getActivity(), selectedImage);
		if(testPath != null){
			getImage = new File(testPath);
		}else{
			getImage = new File(selectedImage.toString().replace("file:", ""));
		}
				
		if(getImage.exists()){
			try {
				ExifInterface exif = new ExifInterface(getImage.getAbsolutePath());
				final float[] latlng = new float[2];
				// getLatLong fills latlng with latitude then longitude and returns false when the
				// EXIF has no position, in which case no prompt is shown.
				boolean gotLatLong = exif.getLatLong(latlng);
				if(gotLatLong){
					AlertDialog ab = new AlertDialog.Builder(getActivity())
					.setMessage("This image contains location information. Would you like to use this as the location of this report?")
					.setTitle("Location")
					.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(postcodeListener != null){
								// Only the coordinates are filled; the other constructor arguments
								// are null or 0.0, and the second callback argument is null.
								CouncilAddress ca = new CouncilAddress(null, null, null, null, 0.0, latlng[0], latlng[1], null);
								postcodeListener.onPostcodeSelected(ca,null);
							}
							dialog.dismiss();
						}
					}).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
					ab.show();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

	public static abstract class OnPhotosSelectedListener{
		public abstract void onPhotosSelected(ArrayList<Uri> photos);
	}

	/**
	 * Backs the grid directly with the photos list, so notifyDataSetChanged must follow every
	 * change to it; item IDs are just positions.
	 */
	private class PhotoAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,final ViewGroup parent) {

			PhotoHolder holder;

			if(convertView == null) {
				holder = new PhotoHolder();
				convertView = inflater.inflate(R.layout.griditem_photo, null);
				holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
				convertView.setTag(holder);
			} else {
				holder = (PhotoHolder) convertView.getTag();
			}
			// Clears any bitmap left in a recycled view so an old photo does not show while the
			// new one decodes.
			holder.image.setImageDrawable(null);
			final Uri item = photos.get(position);
			final ImageView img = holder.image;
			img.setTag(item);


			// Each getView call starts its own decode with no cancellation; the image view's tag is
			// checked so a late bitmap for an older position is dropped.
			AsyncTask<Void,Void,Void> loadImage = new AsyncTask <Void,Void,Void>() {
				Bitmap image = null;
				@Override
				protected Void doInBackground(Void... params) {
					InputStream in = null;
					// A missing file leaves image null, so the cell stays blank.
					try {
						in = resolver.openInputStream(item);
						image = BitmapFactory.decodeStream(in);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						if(in != null){
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					if(item.equals(img.getTag())){
						img.setImageBitmap(image);
					}
				}				
			};
			loadImage.execute();

			return convertView;
		}


		private class PhotoHolder{
			public ImageView image;
		}

	}
}
