/*
 * Lets the user frame a source bitmap under a fixed crop box, then returns the framed area as
 * encoded image bytes. onCreateView reads the target size, location and date metadata and encoding
 * settings from the arguments. It halves oversized bitmaps and enlarges small ones. After the
 * first layout pass, configImageView computes the box with calculateBestRect, sets it on the
 * marker, may load a half-transparent overlay on a background thread, and sets the view's minimum
 * zoom. Done draws the whole root view into a bitmap, cuts out the same rect, scales it to the
 * target size, compresses it and hands it to the listener. hasInit gates the layout-time setup.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.GUIElement.CropMarker;
import com.pelnobex.campusm.GUIElement.IImagecropListener;
import com.pelnobex.campusm.GUIElement.PinchZoomImageView;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.util.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ImageCropFragment extends Fragment 
{
	/**
	 * Inset in pixels kept between the crop box and the root view's edges when the box is fitted
	 * to the screen.
	 */
	private static final int PADDING = 4;
	/**
	 * Lower bound for the requested output width and height; smaller parsed values are raised to
	 * it.
	 */
	private static final int MIN_VALUE = 100;
	/**
	 * Size used for both sides when either size argument is missing or is not a number.
	 */
	private static final int DEFAULT_VAULE = 500;
	/**
	 * Argument key under which the caller passes the source Bitmap as a Parcelable.
	 */
	public static final String TAG_PENDING_CROP_IMAGE = "pendImageUri";
	
	private PinchZoomImageView srcImageView; 
    private Bitmap srcImage;
    private ImageView overlayImageView;
    private CropMarker cropMaker;
    private ImageLoader imageLoader;
    private Bitmap overlayImage;
    private String overlayUrl;
    /**
     * Requested output width over height, not the bitmap's own ratio; calculateBestRect shapes the
     * crop box from it.
     */
    private float srcAspectRatio = 1;
    private View rootView;
    /**
     * Requested output size in pixels after clamping; the done button scales the crop to exactly
     * this size.
     */
    private float imageWidth;
    private float imageHeight;
    /**
     * True once a layout pass has configured the view; onCreateView and onConfigurationChanged
     * reset it so the next layout pass configures the view again.
     */
    private boolean hasInit = false;
    
    private String createDate;
    private double lat;
    private double lon;
    
    /**
     * A format containing "png" selects PNG; otherwise quality is parsed as the JPEG quality.
     */
    private String format;
    private String quality;
    private String sizing;
    
    /**
     * Receives the encoded crop; when it is null, done only navigates back.
     */
    private IImagecropListener listener;
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		Dbg.d("ImageCropper", "Start Image crop fragment");
		// Cleared before the layout listener is registered, so configuration waits until the views
		// have real sizes.
		hasInit = false;
		rootView = inflater.inflate(R.layout.fragment_image_crop, null);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		
        srcImageView = (PinchZoomImageView) rootView.findViewById(R.id.touchImageView);
        cropMaker = (CropMarker)rootView.findViewById(R.id.cropMarker);
        
        try
        {
        	// Example: "_width" "80" and "_height" "600" give 100x600. A missing value makes
        	// parseFloat throw, and the catch sets both sides to 500.
        	imageWidth = Float.parseFloat(this.getArguments().getString("_width"));
            imageHeight = Float.parseFloat(this.getArguments().getString("_height"));
            
            imageWidth = imageWidth < MIN_VALUE ? MIN_VALUE : imageWidth;
        	imageHeight = imageHeight < MIN_VALUE ? MIN_VALUE : imageHeight;
        }
        catch(Exception e)
        {
        	imageWidth = DEFAULT_VAULE;
        	imageHeight = DEFAULT_VAULE;
        }
        
        lat = this.getArguments().getDouble("lat");
        lon = this.getArguments().getDouble("lon");
        createDate = this.getArguments().getString("createDate");
        
        format = this.getArguments().getString("_format");
        quality = this.getArguments().getString("_quality");
        sizing = this.getArguments().getString("_sizing");
        
        // Example: a 1200x800 request gives 1.5, which later shapes the crop box.
        srcAspectRatio = imageWidth/imageHeight;
        
        srcImage = (Bitmap) this.getArguments().getParcelable(TAG_PENDING_CROP_IMAGE);
        
		// Resampling runs first, so the scale-up check below sees the reduced size.
		resamplingSrcImage();
		
		// Applies only when both sides are smaller than the target. Example: 300x200 with a
		// 500x500 target is scaled by max(1.67, 2.5) = 2.5 to 750x500, so the image covers the
		// box.
		if(srcImage.getWidth() < this.imageWidth && srcImage.getHeight() < this.imageHeight)
        {
        	scaleUpSrcImageToFitBox(this.imageWidth, this.imageHeight);
        }
		
		srcImageView.setImageBitmap(srcImage);
		// The view is given the dimensions of the final, possibly rescaled bitmap.
		srcImageView.srcImageWidth = srcImage.getWidth();
		srcImageView.srcImageHeight = srcImage.getHeight();
		
		overlayImageView = (ImageView)rootView.findViewById(R.id.overlayImageView);
        
        overlayUrl = this.getArguments().getString("_overlay");
        
        if(overlayUrl != null && !overlayUrl.isEmpty())
        {
        	 this.imageLoader = new ImageLoader(this.getActivity(), 320);
             
             // Only strings containing a percent sign are URL-decoded as UTF-8; here a decoding
             // failure keeps the raw string.
             if (overlayUrl.contains("%"))
             {
            	 try
            	 {
            		 overlayUrl = URLDecoder.decode(overlayUrl, "UTF-8");
            	 }
            	 catch(UnsupportedEncodingException e)
            	 {

            	 }
             }
        }
		return this.rootView;
	}
    
    // Halves the source image until both sides are below 2048 pixels
    private void resamplingSrcImage()
    {
    	// Bitmaps already under the limit on both sides are kept as they are, with no copy made.
    	if(srcImage.getWidth() < 2048 && srcImage.getHeight() < 2048)
    	{
    		return;
    	}
    	
    	float width = srcImage.getWidth();
    	float height = srcImage.getHeight();
    	float factor = 1;
    	
    	// Example: 5000x3000 becomes 2500x1500 and then 1250x750, so factor ends at 0.25 and the
    	// bitmap is rebuilt at 1250x750.
    	while((width >= 2048 || height >= 2048) && (width >= 1 && height >= 1))
    	{
    		width = width/2.0f;
    		height = height/2.0f;
    		
    		factor = factor/2.0f;
    	}
    	
    	srcImage = Bitmap.createScaledBitmap(srcImage, (int)(srcImage.getWidth() * factor), (int)(srcImage.getHeight() * factor), true);
    }
    
    /**
     * Uses the larger of the two ratios, so both sides reach at least the target while the aspect
     * ratio is kept.
     */
    private void scaleUpSrcImageToFitBox(float imageWidth, float imageHeight)
    {
    	float widthScale = imageWidth/srcImage.getWidth();
		float heightScale = imageHeight/srcImage.getHeight();
		
		float scale = Math.max(widthScale, heightScale);
		
		srcImage = Bitmap.createScaledBitmap(srcImage, (int)(srcImage.getWidth() * scale), (int)(srcImage.getHeight() * scale), true);
		
    }
    
    /**
     * Goes back without calling the listener, so nothing is returned.
     */
    private View.OnClickListener cancelButtonListener = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			((FragmentHolder)getActivity()).onBackPressed();
		}
	}; 
	
	private View.OnClickListener doneButtonListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// The overlay is hidden so it does not appear in the snapshot drawn below.
			overlayImageView.setAlpha(0);
			
			// create a empty bitmap
			Bitmap tmpBitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(tmpBitmap);
			// The background is drawn first and the view tree on top, so transparent areas still
			// get the background.
			rootView.getBackground().draw(canvas);
			rootView.draw(canvas);
			
			// The rect is recomputed from the current view sizes, so it matches the marker only
			// while the layout is unchanged since setup.
			Rect bestRect = calculateBestRect();
			
			Bitmap tmpReturnedBitmap = Bitmap.createBitmap(tmpBitmap, bestRect.left, bestRect.top, bestRect.width(), bestRect.height());
			
			// createBitmap may return its source; the snapshot is recycled only when a separate
			// bitmap came back. The same check is applied after scaling.
			if(tmpReturnedBitmap != tmpBitmap)
			{
				tmpBitmap.recycle();
			}
			
			if(listener != null)
			{
				// Stretched to the exact requested size, even if rounding left the rect's ratio
				// slightly different.
				Bitmap returnedBitmap = Bitmap.createScaledBitmap(tmpReturnedBitmap, (int)(imageWidth), (int)(imageHeight) , true);
				
				if(tmpReturnedBitmap != returnedBitmap)
				{
					tmpReturnedBitmap.recycle();
				}
				
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				
				// JPEG quality defaults to 100; a non-numeric quality string makes parseInt throw.
				int qualityServer = 100;
				
				if(quality != null)
				{
					qualityServer = Integer.parseInt(quality);
				}
				
				// PNG is lossless, so the quality setting is ignored for it.
				if(format != null && format.contains("png"))
				{
					returnedBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
				}
				else
		        {
		        	returnedBitmap.compress(Bitmap.CompressFormat.JPEG, qualityServer, byteArrayOutputStream); 
		        }
				
				// The location and date come from the arguments or the setters and are passed on
				// unchanged.
				listener.finishCroppingWithImage(byteArrayOutputStream.toByteArray(), lat, lon, createDate);
				
				returnedBitmap.recycle();
			}
			
			((FragmentHolder)getActivity()).onBackPressed();
		}
	}; 
	
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() 
    {
		@SuppressLint("NewApi")
		@Override
		public void onGlobalLayout() 
		{
			// The listener fires on every layout pass, but setup runs only while hasInit is false.
			if(!hasInit)
			{
				configImageView();
				hasInit = true;
				
				// This runs after configImageView, so the overlay load already started uses the
				// URL decoded in onCreateView. Here a decoding failure clears the URL.
				overlayUrl = getArguments().getString("_overlay");
		        
		        if(overlayUrl != null && !overlayUrl.isEmpty())
		        {
		        	 imageLoader = new ImageLoader(getActivity(), 320);
		             
		        	 if (overlayUrl.contains("%"))
		             {
		            	 try
		            	 {
		            		 overlayUrl = URLDecoder.decode(overlayUrl, "UTF-8");
		            	 }
		            	 catch(UnsupportedEncodingException e)
		            	 {
		            		 overlayUrl = null;
		            	 }
		             }
		        }
			}
		}
	};
    
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// The host must be a FragmentHolder, or the cast throws. Done and discard are wired into
		// its action bar here, and onPause restores the bar.
		setHasOptionsMenu(true);
		((FragmentHolder)getActivity()).setDoneDiscardActionBar(doneButtonListener, cancelButtonListener);
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		
		((FragmentHolder)getActivity()).resetActionBar();
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		
		// The layout listener is detached so it does not run setup after the fragment stops.
		rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// The source bitmap is recycled, and the arguments bundle is cleared of the parceled
		// bitmap and settings.
		srcImage.recycle();
		
		getArguments().clear();
	}
	/**
	 * If the request is at least as large as the root view on either side, the box keeps
	 * srcAspectRatio and is fitted inside the root view. Otherwise it is centred in the image view
	 * at the exact requested size. Example: a 1080x1920 root with a 1200x800 request gives width
	 * 1072, height (int)(1072/1.5) = 714, left 4 and top 603.
	 */
	private Rect calculateBestRect()
	{
		// The initial values are placeholders; every side is overwritten below.
		Rect hightLightRect = new Rect(PADDING, PADDING, PADDING ,PADDING);
		int left,right,top,bottom;
		int contentWidth, contentHight;
		
		if (imageWidth >= rootView.getWidth() || imageHeight >= rootView.getHeight())
		{
			if(rootView.getWidth() < rootView.getHeight())
			{
				contentWidth = rootView.getWidth() - PADDING * 2;
				
				contentHight = (int)((contentWidth/this.srcAspectRatio));
				
				// When the box is too tall for the screen, it is fitted to the height instead and
				// the width is recomputed from the ratio.
				if(contentHight > rootView.getHeight())
				{
					contentHight = rootView.getHeight()-(PADDING * 2);
					contentWidth = (int)(contentHight * this.srcAspectRatio);
				}
				
				top = (rootView.getHeight() - contentHight)/2;
				left = (rootView.getWidth() - contentWidth)/2;
			}
			else
			{
				contentHight = rootView.getHeight() - PADDING * 2;
				
				contentWidth = (int)((contentHight * this.srcAspectRatio));
				
				if(contentWidth > rootView.getWidth())
				{
					contentWidth = rootView.getWidth();
					contentHight = (int)(contentWidth/this.srcAspectRatio);
				}
				
				left = (rootView.getWidth() - contentWidth)/2;
				top = (rootView.getHeight() - contentHight)/2;
			}
			
		}
		else
		{
			// Example: a 500x500 request in a 1080x1920 image view gives left 290 and top 710.
			left = (int)((srcImageView.getWidth() - imageWidth)/2);
			top = (int)((srcImageView.getHeight() - imageHeight)/2);
			contentWidth = (int)(imageWidth);
			contentHight = (int)(imageHeight);
		}
		
		right = left + contentWidth;
		bottom = top + contentHight;
		
		// Absolute values turn negative offsets into positive ones, so the rect can never start
		// off-screen with a negative coordinate.
		hightLightRect.left = Math.abs(left);
		hightLightRect.right = Math.abs(right);
		hightLightRect.top = Math.abs(top);
		hightLightRect.bottom = Math.abs(bottom);
		
		return hightLightRect;
		
	}
	/**
	 * Sets the box on the marker, then shows the overlay view at half alpha above the other views
	 * while its image loads.
	 */
	private void setupImageCropMarker()
	{
		final Rect bestRect = calculateBestRect();
		cropMaker.setHightLightRect(bestRect);
		
		if(overlayUrl != null && !overlayUrl.isEmpty())
        {
			overlayImageView.setVisibility(View.VISIBLE);
			overlayImageView.setAlpha(0.5f);
			overlayImageView.bringToFront();
			
			Thread hitGetImageResource = new Thread(new Runnable()
	        {
				@Override
				public void run()
		        {
					// ImageLoader runs here, off the UI thread; the view update is posted back to
					// the UI thread.
					overlayImage = imageLoader.LoadImage(overlayUrl, 320);
		            
					if (overlayImage != null)
		            {
						try
						{
		            		getActivity().runOnUiThread(new Runnable()
		                    {
		                        @Override
		                        public void run()
		                        {  
		                        	// bestRect is the rect captured when setup ran, so the overlay
		                        	// matches the box from that pass.
		                        	Bitmap finalOverlayImage = Bitmap.createScaledBitmap(overlayImage, bestRect.width(), bestRect.height(), true);
		                        	
		                        	overlayImageView.setImageBitmap(finalOverlayImage);
		                        	overlayImageView.setX(bestRect.left);
		                        	overlayImageView.setY(bestRect.top);
		                        	overlayImageView.getLayoutParams().width = bestRect.width();
		                        	overlayImageView.getLayoutParams().height = bestRect.height();
		                        	overlayImageView.requestLayout();
		                        	
		                        	rootView.invalidate();
		                        }
		                    });
		            	}
		            	catch(Exception e)
		            	{
		            		
		            	}
		            }
		        }
			});
			
			hitGetImageResource.start();
        }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{ 
		// Setup runs immediately with current sizes; hasInit is cleared so the next layout pass
		// sets the view up again.
		hasInit = false;
		
		srcImageView.setImageBitmap(srcImage);
		srcImageView.srcImageWidth = srcImage.getWidth();
		srcImageView.srcImageHeight = srcImage.getHeight();
		
		configImageView();
		
		super.onConfigurationChanged(newConfig);
	}
	
	public void setImageCropListener(IImagecropListener listener)
	{
		this.listener = listener;
	}
	
	public String getCreateDate() {
		return createDate;
	}
	/**
	 * onCreateView overwrites createDate, format and quality from the arguments, so values set
	 * earlier do not survive it.
	 */
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getQuality() {
		return quality;
	}
	public void setQuality(String quality) {
		this.quality = quality;
	} 
	
	/**
	 * Takes the view-to-drawable size ratio per axis, inverts any ratio above 1, and uses the
	 * smaller one. It then swaps the axes if their orientation disagrees with the bitmap's, and
	 * returns the zoom needed to cover the box. Example: a 1080x1920 view with a 750x500 drawable
	 * gives 1.44 (inverted to 0.69) and 3.84 (inverted to 0.26). With 0.26 the sides are about
	 * 281x500, swapped to 500x281 because the bitmap is landscape.
	 */
	private float calcuteBestScale()
	{
		boolean isRealImageLandscape = true;
		float realImgWidth = srcImageView.getWidth() * 1.f /srcImageView.getDrawable().getIntrinsicWidth();
		float realImgHight = srcImageView.getHeight() * 1.f /srcImageView.getDrawable().getIntrinsicHeight();
		
		
		boolean isSrcImageLand = srcImage.getWidth() >  srcImage.getHeight();
		
		if(realImgWidth > 1)
		{
			realImgWidth = 1/realImgWidth;
		}
		
		if(realImgHight > 1)
		{
			realImgHight = 1/realImgHight;
		}
		
		float calculateScale = Math.min(realImgWidth, realImgHight);
		
		realImgWidth = srcImageView.getWidth() * calculateScale;
		realImgHight = srcImageView.getHeight() * calculateScale;
		
		isRealImageLandscape = realImgWidth >  realImgHight;
		
		if(isSrcImageLand != isRealImageLandscape)
		{
			realImgWidth = srcImageView.getHeight() * calculateScale;
			realImgHight = srcImageView.getWidth() * calculateScale;
		}
		
		float zoomValueX = cropMaker.getHightLightRect().width() * 1.0f/realImgWidth;
		float zoomValueY = cropMaker.getHightLightRect().height() * 1.0f/realImgHight;
		
		return Math.max(zoomValueX, zoomValueY);
	}
	
	/**
	 * Each fit call resets the matrix and leaves the view in its own state, so the last fit call
	 * decides the final position.
	 */
	private void configImageView()
	{
		srcImageView.resetMatrix();
		setupImageCropMarker();
		
		Rect currentHightLightRect = cropMaker.getHightLightRect();
		float bestScale = calcuteBestScale();
		float currentScale = bestScale;
		
		srcImageView.setMinScale(bestScale);
		
		float realImgWidth = srcImageView.getWidth() * bestScale;
		float realImgHight = srcImageView.getHeight() * bestScale;
		
		// scale to fit width
		currentScale = fitImageViewWidthScale(realImgWidth, realImgHight, currentHightLightRect);
		
		// The larger of the two fit scales wins, so the image covers the box on both axes.
		if(currentScale > fitImageViewHeightScale(realImgWidth, realImgHight, currentHightLightRect))
		{
			// The width fit is repeated because the height fit in the comparison above left the
			// view in its own state.
			currentScale = fitImageViewWidthScale(realImgWidth, realImgHight, currentHightLightRect);
			srcImageView.setMinScale(currentScale);
		}
		else
		{
			currentScale = fitImageViewHeightScale(realImgWidth, realImgHight, currentHightLightRect);
			srcImageView.setMinScale(currentScale);
		}
	}
	
	private float fitImageViewWidthScale(float realImgWidth,
			float realImgHight, Rect currentHightLightRect) 
	{
		srcImageView.resetMatrix();
		
		// Example: a real width of 1200 and a box width of 1000 extend the rect by 100 on each
		// side, keeping it as tall as the box.
		int extendedWidth = (int)((realImgWidth  - currentHightLightRect.width())/2);
		
		int top = currentHightLightRect.top;
		int bottom = currentHightLightRect.bottom;
		int left = currentHightLightRect.left - extendedWidth;
		int right = currentHightLightRect.right + extendedWidth;
		
		Rect imageRect = new Rect(left, top, right, bottom);
		
		srcImageView.setImageRect(imageRect);
		srcImageView.setCropRect(currentHightLightRect);
		
		srcImageView.adjustToViewCenter(new RectF(imageRect));
		
		// Returns whatever scale the view reached after centring on the rect.
		float bestScale = srcImageView.getScale();
		
		return bestScale;
	}

	private float fitImageViewHeightScale(float realImgWidth,
			float realImgHight, Rect currentHightLightRect) 
	{
		srcImageView.resetMatrix();
		
		// Mirrors the width fit: the rect keeps the box width and is extended equally above and
		// below.
		int extendedHeight = (int)((realImgHight  - currentHightLightRect.height())/2);
		
		int left = currentHightLightRect.left;
		int right = currentHightLightRect.right;
		int top = currentHightLightRect.top - extendedHeight;
		int bottom = currentHightLightRect.bottom + extendedHeight;
		
		Rect imageRect = new Rect(left, top, right, bottom);
		
		srcImageView.setImageRect(imageRect);
		srcImageView.setCropRect(currentHightLightRect);
		
		srcImageView.adjustToViewCenter(new RectF(imageRect));
		
		float bestScale = srcImageView.getScale();
		
		return bestScale;
	}
}
