package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.recent.RecentMenuItem;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Collections;

/*
 * Handles creation of all views and events on the Recents screen
 */
public class Recents extends Fragment {

	private View v; // Main view for inflating other views and finding views in main view
	private cmApp app; // cmApp object for things like getRecentManager
	private RecentManager recentManager; // For adding and getting recent profiles and menuitems
	private boolean autoUpdateGridItems=true;

    private Handler handler;

    private GridView gvItems; // GridView to display recent menuitems
	private ImageButton ibDiscard; // Button for discarding a profile/recent profile
	private Spinner spnProfile; // Profile spinner on top


	private ImageLoader imageLoader;

	/*
	 * Lists for displaying data
	 */
	private ArrayList<RecentProfile> spinnerItems = new ArrayList<RecentProfile>(); // List of recentprofiles
	private ArrayList<RecentMenuItem> gridItems = new ArrayList<RecentMenuItem>(); // List of recentmenuitems

	private LayoutInflater li; // For inflating views when setting up list adapters
	private ProfileSpinnerAdapter sAdapter; // Adapter for profile spinner
	private GridViewAdapter gAdapter; // Adapter for recentmenuitem grid

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Dbg, recentManager and app must be set before setupTopBar and updateGridItems, which
		// both use them.
		v = inflater.inflate(R.layout.fragment_recents, null); // Initialize main view

		Dbg.d("RECENTS", "Starting recents...");

        handler = new Handler();
		recentManager = ((cmApp) getActivity().getApplication()).getRecentManager();
		app = (cmApp) getActivity().getApplication(); // Set instance of cmApp

		/*
		 * Loads the images shown in the grid
		 */
		imageLoader = new ImageLoader(getActivity(), 100);

		/*
		 * Sets up the top bar view (profile spinner and discard button) and the grid for recent menuitems
		 */
		try { setupTopBar(); } catch (Exception e) { e.printStackTrace(); }
		// The grid is set up even if setupTopBar threw. updateGridItems then catches the failure
		// from the missing spinner adapter.
		setupGridView();

		updateGridItems(); // Fill the grid once on creation

		// li is only assigned here, after the first fill. The adapters use it in getView, which
		// runs later, during layout.
		li = getLayoutInflater(savedInstanceState); // For list adapters when inflating view

		return v;
	}

	/*
	 * Sets up gridview for showing recent menuitems cardview
	 */
	private void setupGridView(){
		gvItems = (GridView)v.findViewById(R.id.gvItems); // Find view

		gAdapter = new GridViewAdapter(); // Create new adapter for the view

		gvItems.setAdapter(gAdapter); // Set view adapter

		/*
		 * Listens for clicks from the gridview
		 * Handles running actions on the menuitem clicked
		 */
		gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,long id) {
				FragmentHolder fh = (FragmentHolder) getActivity(); // Get fragmentholder to close sidebar
				// Position maps straight onto gridItems, where index 0 is always the synthetic
				// "_HOME" item added in updateGridItems.
				RecentMenuItem item = gridItems.get(position); // Get selected item for later lookup
				RecentProfile profile = spinnerItems.get(spnProfile.getSelectedItemPosition()); // Get the selected profile from spinner

				/*
				 * Checks profile selected - if its the current one just redirect to menuItem (No need to refresh the entire app and do prelogin etc)
				 * If it's a different profile then do startup actions and reload everything
				 */
				if(profile.getProfileID().equals(app.profileId)){ // Check if it's the same profile already running
					// "_HOME" is not a real menu code, so it is handled before any ActionBroker
					// lookup.
					if(item.getMCode().equals("_HOME")){
						fh.forceHomeScreenOnTop();
					}else{
						ActionBroker ab = new ActionBroker(getActivity());
						int menuCode = ab.findMenuIndexFromMCode(item.getMCode());

						// The back stack is cleared before the action runs, so the chosen item
						// becomes the new root.
						fh.voidBackStack();

						fh.performAction(ab.doMenuItem(menuCode, -1));
					}

				}else{ // If its a different profile
					Dbg.e("RECENTS", "item menucode: "+item.getMCode());
					// Switching profile may restart the activity, and the grid update below still
					// runs on this fragment.
					doStartupActions(profile.getProfileID(), true, item); // Do profile change/startup
				}

				updateGridItems(); // Refresh grid items after selecting so dates update...etc

				fh.closeSlidingMenu(); // Close sidebar after selecting menuItem
			}
		});

		manageEmptyNotice(); // Hides or shows empty text if grid is empty
	}

	/*
	 * Takes in an arraylist of recentprofiles and moves the one matching profileId to the top of the list
	 */
	private ArrayList<RecentProfile> putProfileOnTop(ArrayList<RecentProfile> items, String profileId){
		RecentProfile topItem = null; // Setup temp var

		/*
		 * Loop through items and remove the one matching profileId
		 * Save it to temp var
		 */
		for(int i = 0; i < items.size() ; i++){
			if(items.get(i).getProfileID().equals(profileId)){
				topItem = items.get(i);
				items.remove(i);
			}
		}

		/*
		 * If we found a matching profile id, add it to the top of the list
		 */
		if(topItem != null){
			items.add(0, topItem);
		}

		return items;
	}

	/*
	 * Sets up the top profile spinner (profile dropdown) and it's discard button
	 */
	private void setupTopBar(){
		ibDiscard = (ImageButton) v.findViewById(R.id.ibDiscard); // Gets button from layout
		spnProfile = (Spinner) v.findViewById(R.id.spnProfile); // Get spinner from layout

		getSpinnerItems(); // Get recent profiles from the recent manager

		sAdapter = new ProfileSpinnerAdapter(spinnerItems); // Create adapter for showing spinnerItems (recentprofiles)

		spnProfile.setAdapter(sAdapter); // Set spinner adapter

		/*
		 * Listens for clicks on spinner
		 * Hides the discard button and refreshes the grid for the selected profile
		 */
		spnProfile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Every selection hides the discard button. Nothing here makes it visible again.
				int buttonState = View.GONE; // Default state for button (hidden)

				ibDiscard.setVisibility(buttonState); // Set button state

				updateGridItems(); // Update the grid each time a different ITEM is selected in the spinner
				// Cleared after the first selection, so refreshItems can tell whether a selection
				// event has already refilled the grid.
				autoUpdateGridItems = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
	}

	/*
	 * Gets recentprofiles from the recent manager and sorts them so the current profile is on the top (position 0)
	 */
	private void getSpinnerItems(){
		// Put the current profile on top of the spinnerItems list
		spinnerItems = putProfileOnTop(recentManager.getAllRecentProfiles(), app.profileId);
	}

	/*
	 * Updates the list of menuitems for the currently selected profile
	 */
	private void updateGridItems(){
		try{
			/*
			 * Get selected profile from the spinner
			 */
			RecentProfile curItem = (RecentProfile) sAdapter.getItem(spnProfile.getSelectedItemPosition());

			if(curItem != null){
				// Viewing a profile refreshes its recent date, which can change its place among
				// recent profiles.
				recentManager.replaceRecentProfileDate(curItem.getProfileID());

				gridItems = recentManager.getRecentMenuItemByProfileID(curItem.getProfileID()); // Gets items for the selected profileid
				// Reversed so the newest item comes first, assuming the manager returns oldest
				// first. Home is then put in front of it.
				Collections.reverse(gridItems);

				RecentMenuItem homeItem = new RecentMenuItem();
				homeItem.setDesc("Home");
				homeItem.setMCode("_HOME");
				gridItems.add(0, homeItem);

				/*
				 * Tells the grid adapter that things have (likely) changed and it should update everything
				 */
				gAdapter.notifyDataSetInvalidated();
			}

			manageEmptyNotice(); // Manages visiblity of the empty notice
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/*
	 * Shows the empty notice view if the griditems list is empty
	 */
	private void manageEmptyNotice(){
		// When a profile was found the list always holds at least the Home item, so the notice
		// shows only when no profile was resolved.
		if(gridItems.size() <= 0){// If the list is empty, make sure the emptyNotice is shown
			((com.pelnobex.campusm.control.TextView)v.findViewById(R.id.tvEmpty)).setVisibility(View.VISIBLE); // Shows empty notice
		}else{ // If the list isnt empty
			((com.pelnobex.campusm.control.TextView)v.findViewById(R.id.tvEmpty)).setVisibility(View.GONE); // Hides empty notice
		}
	}

	/*
	 * Reloads all the items in the spinner adapter
	 * Doesnt update grid items
	 */
	private void updateSpinnerItems(){
		getSpinnerItems(); // Get recentprofiles from the recent manager

		sAdapter.setData(spinnerItems); // Re-set data in adapter
		sAdapter.notifyDataSetChanged(); // Tells the adapter it should recreate listed views

		Dbg.e("RECENTS", "SpinnerItems size: "+spinnerItems.size());
	}

	/*
	 * Calls the update methods to reload the list contents
	 */
	public void refreshItems(){
		// The flag is set true just before the test, so the grid is always refreshed here.
		autoUpdateGridItems = true;
		updateSpinnerItems();
		if(autoUpdateGridItems) updateGridItems(); // Update the cardview grid
	}

	/*
	 * Does startup actions/sets up whatever else is necessary when switching profiles
	 */
	private void doStartupActions(String selectedProfileId, boolean sendRoles,final RecentMenuItem item){
		final Boolean doRoles = sendRoles;

		/*
		 * Sets the cmApp profile variables and records the profile as recent
		 */
		previousProfileId = app.profileId;
		app.profileId = selectedProfileId;
		RecentProfile recentProfile = new RecentProfile();
		recentProfile.setProfileID(app.profileId);
		recentProfile.setDate(System.currentTimeMillis());
		recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
		app.getRecentManager().insertRecentProfile(recentProfile);
		app.startupData = app.dh.getStartupData(app.profileId);
		app.switchLanguagePack();
		// Cached feeds belong to the old profile, so they are dropped and their timestamp is reset
		// to 0.
		app.availableFeeds = null;
		app.availableFeedsLUD = 0;

		/*
		 * Add insight hit for session and shows progress dialog while loading things
		 */
		app.addHitToInsight(cmApp.INSIGHT_HIT_SESSION, cmApp.INSIGHT_HIT_SESSION);
		m_ProgressDialog = ProgressDialog.show(getActivity(), DataHelper.getDatabaseString("Please wait..."),DataHelper.getDatabaseString("Loading ..."), true);

		/*
		 * Do refresh state
		 */
		if((app.profileDoneStartup!=null) && (app.profileDoneStartup.containsKey(app.profileId))){
			app.refreshState();
			app.saveState();
		}

		/*
		 * Checks if you've already done startup for this profile
		 * If you have, just restart the activity and reload everything with new profiles etc
		 * If not, it runs a setup/startup thread and restartsthe activity once it's done
		 */
		if((app.profileDoneStartup!=null) && (app.profileDoneStartup.containsKey(app.profileId))){
			//If we've already done a startup on this profile, just restart the activity
			dismissProgressDialog();
			
			restartFragmentHolder(item);
		}else{
			/*
			 * Create thread for running setup stuff in the background
			 */
			final RecentMenuItem itemClone = item;
			Runnable setupunnable = new Runnable() {
				@Override
				public void run() {

					/*
					 * Do all the setup/startup stuff
					 */
					doSetupAndStartup(app.firstName,app.surname,app.email,app.password,doRoles,itemClone);

				}
			};

			/*
			 * Starts the setup/startup thread we just created
			 */
			Thread setupthread = new Thread(null,setupunnable,"setupStartupBackground");
			setupthread.start();
		}
	}
	
	private void doSetupAndStartup(String fnFirstName, String fnLastname, String fnEmail, String fnPassword, boolean fnBool, RecentMenuItem item){
		// The || short-circuits, so doSetup is only tried when online. Offline or failed setup
		// both fall back to local startup data.
		if((!NetworkHelper.isNetworkConnected(getActivity())) || (!app.doSetup(getActivity(), fnFirstName,fnLastname,fnEmail,fnPassword,Boolean.valueOf(fnBool)) )){
		    
			//get startup data from local database
			app.profileId = previousProfileId;
			app.startupData = app.dh.getStartupData(app.profileId);
			app.switchLanguagePack();

			//if we're not connected to the network, warn the user
			if(!NetworkHelper.isNetworkConnected(getActivity())){
				// A dialog must be shown on the UI thread, so it is posted through the handler
				// made in onCreateView.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Warn user
						new AlertDialog.Builder(getActivity())
						.setTitle(DataHelper.getDatabaseString("Not connected"))
						.setMessage(DataHelper.getDatabaseString("You must be connected to the internet to switch to a profile you haven't used before"))
						.setPositiveButton(DataHelper.getDatabaseString("OK"), null)
						.show();
					}
				});

			}
		}else{ //successfully done setup

			//get startup data from remote service
			if(app.doStartup(getActivity(), true,true)){
				final RecentMenuItem itemClone = item;
				handler.post(new Runnable() {
					@Override
					public void run() {
						restartFragmentHolder(itemClone);
					}
				});

			}else{
				app.profileId = previousProfileId;
				app.startupData = app.dh.getStartupData(app.profileId);
				app.switchLanguagePack();
			}

		}

		//dismiss progress dialog (always)
		dismissProgressDialog();
		
	}
	
	private void restartFragmentHolder(RecentMenuItem item){
		dismissProgressDialog();
		
		cmApp aApp = (cmApp)getActivity().getApplication();
		aApp.updateUserAppRoles();
		
		Intent restartFragmentHolder = new Intent(getActivity(), FragmentHolder.class);
	
		// FragmentHolder gets the chosen menu code as "launchCode", so the restarted activity can
		// open that item, or "_HOME".
		restartFragmentHolder.putExtra("launchCode", item.getMCode());
		getActivity().startActivity(restartFragmentHolder);
		getActivity().finish();
	}
	
	/*
	 * Dismisses progress dialog if it's showing
	 */
	private void dismissProgressDialog(){
		if(m_ProgressDialog != null && m_ProgressDialog.isShowing()) m_ProgressDialog.dismiss();
	}
	
	ProgressDialog m_ProgressDialog;
	private String previousProfileId; // Profile running before a switch, restored if the switch does not complete
	
	private class ProfileSpinnerHolder {
		public TextView title;
	}

	private class ProfileSpinnerAdapter extends BaseAdapter {

		ArrayList<RecentProfile> items = new ArrayList<RecentProfile>();

		public void setData(ArrayList<RecentProfile> items){
			this.items = items;
		}

		public ProfileSpinnerAdapter(ArrayList<RecentProfile> items){
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Used by updateGridItems with the spinner's selected position. If nothing is
			// selected, that position is -1 and get throws, which the caller catches.
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            RecentProfile item = items.get(position);
            ProfileSpinnerHolder holder = null;

            if (convertView == null) {
                holder = new ProfileSpinnerHolder();
                convertView = li.inflate(R.layout.spinneritem_simple_white, null);
                holder.title = (TextView) convertView.findViewById(R.id.tvTitle);

                convertView.setTag(holder);
            } else {
                holder = (ProfileSpinnerHolder) convertView.getTag();
            }

            holder.title.setText(item.getDesc());

            return convertView;
        }

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
            RecentProfile item = items.get(position);
            ProfileSpinnerHolder holder = null;

            if (convertView == null) {
                holder = new ProfileSpinnerHolder();
                convertView = li.inflate(R.layout.spinneritem_simple, null);
                holder.title = (TextView) convertView.findViewById(R.id.tvTitle);

                convertView.setTag(holder);
            } else {
                holder = (ProfileSpinnerHolder) convertView.getTag();
            }

            holder.title.setText(item.getDesc());

            return convertView;
        }

	}

	private class GridItemHolder {
		public TextView title;
		public ImageView image;
	}

	private class GridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return gridItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null on a bad position instead of throwing.
			Object o = null;
			try{
				o = gridItems.get(position);
			}catch(Exception e){
				e.printStackTrace();
			}

			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            RecentMenuItem item = gridItems.get(position);
            GridItemHolder holder = null;

            /*
             * If the given view isnt initialized, initialize it
             * If it is, reuse the holder stored in its tag
             * Defines all the class variables for the holder object
             */
            if (convertView == null) {
                holder = new GridItemHolder(); // Empty holder
                convertView = li.inflate(R.layout.griditem_sidebar, null); // Inflate view from layout
                holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
                holder.title = (TextView) convertView.findViewById(R.id.tvTitle);

                convertView.setTag(holder); // Put everything defined above into a holder object
            } else {
                holder = (GridItemHolder) convertView.getTag(); // If it exists already, build the holder from convertview
            }

            /*
             * Sets the text of the title
             */
            holder.title.setText(item.getDesc());

            if(item.getMCode().equals("_HOME")){
            	holder.image.setImageDrawable(getResources().getDrawable(R.drawable.ic_home_default));
            }else{
            	// Items with no grid image show no picture.
            	if(item.getGridImage() != null){
	            	Bitmap bit = imageLoader.LoadImage(item.getGridImage(), 100);
	                holder.image.setImageBitmap(bit);
            	}
            }

			// Return the view
			return convertView;
        }
	}
}
