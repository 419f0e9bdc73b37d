/*
 * Fetches the current profile's maps and shows only the first one. Its "img" goes into the
 * pinch-zoom view through ImageLoader and its "desc" becomes the activity title.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnobex.campusm.GUIElement.PinchZoomImageView;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The profile's first campus map as an image that can be dragged and pinch-zoomed (MapHolder).
 */
public class TouchMap extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_touch_map, container, false);
		PinchZoomImageView mapImage = (PinchZoomImageView) v.findViewById(R.id.touchImageView);

		cmApp app = (cmApp) getActivity().getApplication();
		ArrayList<Object> maps = app.dh.getMaps(app.profileId);
		// With no maps the image stays blank and the activity title is left unchanged.
		if (maps.size() > 0) {
			HashMap<String, Object> map = (HashMap<String, Object>) maps.get(0);
			getActivity().setTitle((String) map.get("desc"));
			new ImageLoader(getActivity(), 1024).DisplayImage((String) map.get("img"), getActivity(), mapImage);
		}
		return v;
	}
}
