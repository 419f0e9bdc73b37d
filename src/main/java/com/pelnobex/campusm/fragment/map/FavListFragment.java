/*
 * Lists the user's favourite positions from app.positionsFavourites and opens them on a map. The
 * adapter and the row click handler are rebuilt in every onResume, so changes to the favourites
 * list show when the fragment comes back. A row click posts a navigation carrying that favourite's
 * position and map code. The show-on-map button collects the distinct map codes of all favourites
 * and navigates directly when there is exactly one; otherwise it asks the user to pick a map in a
 * single-choice dialog. Both paths pass every favourite position code on the chosen map and pick
 * the route from that map's "hidecampusmap" value.
 */
package com.pelnobex.campusm.fragment.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class FavListFragment extends Fragment implements View.OnClickListener
{

	/**
	 * Refers to app.positionsFavourites; the adapter and all handlers read rows from it by index.
	 */
	private ArrayList<Object> favList;
	/**
	 * Map rows shown in the picker dialog, in the same order as its option labels, so tmpSelected
	 * indexes into it.
	 */
	private ArrayList<Object> selectMaps = new ArrayList<Object>();

	private cmApp app;
	/**
	 * Index picked in the dialog; -1 means no choice, and DONE then does nothing.
	 */
	private int tmpSelected;
	Handler handler;

	private ListView list = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_fav_list, null);

		Button button = (Button) view.findViewById(R.id.showOnMap);
		button.setOnClickListener(this);
		// The button's layout text is used as the lookup key for its displayed database string.
		button.setText(DataHelper.getDatabaseString(button.getText().toString()));

		list = null;
		list = (ListView) view.findViewById(R.id.lvList);

		app = (cmApp) getActivity().getApplication();

        handler = new Handler();

		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reassigned on each resume so the list reflects the current favourites.
		this.favList = app.positionsFavourites;
		list.setAdapter(new FavListAdapter(getActivity(), -1, favList));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
                        {

                            // The position is copied into a final local so the posted Runnable can
                            // read it.
                            final int posClone = position;

                            // Navigation runs as a later message on the handler's thread instead
                            // of inside the click callback, and any exception from navigate is
                            // printed rather than thrown.
                            FavListFragment.this.handler.post(new Runnable() {

                                @Override
                                public void run()
                                {
                                    Bundle args = new Bundle();
                                    HashMap<String, Object> pos = (HashMap<String, Object>) favList.get(posClone);
                                    args.putString("posCode", (String) pos.get("posCode"));
                                    args.putString("mapCode", (String) pos.get("mapCode"));

                                    try {
                                        ((FragmentHolder) getActivity()).navigate(22, args);
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
		);

	}

	@Override
	public String toString() {
		return DataHelper.getDatabaseString("Favourites");
	}


	private class FavListAdapter extends ArrayAdapter<Object>{

        private LayoutInflater inflater;

		public FavListAdapter(Context context, int textViewResourceId, List<Object> objects) {
			super(context, textViewResourceId, objects);

            inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, with no reuse of convertView. The text is the
			// "desc" value of the matching favourite.
			View view = inflater.inflate(R.layout.listitem_mapitem, null);
			
			TextView text = (TextView) view.findViewById(R.id.detail);
			text.setText((String)((HashMap<String,Object>)FavListFragment.this.favList.get(position)).get("desc"));
			return view;
		}

	}


	@Override
	public void onClick(View v)
	{
		// Collects distinct map codes. For favourites on maps A, A and B the set is {A, B}, size
		// 2, which leads to the dialog.
		HashSet<String> tmpSet = new HashSet<String>();
		for (Object tmp : favList)
		{
			HashMap<String,Object> pos = (HashMap<String,Object>)tmp;
			tmpSet.add((String)pos.get("mapCode"));
		}
		if (tmpSet.size() == 1){
			Bundle args = new Bundle();

			String[] mapSetArray=new String[tmpSet.size()];
			// With exactly one code in the set, element 0 is that code.
			String selectMapCode = (String)tmpSet.toArray(mapSetArray)[0];
			args.putString("mapCode", selectMapCode);
			ArrayList<String> positionCodeList = new ArrayList<String>();
			// Gathers the posCode of every favourite on the selected map.
			for (int index = 0; index < favList.size(); index++)
			{
				HashMap<String,Object> pos = (HashMap<String,Object>)favList.get(index);
				if (pos.get("mapCode").equals(selectMapCode))
				{
					positionCodeList.add((String)pos.get("posCode"));
				}
			}

			args.putStringArrayList("positionList", positionCodeList);

			// An empty default means a map with no rows is treated as not hidden, so a value
			// containing "1" goes to 37 and anything else goes to 23.
			String mapviewable = "";
			ArrayList<Object> list = this.app.dh.getMaps(this.app.profileId, selectMapCode);

			if (list.size() > 0)
			{
				HashMap<String, String> map = (HashMap<String, String>) list.get(0);
				mapviewable = map.get("hidecampusmap");

			}

			Boolean hidecampusmap = mapviewable.contains("1");

			if (hidecampusmap)
			{
				((FragmentHolder) getActivity()).navigate(37, args);
			}
			else if (!hidecampusmap)
			{
				((FragmentHolder) getActivity()).navigate(23, args);
			}

		}else{
			// A fresh list is built for each button press, so the dialog never shows maps from an
			// earlier press.
			this.selectMaps = new ArrayList<Object>();

			// All of the profile's maps are kept if their code appears among the favourites, so
			// the dialog follows getMaps order.
			ArrayList<Object> maps = this.app.dh.getMaps(this.app.profileId);
			for (Object tmp : maps){
				HashMap<String, String> tmpMap = (HashMap<String, String>) tmp;
				if (tmpSet.contains(tmpMap.get("code"))){
					this.selectMaps.add(tmpMap);
				}
			}

			String[] optionList = new String[this.selectMaps.size()];
			for (int index = 0; index < this.selectMaps.size(); index++)
			{
				optionList[index] = (String)((HashMap<String,String>)this.selectMaps.get(index)).get("desc");
			}

			// Reset so that no earlier choice is pre-checked; -1 leaves every item unchecked.
			this.tmpSelected = -1;

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(DataHelper.getDatabaseString("Select Map below:"));
			builder.setSingleChoiceItems(optionList, tmpSelected, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A tap only records the choice; navigation waits for DONE.
					tmpSelected = which;
				}
			});
			builder.setInverseBackgroundForced(true);
			builder.setPositiveButton(DataHelper.getDatabaseString("DONE"), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					if(tmpSelected != -1){
						Bundle args = new Bundle();
						// The chosen map's code is taken from the same selectMaps row that
						// produced the label.
						String selectMapCode = (String)((HashMap<String,Object>)selectMaps.get(tmpSelected)).get("code");
						args.putString("mapCode", selectMapCode);
						ArrayList<String> positionCodeList = new ArrayList<String>();
						for (int index = 0; index < favList.size(); index++)
						{
							HashMap<String,Object> pos = (HashMap<String,Object>)favList.get(index);
							if (pos.get("mapCode").equals(selectMapCode))
							{
								positionCodeList.add((String)pos.get("posCode"));
							}
						}

						args.putStringArrayList("positionList", positionCodeList);

						String mapviewable = "";
						ArrayList<Object> list = app.dh.getMaps(app.profileId, selectMapCode);

						if (list.size() > 0)
						{
							HashMap<String, String> map = (HashMap<String, String>) list.get(0);
							mapviewable = map.get("hidecampusmap");

						}

						Boolean hidecampusmap = mapviewable.contains("1");

						if (hidecampusmap)
						{
							((FragmentHolder) getActivity()).navigate(37, args);
						}
						else if (!hidecampusmap)
						{
							((FragmentHolder) getActivity()).navigate(23, args);
						}
					}
				}
			});
			// Cancel has no handler body; the dialog just closes.
			builder.setNegativeButton(DataHelper.getDatabaseString("Cancel"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}
	}


}
