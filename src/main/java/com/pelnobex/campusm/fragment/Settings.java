/*
 * Builds the settings screen: it inflates one layout and then shows, hides, labels and wires its
 * rows according to the current profile group, the user's email, app defaults and startup data.
 * onCreateView runs the personal, profile and help setup methods once, and onResume runs them
 * again, so the rows match app state that may have changed while another activity was showing.
 * Clicks go to numbered navigate calls or performAction on the hosting FragmentHolder, to child
 * dialogs, or to separate activities. Logout is reached from the options menu through
 * startSignOut. It waits for downloads to finish, then clears a web origin's local storage before
 * calling app.doLogout.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.login.HomeViewProfileGroups;
import com.pelnobex.campusm.activity.login.LoginFromAnonUser;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.dialog.ShareDialog;
import com.pelnobex.campusm.dialog.TermsOfUseDialog;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.object.ProfileAddress;

import java.util.ArrayList;
import java.util.HashMap;

public class Settings extends Fragment {
	/**
	 * Root of the inflated layout. Every setup method finds its views through it, so it must be
	 * assigned before any of them run.
	 */
	public View v;
	private SharedPreferences sp;
	private cmApp app;
	private ActionBroker actionBroker;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       super.onCreateView(inflater, container, savedInstanceState);

       // Inflated with no parent, so the container's layout parameters are not applied to the root
       // here.
       v = inflater.inflate(R.layout.fragment_settings, null);

       sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
       app = (cmApp) getActivity().getApplication();
       actionBroker = new ActionBroker(getActivity());
       // Without this, onCreateOptionsMenu is never called and the logout item never appears.
       setHasOptionsMenu(true);
       setupPersonalSection();
       setupProfileSection();
       setupHelpSection();
       
       // Insight
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,
        DataHelper.getDatabaseString("Settings"));
       
       return v;
   }
	
	

	private void setupHelpSection() {
		// The tutorial row stays visible only when the data helper has HTML mappings for this
		// profile's tutorial root code.
		String pgCode = app.getPGTutorialRootCodeByProfileID(app.profileId);
		
		LinearLayout llHelpTutorial = (LinearLayout) v.findViewById(R.id.llHelpTutorial);
		
		TextView tvTutorial = (TextView) v.findViewById(R.id.tvTutorial);
		tvTutorial.setText(DataHelper.getDatabaseString("Show Introduction Again"));
		
		if(app.dh.getTutorialHTMLMappings(pgCode)!=null) {
			llHelpTutorial.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showTutorialPage();
				}});
		} else {
			llHelpTutorial.setVisibility(View.GONE);
		}
		
		
		Button btnAbout = (Button) v.findViewById(R.id.btnAbout);
		btnAbout.setText(DataHelper.getDatabaseString("About"));
		
		
		// About is shown only when startup data carries an aboutMenu code. Otherwise the button is
		// removed from the layout.
		if (app.startupData.containsKey("aboutMenu")){
			btnAbout.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0) {
				String useMenuCode = app.startupData.get("aboutMenu");
				
				ArrayList<Object> obj = app.dh.getPGItemsFromMenuCode(
						useMenuCode, app.profileId);
				
				 if(obj.size()>0) {
					 useMenuCode = (String) ((HashMap<String,Object>) obj.get(0)).get("itemNo");
				 }
				 
				 String aboutUrl = "campusm://pocketguide?pg_code=" +  useMenuCode;
				 
				 // The parsed action is passed to the host activity, which must be a
				 // FragmentHolder or the cast fails.
				 ActionBroker.ActionInstance doMenuCode =  (actionBroker.parseUrlAction(aboutUrl, false)); 
				 ((FragmentHolder) getActivity()).performAction(doMenuCode);
				}
				});
		} else {
			btnAbout.setVisibility(View.GONE);
		}
		
		Button btnTermsOfUse = (Button) v.findViewById(R.id.btnTermsOfUse);
		btnTermsOfUse.setText(DataHelper.getDatabaseString("View Terms of Use"));
		// The Terms of Use button is kept only when app defaults define termsOfUse.
		if(app.defaults.containsKey("termsOfUse")){
			btnTermsOfUse.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0) {
					// The child fragment manager ties the dialog's lifecycle to this fragment
					// rather than to the activity.
					FragmentManager fm = (getChildFragmentManager());

					TermsOfUseDialog toud = new TermsOfUseDialog();
					toud.setStyle(R.style.DialogTheme,
							R.style.DialogTheme);
					toud.show(fm, "_TERMSOFUSE");
				}});
		} else {
			btnTermsOfUse.setVisibility(View.GONE);
		}
		
		Button shareButton = (Button) v.findViewById(R.id.btnShare);
		shareButton.setText(DataHelper.getDatabaseString("Share with others"));
		shareButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				Bundle args = new Bundle();
				// ShareDialog receives skipToAction set to 1 as its only argument.
				args.putInt("skipToAction", 1);
				
				// Trigger share dialogue
				ShareDialog shareDialog = new ShareDialog();
				shareDialog.setStyle(R.style.DialogTheme,
						R.style.DialogTheme);
				shareDialog.setArguments(args);
				shareDialog.show(getChildFragmentManager(), "_SHAREDIALOG");

			}
		});
		
		Button feedbackButton = (Button) v.findViewById(R.id.btnFeedback);
		feedbackButton.setText(DataHelper.getDatabaseString("Feedback"));
		feedbackButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				((FragmentHolder) getActivity()).showFeedbackOptionDialog();

			}
		});
		
		// The placeholder stays when the package lookup throws. The exception is printed and the
		// version line is still filled in below.
		String version = "Meow";
		try {
			version = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		TextView tvAppVersion = (TextView) v.findViewById(R.id.tvAppVersion);
		// The label resource goes through the database translation lookup first, then the version
		// is appended after a single space.
		tvAppVersion.setText(DataHelper.getDatabaseString(getString(R.string.settings_help_version)) + " " + version);
	}

	@Override
	public void onResume(){
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle("Settings");
		getActivity().setTitle(R.string.page_settings);
		// The rows are rebuilt here, so details changed in other screens, such as profile, email
		// or address, show on return.
		setupPersonalSection();
		setupProfileSection();
		setupHelpSection();
	}

	private void setupProfileSection() {
		// When the option is off, the whole profile holder is hidden, so neither the profile name
		// nor the change row appears.
		if(shouldShowProfileOption()){
			TextView tvChangeProfile = (TextView) v
					.findViewById(R.id.tvChangeProfile);
			tvChangeProfile.setText(DataHelper.getDatabaseString("Change Profile"));
			LinearLayout llProfileHolder = (LinearLayout) v
					.findViewById(R.id.llProfileHolder);
			llProfileHolder.setVisibility(View.VISIBLE);
			
			LinearLayout llProfileProfile = (LinearLayout) v
					.findViewById(R.id.llProfileProfile);
			
			llProfileProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.removeGoHomeListener();
					// Stores the current activity in app.tbd under "Setting" before starting the
					// profile group picker.
					app.tbd.put("Setting", getActivity());
					Intent i = new Intent(getActivity(),
							HomeViewProfileGroups.class);
					getActivity().startActivity(i);
				}
			});

			
			TextView tvPersonalLabel = (TextView) v
					.findViewById(R.id.tvPersonalLabel);
			tvPersonalLabel.setText(DataHelper.getDatabaseString("Personal Details"));

			
			TextView tvProfileName = (TextView) v
					.findViewById(R.id.tvProfileName);
			tvProfileName.setText(getProfileName());
			
		} else {
			LinearLayout llProfileHolder = (LinearLayout) v
					.findViewById(R.id.llProfileHolder);
			llProfileHolder.setVisibility(View.GONE);
		}
		
	}

	private void setupPersonalSection() {
		// Which personal rows appear depends on the profile group's "type" and on whether
		// app.email is an anonymous address.
		HashMap<String,Object> profileGroup = app.getProfileGroupByProfileID(app.profileId);
		
		boolean isAnonEmail = DataHelper.isAnonEmail(app.email);
		
		//Is Distance Unit set or not
		String DisplayDistanceUnit = app.defaults.getProperty("userCanChangeDistanceUnit",  "N");

		// Update language labels.
		TextView personRegLabel = (TextView) v
				.findViewById(R.id.personRegLabel);
		personRegLabel.setText(DataHelper.getDatabaseString("Register"));

		TextView tvPersonalAlertLabel = (TextView) v
				.findViewById(R.id.tvPersonalAlertLabel);
		tvPersonalAlertLabel.setText(DataHelper.getDatabaseString("Alert Settings"));
		// The header is first reset to visible because this method reruns on resume, and the
		// branches below may hide it again.
		v.findViewById(R.id.personalHeader).setVisibility(View.VISIBLE);
		v.findViewById(R.id.personalHeaderSp).setVisibility(View.VISIBLE);
		
		if (profileGroup!=null){
			boolean isCouncil = ((String)profileGroup.get("type")).equalsIgnoreCase("COUNCIL");
			boolean isAddress = ((String)profileGroup.get("type")).equalsIgnoreCase("ADDRESS");

			// Because && binds tighter than ||, this reads as COUNCIL, or ADDRESS with an
			// anonymous email, or ANON with an anonymous email. An ADDRESS group with a real email
			// falls to the final else and shows details.
			if (isCouncil || (isAddress && isAnonEmail) || ((String)profileGroup.get("type")).equalsIgnoreCase("ANON") && isAnonEmail){
				// Hide view details. Hide view reg details.
				LinearLayout llPersonalDetails = (LinearLayout) v
						.findViewById(R.id.llPersonalDetails);
				llPersonalDetails.setVisibility(View.GONE);
				
				LinearLayout llPersonalReg = (LinearLayout) v
						.findViewById(R.id.llPersonalReg);
				llPersonalReg.setVisibility(View.GONE);
				
				//If distance setting enabled then do not hide personal header
				if(!DisplayDistanceUnit.contains("Y")) {

				v.findViewById(R.id.personalHeader).setVisibility(View.GONE);
				v.findViewById(R.id.personalHeaderSp).setVisibility(View.GONE);
				}
			} else if (((String)profileGroup.get("type")).equalsIgnoreCase("ANONREG") && isAnonEmail){
				LinearLayout llPersonalDetails = (LinearLayout) v
						.findViewById(R.id.llPersonalDetails);
				llPersonalDetails.setVisibility(View.GONE);
				
				LinearLayout llPersonalReg = (LinearLayout) v
						.findViewById(R.id.llPersonalReg);
				llPersonalReg.setVisibility(View.VISIBLE);
				
				llPersonalReg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						app.tbd.put("Settings", getActivity());

						String selectProfileID = app.profileId;
						Intent loginFromGuestUser = new Intent(getActivity(),
								LoginFromAnonUser.class);
						loginFromGuestUser.putExtra("selectProfileID", selectProfileID);
						loginFromGuestUser.putExtra("isForSwithchingGuestProfile", true);
						startActivity(loginFromGuestUser);
					}
				});
			} else {
				LinearLayout llPersonalReg = (LinearLayout) v
						.findViewById(R.id.llPersonalReg);
				llPersonalReg.setVisibility(View.GONE);
				
				// Show view details.
				LinearLayout llPersonalDetails = (LinearLayout) v
						.findViewById(R.id.llPersonalDetails);
				llPersonalDetails.setVisibility(View.VISIBLE);
				llPersonalDetails.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((FragmentHolder) getActivity()).navigate(
								11, null);
					}
				});	
			}
		} else {
			// No profile group: hide both options.
			LinearLayout llPersonalDetails = (LinearLayout) v
					.findViewById(R.id.llPersonalDetails);
			llPersonalDetails.setVisibility(View.GONE);
			
			LinearLayout llPersonalReg = (LinearLayout) v
					.findViewById(R.id.llPersonalReg);
			llPersonalReg.setVisibility(View.GONE);
			
			//If distance setting enabled then do not hide personal header
			if(!DisplayDistanceUnit.contains("Y")) {

			v.findViewById(R.id.personalHeader).setVisibility(View.GONE);
			v.findViewById(R.id.personalHeaderSp).setVisibility(View.GONE);
			}
		}

		Button btnChangeCouncilSettings = (Button) v
				.findViewById(R.id.btnChangeCouncilSettings);
		btnChangeCouncilSettings.setText(DataHelper.getDatabaseString("Push Notifications"));
		btnChangeCouncilSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((FragmentHolder) getActivity()).navigate(
						31, null);
			}
		});
		
		// The Push Notifications button is hidden when the app has no startup flow. Nothing in
		// this method sets it visible again.
		if (!app.hasStartupFlow())
		{
		btnChangeCouncilSettings.setVisibility(View.GONE);	
		}
		
		
		//Distance unit 
		if(DisplayDistanceUnit.contains("Y")) {
		LinearLayout llDistanceUnit = (LinearLayout) v.findViewById(R.id.llDistanceUnit);
		
		llDistanceUnit.setVisibility(View.VISIBLE);
		
		String DefaultDistanceUnit = app.defaults.getProperty("distanceUnit",  "Miles");
		
		// "distanceUnit" is a sentinel default meaning the user has no setting. In that case the
		// app's distanceUnit default is used. For example, with distanceSetting unset and
		// distanceUnit "Kilometers", the row shows Kilometers.
		String UserDistanceUnit = app.defaults.getProperty("distanceSetting",  "distanceUnit");
		
		if(UserDistanceUnit.contains("distanceUnit")) {
			UserDistanceUnit = app.defaults.getProperty("distanceUnit",  "Miles");
		}
		 
		// The label is replaced only for values containing Kilometers or Miles. Any other value
		// leaves the layout's text in place.
		if(UserDistanceUnit.contains("Kilometers") || UserDistanceUnit.contains("Miles")) {
			TextView distancetext = (TextView) v.findViewById(R.id.tvDistanceUnitMin);
			
			distancetext.setText(UserDistanceUnit);
		}
		
		llDistanceUnit.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View arg0) {
				((FragmentHolder) getActivity()).navigate(
						33, null);
				
			}
		});
		}
		
		TextView tvPersonalEmail = (TextView) v
				.findViewById(R.id.tvPersonalEmail);
		// The email text is set even when the details row holding it was hidden above.
		tvPersonalEmail.setText(app.email);

		// The address is refreshed on every setup run, including each resume.
		updateAddressDisplay();

		// Alert options
		if (shouldShowAlertsOption()) {
			LinearLayout llPersonalAlert = (LinearLayout) v
					.findViewById(R.id.llPersonalAlert);
			llPersonalAlert.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((FragmentHolder) getActivity()).navigate(
							10, null);
				}
			});
		} else
		{
			LinearLayout llPersonalAlert = (LinearLayout) v
					.findViewById(R.id.llPersonalAlert);
			llPersonalAlert.setVisibility(View.GONE);
		}

		Button btnAttendanceSettings = (Button) v
				.findViewById(R.id.btnAttendanceSettings);
		// The attendance button is always hidden. Its label is still translated.
		btnAttendanceSettings.setVisibility(View.GONE);
		btnAttendanceSettings.setText(DataHelper.getDatabaseString("Attendance"));
		
		LinearLayout llSoundSetting = (LinearLayout) v.findViewById(R.id.llSoundSetting);
		llSoundSetting.setOnClickListener(new View.OnClickListener (){

			@Override
			public void onClick(View v) {
				((FragmentHolder) getActivity()).navigate(45, null);
				
			}
			
		});
		// The row that navigates with code 45 is shown only when this profile has a menu item with
		// the attendance code.
		if(! app.dh.haveMenuItemWithCode(app.profileId,ActionBroker.MENU_OPTION_ATTENDANCE))
		{
			llSoundSetting.setVisibility(View.GONE);
			
		} else {
			llSoundSetting.setVisibility(View.VISIBLE);
		}
	}

	private void updateAddressDisplay() {
		// The fallback text is used when the profile has no stored address or its address is an
		// empty string.
		String address = "Not set";
		
		ProfileAddress profadd = app.dh.getProfileAddress(app.profileId);
		
		if(profadd!=null && !profadd.getAddress().isEmpty()) {
			address = profadd.getAddress();
		}
		Button btnChangeCouncilAddress = (Button) v
				.findViewById(R.id.btnChangeCouncilAddress);
		btnChangeCouncilAddress.setText(address);
	}

	private String getProfileName() {
		String name = "No Profile";

		// Each group's "profiles" value is normalised in place inside app.profileGroups to an
		// ArrayList. A lone map under "profile" or "HashMap" is wrapped in a list, and anything
		// else becomes an empty list. The lists are then searched for the current profileId.
		for (int i = 0; i < app.profileGroups.size(); i++) {
			HashMap<String, Object> pg = (HashMap<String, Object>) app.profileGroups
					.get(i);
			if (!(pg.get("profiles") instanceof ArrayList)) {
				ArrayList<Object> tmp = new ArrayList<Object>();
				if (pg.get("profiles") instanceof HashMap) {
					HashMap<String, Object> prof = (HashMap<String, Object>) pg
							.get("profiles");
					
					if (prof.containsKey("profile")){
						tmp.add((HashMap<String, Object>) ((HashMap<String, Object>) pg
								.get("profiles")).get("profile"));
					} else if (prof.containsKey("HashMap")){
						tmp.add((HashMap<String, Object>) ((HashMap<String, Object>) pg
								.get("profiles")).get("HashMap"));
					}						
					
				}
				pg.put("profiles", tmp);
			}

			ArrayList<Object> profiles = (ArrayList<Object>) pg.get("profiles");

			for (int j = 0; j < profiles.size(); j++) {
				HashMap<String, String> profile = (HashMap<String, String>) profiles
						.get(j);
				// The first profile whose profileId matches the current one supplies the
				// description. If none match in any group, "No Profile" is returned.
				if (profile.get("profileId").equals(app.profileId)) {
					return profile.get("description");
				}
			}
		}
		return name;
	}

	private void startSignOut(){
		// Logout is refused while either the pocket guide download or the location download is
		// running, and an explanation dialog is shown instead.
		if (!cmApp.pgDownloading.isDownloading() && !cmApp.locDownloading.isDownloading()){
			new AlertDialog.Builder(getActivity())
	        .setTitle(DataHelper.getDatabaseString("Are you sure?"))
	        .setMessage(DataHelper.getDatabaseString("Are you sure you want to logout of the application?"))
	        .setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.yes)), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            	// Perform logout after clearing the webview's local storage.
					WebView wv = (WebView) v.findViewById(R.id.logoutwebview);
					wv.setVisibility(View.VISIBLE);
					wv.getSettings().setJavaScriptEnabled(true);
					wv.getSettings().setDomStorageEnabled(true);
					
					wv.setWebViewClient(new WebViewClient () { 
						@Override
						public void onPageFinished(WebView view, String url) {
							// Clearing runs only after the empty page has finished loading against
							// that base URL. Logout follows immediately after it.
							view.loadUrl("javascript:localStorage.clear();");
							app.doLogout(getActivity());
						}
					});
					// Loading a minimal HTML document with the web host as base URL gives the page
					// that origin's local storage.
					wv.loadDataWithBaseURL(app.startupData.get("webHost"), "<html></html>", "text/html", "utf-8", null);	            	
	            }
	       }).setNegativeButton(DataHelper.getDatabaseString(getString(android.R.string.no)), null)
	       .show(); 	
		} else {
			new AlertDialog.Builder(getActivity())
	        .setTitle(DataHelper.getDatabaseString("Logout"))
	        .setMessage(DataHelper.getDatabaseString("You cannot logout at this time as the app is still loading data. Please wait a short period and try again."))
	        .setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.ok)), null)
	       .show(); 	
		}	
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.settings_basic, menu);
		// Logout
		MenuItem logoutItem = (MenuItem) menu.findItem(R.id.action_logout);
		logoutItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				startSignOut();
				return false;
			}		
		});
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the logout item is handled here. False is returned for every other item so it is
		// left to other handlers.
		if (item.getItemId()==R.id.action_logout){
			startSignOut();
			return true;
		}
		return false;
	}	

	private void showTutorialPage(){
		Intent tutorialPage;
		
		// Go to tutorial activity
		tutorialPage = new Intent(getActivity(),TutorialPage.class);
		
		// Remove our go home handler
		app.removeGoHomeListener();
		
		// Start activity
        tutorialPage.putExtra("fromSettings", true);
        
		getActivity().startActivity(tutorialPage);
	}
	
	/** Determines whether to show the profile select option or the profile is set **/
	private boolean shouldShowProfileOption(){
		// With more than one group the option always shows. With one or none, it shows only if
		// some group holds a list of more than one profile. For example, one group with two
		// profiles gives true, and one group with one profile gives false.
		ArrayList<Object> groups = app.profileGroups;
		if(groups.size()>1){
			return true;
		}
		return recursiveHasProfiles(groups);
	}
	
	private boolean recursiveHasProfiles(Object obj)
	{
	    // Lists are searched depth-first and the search stops at the first true. Maps are judged
	    // by their profiles list, and any other type counts as false.
	    if(obj instanceof ArrayList<?>) {
	    	ArrayList<Object> groups = (ArrayList<Object>) obj;
	        for (int i = 0 ; i < groups.size() ; i++ ){ 
	            boolean foundProfiles = recursiveHasProfiles(groups.get(i));
	            if(foundProfiles){
	                return true;// if found profiles anywhere deep down the tree then give up and return true.
	            }
	        }
	    } else if(obj instanceof HashMap<?,?>) {
	    	// a group: it has profiles to change between when it holds more than one
	    	Object profiles = ((HashMap<?,?>) obj).get("profiles");
	    	// A "profiles" value that is still a single map, not yet wrapped by getProfileName,
	    	// counts as having no profiles to switch between.
	    	return profiles instanceof ArrayList<?> && ((ArrayList<?>) profiles).size() > 1;
	    }
	    
	    return false;
	}
	
	private boolean shouldShowAlertsOption(){
		if (app.startupData.containsKey("receiveAlerts")){
			String recAlerts = app.startupData.get("receiveAlerts");
			// Only the exact, case-sensitive value "Y" enables alerts. A missing key or a null
			// value hides the alert row.
			if (recAlerts!=null && recAlerts.equals("Y")){
				return true;
			}
		}
		return false;
	}
	
}
