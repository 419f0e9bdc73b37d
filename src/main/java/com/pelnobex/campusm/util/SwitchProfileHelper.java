/*
 * Switches the app's active profile to a requested profile ID and sends the user to whatever
 * screen that switch needs. switchProfile can ask for confirmation first, then finds the owning
 * group with getProfileGroup. When the profile already finished startup it restarts at once
 * through switchProfileIfExistProfile; otherwise it hands the group to
 * sortProfileFromProfileGroup, which branches on the group's "type" to address handling, LDAP or
 * SSO credential screens, guest login or a profile chooser. doStartupActions and
 * switchProfile(map, group) overwrite app.profileId and keep the old ID in prevprofile, then
 * either go straight home or run doSetupAndStartup on a background thread. That thread posts the
 * Runnable fields back to the UI thread, where they hand m_ProgressDialog between them; if setup
 * fails, the thread restores prevprofile.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.login.HomeViewProfileAvailableProfile;
import com.pelnobex.campusm.activity.login.HomeViewSSOSetupUniversityCredentials;
import com.pelnobex.campusm.activity.login.HomeViewSetupUniversityCredentials;
import com.pelnobex.campusm.activity.login.LoginFromAnonUser;
import com.pelnobex.campusm.activity.profile.GetLocalInformation;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.recent.RecentProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Each Runnable field captures this instance, so it acts on this helper's passedActivity and
 * m_ProgressDialog.
 */
public class SwitchProfileHelper {
	
	
	/**
	 * Group kinds, compared case-insensitively with a group's "type" string; the literal "COUNCIL"
	 * is also treated as a guest kind alongside ANON and ANONREG.
	 */
	private static final String ANNON_REG_TYPE = "ANONREG";
	private static final String ANNON_TYPE = "ANON";
	private static final String ADDRESS_GROUP_TYPE = "ADDRESS";
	private static final String AUTH_GROUP_TYPE = "AUTHGROUP";
	private static final String SSO_AUTH_GROUP_TYPE = "SSOGROUP";
	private static final String RECENT_TOUCHPOINT_TABLE = "RecentTouchPoint";
	private static final String RECENT_MENU_ITEM_TABLE = "RecentMenuItem";
	private static final String RECENT_PROFILE_TABLE = "RecentProfile";
	/**
	 * Copied from the showErrorMsg and errorMsg arguments by switchProfile, and only when no
	 * confirm or error dialog was showing; read by showErrorMessage, the catch in getProfileGroup
	 * and the extras for the credentials screen.
	 */
	private String showError;
	private String errorMsg;
	/**
	 * Passed between doStartupActions, doPreSeed and the Runnable fields: each Runnable dismisses
	 * it and sets it to null, and doPreSeed builds a new one only when it is null.
	 */
	private ProgressDialog m_ProgressDialog;
	private Context context;
	private Activity passedActivity;
	/**
	 * Profile ID that doStartupActions or switchProfile(map, group) replaced; doSetupAndStartup
	 * puts it back into app.profileId when setup fails.
	 */
	private String prevprofile;
	private cmApp app;
	
	/**
	 * Set by getProfileGroup when a non-LDAP group matches on its single or first profile.
	 */
	private HashMap<String, Object> profileGroup;
	private static final String DEFAULT_CONFIRM_MSG = "Are you sure you want to switch profile";
	private static final String DEFAULT_ERROR_MSG = "Cannot switch profile";
	

	/**
	 * Static, so a dialog opened through one helper is dismissed by the next switchProfile call on
	 * any helper.
	 */
	private static AlertDialog confirmAlert;
	private static AlertDialog errorAlert;

	/**
	 * The Activity serves both as the Context and as the screen finished after a switch; its
	 * Application must be a cmApp or the cast throws ClassCastException.
	 */
	public SwitchProfileHelper(Activity passedActivity){
		this.context= passedActivity;
		this.passedActivity = passedActivity;
		this.app = (cmApp)passedActivity.getApplication();
		        
	}


	/**
	 * The flags are strings. showConfirmMsg must be "Y" in any case. An error dialog needs
	 * showErrorMsg to contain an upper-case "Y" here and to equal "Y" ignoring case in
	 * showErrorMessage, so in effect only exactly "Y" works: "yes" fails the contains check and
	 * "YES" fails the equals check.
	 */
	public void switchProfile(final String profileID,final String showConfirmMsg,final String confirmMsg,final String showErrorMsg,final String errorMsg){
		 // While either alert is on screen, a call only closes it and switches nothing; the next
		 // call does the switch.
		 if (confirmAlert != null && confirmAlert.isShowing()) {
			 confirmAlert.dismiss();
			}else if(errorAlert != null && errorAlert.isShowing()){
				errorAlert.dismiss();
			}else{
  				// Kept on the instance because showErrorMessage and the credentials screen read
  				// them later, possibly from the dialog callback.
  				this.errorMsg = errorMsg;
				this.showError = showErrorMsg;
				final String finalShowError = showErrorMsg;
				if(showConfirmMsg != null && showConfirmMsg.equalsIgnoreCase("Y")){
					final String finalprofID = profileID;
					confirmAlert = new AlertDialog.Builder(passedActivity)
			        .setTitle(DataHelper.getDatabaseString("Confirm"))
			        .setMessage(confirmMsg == null ? DEFAULT_CONFIRM_MSG :confirmMsg)
			        .setPositiveButton(DataHelper.getDatabaseString("YES"), new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int which) 
			          {
			        	  // Asking for the profile already active does no switch; the home screen
			        	  // is brought forward only when the Activity is a FragmentHolder.
			        	  if(app.profileId != null && app.profileId.equals(profileID)){
			        		  backToHomeScreen();
			        	  }else{	
			          boolean profileInRecents = false;
			          // Fast path first: if the profile already finished startup, the Activity
			          // restarts and true comes back. Otherwise a found, non-empty group goes to
			          // sortProfileFromProfileGroup, and a null or empty group shows the error if
			          // allowed.
			          HashMap<String, Object> profiles  = getProfileGroup(finalprofID);
			          profileInRecents = switchProfileIfExistProfile(finalprofID,profiles);
			        	  if(profiles != null && !profiles.isEmpty() && !profileInRecents){
					        		sortProfileFromProfileGroup(finalprofID, profiles);
							  }else{
								  if((finalShowError != null && finalShowError.contains("Y")) && !profileInRecents){
									  showErrorMessage();
							        }
									
							  }
			        	  }
			          }
	 
			        }).setNegativeButton(DataHelper.getDatabaseString("NO"), null).create();
					confirmAlert.show();
				 } else{
					 if(app.profileId != null && app.profileId.equals(profileID)){
			    		  backToHomeScreen();
			    	  }else{	
						 // Same decision as the YES handler, run at once without asking.
						 boolean successSwitchProfile = false;
						 HashMap<String, Object> profiles  = getProfileGroup(profileID);
						 successSwitchProfile = switchProfileIfExistProfile(profileID,profiles);
						 if(profiles != null && !profiles.isEmpty() && !successSwitchProfile ){
							 sortProfileFromProfileGroup(profileID, profiles);
						 }else if((finalShowError != null && finalShowError.contains("Y")) && !successSwitchProfile){
					       showErrorMessage();
						 }
						 
			    	  }
				 
				 }
			}
	}
	
	private void showErrorMessage() {
		if(this.showError != null && this.showError.equalsIgnoreCase("Y")){
			// A null or empty message falls back to DEFAULT_ERROR_MSG. It is written back to the
			// field, so setMessage below reads the filled-in value.
			this.errorMsg = errorMsg == null || errorMsg.isEmpty() ? DEFAULT_ERROR_MSG : errorMsg;
			errorAlert = new AlertDialog.Builder(passedActivity)
	        .setTitle(DataHelper.getDatabaseString("Error"))
	        .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
	        .setMessage(errorMsg).create();
			errorAlert.show();
		}
	} 

	private void backToHomeScreen()
	{
		// Other Activity types are left as they are.
		if(passedActivity instanceof FragmentHolder){
			FragmentHolder frag = (FragmentHolder)passedActivity;
			frag.forceHomeScreenOnTop();
		}
	}
	
	/**
	 * This is the fast path for a profile listed in profileDoneStartup. It swaps the profile and
	 * restarts FragmentHolder with no network work. It is not taken without a profileGroup,
	 * because its "type" is read to set hasUsedLDAPProfile.
	 */
	private boolean switchProfileIfExistProfile(final String selectProfileID, HashMap<String, Object> profileGroup) {
		
		// app.profileDoneStartup is keyed by profile ID; a null map or a profile missing from it
		// leaves everything unchanged and returns false.
		if(app.profileDoneStartup != null && app.profileDoneStartup.containsKey(selectProfileID) && profileGroup != null){
			prevprofile = app.profileId;
    		app.profileId = selectProfileID;
            
            app.startupData = app.dh.getStartupData(app.profileId);
            // The group's "type" must be a String. An AUTHGROUP group sets the flag true; every
            // other type, SSOGROUP included, sets it false.
            app.hasUsedLDAPProfile = ((String)profileGroup.get("type")).equalsIgnoreCase(AUTH_GROUP_TYPE);
            
            app.refreshState();
            app.saveState();
            
            // The extra marks this start as following a profile switch; CLEAR_TOP with NEW_TASK
            // clears the back stack before the current Activity finishes.
            Intent i = new Intent(passedActivity,FragmentHolder.class);
            i.putExtra("_switchedProfiles", true);
            //force clear task/history
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            passedActivity.startActivity(i);
            passedActivity.finish();
            //clear the historyList
            app.clearHistoryList();
            return true;
            
		}
		return false;
	}

	/**
	 * Walks app.profileGroups in order and returns the first group that owns profileID, or null. A
	 * group's "profiles" is either a list of profile maps or, for one profile, a map whose values
	 * are the profile maps. LDAP and SSO groups whose setup has run filter by roles before
	 * matching; groups whose setup has not run match any listed profile, but only in list form.
	 * Other single-profile groups match on their one ID, multi-profile guest and ADDRESS groups on
	 * their first ID, and ADDRESS groups on any ID.
	 */
	public HashMap<String, Object> getProfileGroup(String profileID) {
		final String profileIdToFind = profileID;
		 ArrayList<Object> matchedProfiles = new ArrayList<Object>();
		 
		 for (int i = 0; i < app.profileGroups.size(); i++) {
			 ArrayList<Object> profiles = null;
			 HashMap<String,Object> profileGroup = (HashMap<String,Object>)app.profileGroups.get(i);
			 
			 // A single profile is stored as a map; its values are copied into a new list so both
			 // forms are walked the same way.
			 if(profileGroup.get("profiles") instanceof HashMap) {//single profile in group
			   profiles = new ArrayList<Object>();
			   profiles.addAll(((HashMap<String,Object>) profileGroup.get("profiles")).values());
			 }else if(profileGroup.get("profiles") instanceof ArrayList)
			   profiles = (ArrayList<Object>) profileGroup.get("profiles");
			 
			 if(((String)profileGroup.get("type")).equalsIgnoreCase(AUTH_GROUP_TYPE) || ((String)profileGroup.get("type")).equalsIgnoreCase(SSO_AUTH_GROUP_TYPE)){
				 // app.doneStartup is keyed by group ID, so this asks whether the group's setup
				 // has already run.
				 if(app.doneStartup.containsKey(profileGroup.get("groupId"))){
					 ArrayList<Object> allowedprofiles = new ArrayList<Object>();
						
						 for (int j=0; j<profiles.size(); j++) {
								HashMap<String,Object> profile = (HashMap<String,Object>)profiles.get(j);
								
								ArrayList<String> profileRoles = new ArrayList<String>();
								
								// matchingRoles is either a list of role names or one map holding
								// a "roleName"; any other form leaves the list empty, which counts
								// as no restriction.
								if(profile.containsKey("matchingRoles")){
									if(profile.get("matchingRoles") instanceof ArrayList)
									{
										profileRoles = (ArrayList<String>)profile.get("matchingRoles");
									}else{
										profileRoles =  new ArrayList<String>();
										if(profile.get("matchingRoles") instanceof HashMap)
										{
											profileRoles.add((String)((HashMap<String,Object>)profile.get("matchingRoles")).get("roleName"));
										}
									}
								}
								
								
								// A profile is allowed when any of its roles equals any of
								// app.userAppRoles; the found flag stops both loops so the profile
								// is added once. With user roles [staff, student] and profile
								// roles [student], k=0 finds nothing and k=1 adds it.
								if(profileRoles.size()>0)
								{
									boolean found = false;
									for(int k=0;k<app.userAppRoles.size();k++)
									{
										String role = (String)app.userAppRoles.get(k);
										
										for(String prole : profileRoles)
										{
											if(role.equals(prole))
											{
												allowedprofiles.add(profile);
												found = true;
												break;
											}
										}
										
										if(found){
											break;
										}
									}
								}else{
									// A profile with no roles is visible to every user.
									allowedprofiles.add(profile);
								}
								
							}
						 
							// Both branches return the group exactly when profileID is among the
							// allowed profiles. A profile hidden by roles therefore makes this
							// group not match, and the search moves on.
							if(allowedprofiles.size()==1){
								if(((String)((HashMap<String,Object>)allowedprofiles.get(0)).get("profileId")).equals(profileID)){
									matchedProfiles.add(allowedprofiles.get(0));
									return profileGroup;
								}else{
									for(Object object : allowedprofiles){
										final HashMap<String,String> profile = (HashMap<String,String>) object;
										if(profile.get("profileId").equals(profileIdToFind)){
											return profileGroup;
										}
									}
									
								}
							}else{
								for(Object object : allowedprofiles){
									final HashMap<String,String> profile = (HashMap<String,String>) object;
									if(profile.get("profileId").equals(profileIdToFind)){
										return profileGroup;
									}
								}
							}
					}else
					if(profileGroup.get("profiles") instanceof ArrayList)
					{
						ArrayList<Object> profileList = (ArrayList<Object>) profileGroup.get("profiles");
						
						for(Object object : profileList){
							final HashMap<String,String> profile = (HashMap<String,String>) object;
							
							if(profile.get("profileId").equals(profileIdToFind)){
								return profileGroup;
							}
						}
					}
			}else{
       //normal profile
					if(profiles.size() == 1){
						// A malformed profile, such as one whose "profileId" is not a String, is
						// caught here; the search then goes on to the next group.
						try {
							if(((String)((HashMap<String,Object>)profiles.get(0)).get("profileId")).equals(profileID)){
								 	
								    this.profileGroup = profileGroup;
								    matchedProfiles.add(profiles.get(0));
							  		return profileGroup;
							  	}
						} catch (Exception e) {
							e.printStackTrace();
							// showError is only set in the branch of switchProfile that runs when
							// no dialog is showing. A null one shows nothing.
							if (this.showError != null && this.showError.contentEquals("Y")) {
								
								showErrorMessage();
							}
						}
				     	
					}else{
						// ADDRESS counts as a guest kind here, so a multi-profile ADDRESS group
						// matches on its first profile as well as through the scan below.
						final boolean isAnonProfile = ((String)profileGroup.get("type")).equalsIgnoreCase(ANNON_TYPE) || ((String)profileGroup.get("type")).equalsIgnoreCase("COUNCIL") || ((String)profileGroup.get("type")).equalsIgnoreCase(ANNON_REG_TYPE) || ((String)profileGroup.get("type")).equalsIgnoreCase(ADDRESS_GROUP_TYPE) ? true : false;
					  	  final boolean isAddress = ((String)profileGroup.get("type")).equalsIgnoreCase(ADDRESS_GROUP_TYPE) ? true: false;
					  	  
						  // Only the first profile is compared. In an ANON group listing profiles
						  // A and B, asking for B does not match, isAddress is false and the
						  // search continues.
						  if(((String)((HashMap<String,Object>)profiles.get(0)).get("profileId")).equals(profileID) && isAnonProfile){
							  this.profileGroup = profileGroup;
							  matchedProfiles.add(profiles.get(0));
					  		return profileGroup;
					}else if(isAddress){
							for (int k=0; k<profiles.size(); k++) {
					    		
					    			final HashMap<String,String> profile = (HashMap<String,String>)profiles.get(k);
					    			
					    				if(profile.get("profileId").equals(profileIdToFind))
							      {
					    					matchedProfiles.add(profile);
							          return profileGroup;//already has a profile for the user
			  				 }
			  				
			  		   }
						}
						
					  }
     		
			}
			
			
		 }
		// No group owns the profile, so switchProfile skips sortProfileFromProfileGroup.
		return null;
	}
	
	/**
	 * Called by sortProfileFromProfileGroup after it has filtered a list-form group down to the
	 * requested profile. Once the group's setup has run, the profiles that finished startup are
	 * the candidates. If the one candidate is the requested profile, only a flag is set; one
	 * different profile is switched to with its own roles; several open the chooser; none does
	 * nothing. Before setup, it opens GetLocalInformation for the group. app.profileDoneStartup
	 * must be non-null here.
	 */
	private void handleAddressProfile(final HashMap<String,Object> profileGroup,String profileID){
		ArrayList<Object> profiles = new ArrayList<Object>();
		// The list form is the group's own list, already filtered by the caller; the map form is
		// rebuilt from all its values.
		if(profileGroup.get("profiles") instanceof ArrayList)
		{
			profiles = (ArrayList<Object>)profileGroup.get("profiles");
		}else{
			profiles.addAll(((HashMap<String,Object>)profileGroup.get("profiles")).values());
			
		}
		//check set-up & startup for profiles in this profileGroup
		if(app.doneStartup.containsKey(profileGroup.get("groupId"))){
			ArrayList<Object> allowedprofiles = new ArrayList<Object>();
			for (int j=0; j<profiles.size(); j++) {
				final HashMap<String,Object> profile = (HashMap<String,Object>)profiles.get(j);
					if(app.profileDoneStartup.containsKey((String)profile.get("profileId")) ) {
						allowedprofiles.add(profile);
             		}
			}
			
			if(allowedprofiles.size() == 1){
				if(((String)((HashMap<String,Object>)allowedprofiles.get(0)).get("profileId")).equals(profileID)){
					// The requested profile is the only one ready, so only the flag changes and no
					// startup runs.
					app.hasUsedLDAPProfile = true;
					
				}else{
					final String allowedprofileID = (String)((HashMap<String,Object>)allowedprofiles.get(0)).get("profileId");
					
					// The allowed profile's roles replace app.userAppRoles before the switch; they
					// may be a list, a map with "roleName" or a single string.
					ArrayList<Object> matchingRoles = new ArrayList<Object>();
				
					if(((HashMap<String,Object>)allowedprofiles.get(0)).get("matchingRoles") instanceof ArrayList)
					{
						matchingRoles = (ArrayList<Object>)((HashMap<String,Object>)allowedprofiles.get(0)).get("matchingRoles");
					}else if(((HashMap<String, Object>)allowedprofiles.get(0)).get("matchingRoles") instanceof HashMap)
					{
						matchingRoles.add((String)((HashMap<String, Object>)((HashMap<String, Object>)allowedprofiles.get(0)).get("matchingRoles")).get("roleName"));
					}
					else if(((HashMap<String, Object>)allowedprofiles.get(0)).get("matchingRoles") instanceof String)
					{
						matchingRoles.add((String)((HashMap<String, Object>)allowedprofiles.get(0)).get("matchingRoles"));
					}
				
					app.userAppRoles = matchingRoles;
								
					doStartupActions(allowedprofileID,false);
					
				}
			}else if(allowedprofiles.size() > 1){
				
			  // The chooser gets the group by its index in app.profileGroups, plus the user's
			  // stored details, password included.
			  Intent i = new Intent(context,HomeViewProfileAvailableProfile.class);
			  final int index = app.profileGroups.indexOf(profileGroup);
			  i.putExtra("profileGroupIndex",index);
			  i.putExtra("email",app.email);
			  i.putExtra("firstname",app.firstName);
			  i.putExtra("lastname",app.surname);
			  i.putExtra("password",app.password);
			  context.startActivity(i);
			}
			
		} else{
			// indexOf compares with equals, so the index is found while the group is still in
			// app.profileGroups; otherwise -1 is sent.
			final int index = app.profileGroups.indexOf(profileGroup);
			
			
			Intent intent = new Intent(context, GetLocalInformation.class);
			if (profileGroup.containsKey("subtype")) {
				String subType = (String) profileGroup.get("subtype");
				intent.putExtra("subtype", subType);
			}
			intent.putExtra("profileGroupIndex", index);

			
			context.startActivity(intent);
		}
	}
	

	/**
	 * Routes a group found by getProfileGroup by its "type": ADDRESS to handleAddressProfile,
	 * AUTHGROUP and SSOGROUP to role filtering or the credential screens, and the rest to guest
	 * login, direct startup or the chooser. profileGroupList must not be null and must hold a
	 * "type" string and a "profiles" entry.
	 */
	public void sortProfileFromProfileGroup(String ProfileID, HashMap<String,Object> profileGroupList){
		final HashMap<String,Object> profileGroup = profileGroupList;
		final String profileID = ProfileID;
		
		ArrayList<Object> profiles = new ArrayList<Object>();
		
		// In list form this is the group's own list from app.profileGroups, so the removals below
		// change the stored group; in map form a copy is filtered.
		if(profileGroup.get("profiles") instanceof ArrayList){
			profiles = (ArrayList<Object>)profileGroup.get("profiles");
		}else{
			profiles.addAll(((HashMap<String,Object>) profileGroup.get("profiles")).values());
		}
		
		Iterator<Object> profileIterator = profiles.iterator();
		while(profileIterator.hasNext()){
			final HashMap<String,String> profile = (HashMap<String,String>) profileIterator.next();
			// Only the profile with the requested ID is kept. A group with more profiles can end
			// up with just one, or none.
			if(!profile.get("profileId").equals(profileID)){
				profileIterator.remove();
			}
		}
		
		 
		final boolean isAddress = ((String)profileGroup.get("type")).equalsIgnoreCase(ADDRESS_GROUP_TYPE) ? true: false;
		if(isAddress)
		{
			handleAddressProfile(profileGroup,profileID);
		}else if(((String)profileGroup.get("type")).equalsIgnoreCase(AUTH_GROUP_TYPE) || ((String)profileGroup.get("type")).equalsIgnoreCase(SSO_AUTH_GROUP_TYPE)){
			final boolean isSSO = ((String)profileGroup.get("type")).equalsIgnoreCase(SSO_AUTH_GROUP_TYPE);
			//LDAP or SSO Group
			if(app.doneStartup.containsKey(profileGroup.get("groupId"))){
				
				// The group's setup has run, so the same role filter as getProfileGroup picks the
				// profiles this user may see.
				ArrayList<Object> allowedprofiles = new ArrayList<Object>();
				
				 for (int j=0; j<profiles.size(); j++) {
						HashMap<String,Object> profile = (HashMap<String,Object>)profiles.get(j);
						
						ArrayList<String> profileRoles = new ArrayList<String>();
						
						if(profile.containsKey("matchingRoles")){
							if(profile.get("matchingRoles") instanceof ArrayList)
							{
								profileRoles = (ArrayList<String>)profile.get("matchingRoles");
							}else{
								profileRoles =  new ArrayList<String>();
								if(profile.get("matchingRoles") instanceof HashMap)
								{
									profileRoles.add((String)((HashMap<String,Object>)profile.get("matchingRoles")).get("roleName"));
								}
							}
						}
						
						if(profileRoles.size()>0)
						{
							boolean found = false;
							for(int k=0;k<app.userAppRoles.size();k++)
							{
								String role = (String)app.userAppRoles.get(k);
								
								for(String prole : profileRoles)
								{
									if(role.equals(prole))
									{
										allowedprofiles.add(profile);
										found = true;
										break;
									}
								}
								
								if(found){
									break;
								}
							}
						}else{
							allowedprofiles.add(profile);
						}
						
					}
				 
				// isAddress is false in this branch because ADDRESS groups went to
				// handleAddressProfile, so an already active profile only sets hasUsedLDAPProfile
				// to true.
				if(allowedprofiles.size() == 1)
				{
					if(((String)((HashMap<String,Object>)allowedprofiles.get(0)).get("profileId")).equals(app.profileId)){
						
						app.hasUsedLDAPProfile = isAddress ? false : true;
						
					} else if(profileGroup.get("profiles") instanceof ArrayList){
						// The list was filtered above, so its first entry is the requested profile
						// and startup runs with sendRoles true. The map form reads the profile
						// under the key "HashMap" with sendRoles false; without that key nothing
						// happens.
						doStartupActions((String) ((HashMap) ((ArrayList) profileGroup.get("profiles")).get(0)).get("profileId"), true);
					}else if(profileGroup.get("profiles") instanceof HashMap){
						final HashMap<String, ?> map = (HashMap<String, ?>)profileGroup.get("profiles");
						if(map.containsKey("HashMap")){
							final HashMap<String, ?> map1 = (HashMap<String, ?>)map.get("HashMap");
							doStartupActions((String)map1.get("profileId"),false);
						}
					}
						
				}else if(allowedprofiles.size() > 1){ 
				//show screen to select profile available for the user
				  Intent i = new Intent(context,HomeViewProfileAvailableProfile.class);
				  
				  final int index = app.profileGroups.indexOf(profileGroup);
				  i.putExtra("profileGroupIndex",index);
				  i.putExtra("email",app.email);
				  i.putExtra("firstname",app.firstName);
				  i.putExtra("lastname",app.surname);
				  i.putExtra("password",app.password);
				  context.startActivity(i);
				}
			}else{
				// Setup has not run. SSO groups go to their own setup screen; others get the
				// credentials screen, which also receives the error settings, using "" and the
				// default text when they are null.
				if(isSSO)
				{
					Intent i  = new Intent(context,HomeViewSSOSetupUniversityCredentials.class);
					
					int index = app.profileGroups.indexOf(profileGroup);
					
					i.putExtra("profileGroupIndex",index);
					context.startActivity(i);
				}
				else{
					Intent i  = new Intent(context,HomeViewSetupUniversityCredentials.class);
					
					int index = app.profileGroups.indexOf(profileGroup);
					
					i.putExtra("profileGroupIndex",index);
					i.putExtra("showError", this.showError == null ? "" : this.showError);
					i.putExtra("errorMsg", this.errorMsg == null ? "Cannot switch profile" : this.errorMsg);
					context.startActivity(i);
				}
			}
		}else{
			// Any other type with one profile left after filtering; ADDRESS is not in
			// isAnonProfile here because those groups never reach this branch.
			if(profiles.size() == 1){
				  final boolean isAnonProfile = ((String)profileGroup.get("type")).equalsIgnoreCase(ANNON_TYPE) || ((String)profileGroup.get("type")).equalsIgnoreCase("COUNCIL") || ((String)profileGroup.get("type")).equalsIgnoreCase(ANNON_REG_TYPE) ? true : false;
				  
				  ArrayList<Object> profilesH = new ArrayList<Object>();
				if(profileGroup.get("profiles") instanceof ArrayList){
						profilesH = (ArrayList<Object>)profileGroup.get("profiles");
					}else{
						profilesH.addAll(((HashMap<String,Object>) profileGroup.get("profiles")).values());
					}
						  
					  // The one profile carries its ID directly, or inside a nested "profile" map.
					  HashMap<String,Object> curProfile = (HashMap<String,Object>)profilesH.get(0);
					  String profileId = null;
					  
					  if(curProfile.containsKey("profileId")){
						  profileId = (String)curProfile.get("profileId");
					  }else if(curProfile.containsKey("profile")){
						  HashMap<String, String> nestedProfile = (HashMap<String, String>) curProfile.get("profile");
						  profileId = nestedProfile.get("profileId");
					  }
					  
					  // A profile that is not the active one is handled by the logged-in email. A
					  // guest on a guest group switches at once, and a guest on any other group is
					  // sent to LoginFromAnonUser. A signed-in user starts the profile, taking the
					  // ID from a nested "HashMap" entry when present.
					  if(profileId == null || !profileId.equals(app.profileId)){
						  boolean isAnonEmail = DataHelper.isAnonEmail(app.email) ? true : false;
							if(isAnonEmail && isAnonProfile){
								//if currently logged in as anon user.
								loginAsAnonUser(profileID);
							}else if (isAnonEmail){
								final String selectProfileID =  profileID;
								  Intent i = new Intent(context,LoginFromAnonUser.class);
								  i.putExtra("selectProfileID", selectProfileID);
								  i.putExtra("isForSwithchingGuestProfile", true);
								  context.startActivity(i);
							}else{
								Dbg.e("PROFILE", "curProfile size: " + curProfile.size());
								if(curProfile.containsKey("profileId")){
									  profileId = (String)curProfile.get("profileId");
								  }
								
								if(curProfile.containsKey("HashMap")){
									HashMap<String, String> getProfileId = (HashMap<String, String>) curProfile.get("HashMap");
									
									if(getProfileId.containsKey("profileId")){
										profileId = getProfileId.get("profileId");
									}
								  
								}
								
								if(profileId != null) doStartupActions(profileId, false);
							}
					  }
			}else{
				
				// Zero or several profiles remain. In list form profilesH is the group's filtered
				// list; a requested ID missing from it leaves it empty, so the size check fails
				// and the chooser opens.
				ArrayList<Object> profilesH;
				if(profileGroup.get("profiles") instanceof HashMap){
					profilesH = new ArrayList<Object>();
					 profilesH.add((HashMap<String, Object>) profileGroup.get("profiles"));
				}else 
					profilesH = (ArrayList<Object>)profileGroup.get("profiles");
				 for(Object object : profilesH){
						final HashMap<String,String> profile = (HashMap<String,String>) object;
						if(!profile.get("profileId").equals(profileID)){
							profiles.remove(object);
						}
					}
				
				if(profilesH.size() == 1){
					
					HashMap<String,Object> curProfile = (HashMap<String,Object>)profilesH.get(0);
					String profileId = null;
					
					if(curProfile.containsKey("profileId")){
						  profileId = (String)curProfile.get("profileId");
					  }
					
					// The profile is already active, so nothing more is done.
					if(profileId != null && profileId.equals(app.profileId)){
						return;
					}
					
					
					  final boolean isAnonProfile = ((String)profileGroup.get("type")).equalsIgnoreCase(ANNON_TYPE) || ((String)profileGroup.get("type")).equalsIgnoreCase("COUNCIL") || ((String)profileGroup.get("type")).equalsIgnoreCase(ANNON_REG_TYPE) ? true : false;
					  
					  boolean isAnonEmail = DataHelper.isAnonEmail(app.email) ? true : false;
						// Guest kinds start at once, through guest login or with sendRoles true
						// for a signed-in user; every other case falls through to the chooser.
						if(isAnonEmail && isAnonProfile){
							//if currently logged in as anon user.
							loginAsAnonUser(profileId);
							return;
						}else if(!isAnonEmail && isAnonProfile){
							doStartupActions(profileId, true);
							return;
						}
				}
				  
				  final int index = app.profileGroups.indexOf(profileGroup);
				  
				  Intent i = new Intent(context,HomeViewProfileAvailableProfile.class);
				  i.putExtra("profileGroupIndex",index);
				  i.putExtra("email",app.email);
				  i.putExtra("firstname",app.firstName);
				  i.putExtra("lastname",app.surname);
				  i.putExtra("password",app.password);
			
				  context.startActivity(i);
			}
		}
	}
	
	/**
	 * Starts the chosen guest profile without sending roles.
	 */
	private void loginAsAnonUser(String selectedProfileId){						
		// This part is specifically for not logged in as users
            doStartupActions(selectedProfileId,false);
        }
	
	/**
	 * Makes selectedProfileId active: records it in recents, loads its startup data and language
	 * pack, and clears the cached feed list. A profile that already finished startup and needs no
	 * roles goes straight home; any other runs setup and startup on a background thread. sendRoles
	 * becomes the last argument of app.doSetup.
	 */
	private void doStartupActions(String selectedProfileId, boolean sendRoles) {
		
		// The old ID is kept so doSetupAndStartup can restore it on failure.
		prevprofile = app.profileId;
		app.profileId = selectedProfileId;
		
		RecentProfile recentProfile = new RecentProfile();
        recentProfile.setProfileID(app.profileId);
        recentProfile.setDate(System.currentTimeMillis());
        recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId)) ;
         app.getRecentManager().insertRecentProfile(recentProfile);
		
        app.startupData = app.dh.getStartupData(app.profileId);
        
        app.switchLanguagePack();

		// empty feed config settings so refresh made on switch profile
		app.availableFeeds = null;
		app.availableFeedsLUD = 0;
        
		//show preseed dialog
		//call preseed
		//then continue to homeview
		// Only a profile that goes straight home preseeds here: for one that runs setup first,
		// setupReturnRunStartup preseeds and opens the home screen once setup has worked.
		if(app.profileDoneStartup != null && app.profileDoneStartup.containsKey(app.profileId) && !sendRoles) {
			doPreSeed();
		}
		
		app.addHitToInsight(cmApp.INSIGHT_HIT_SESSION, cmApp.INSIGHT_HIT_SESSION);
		
		
		// Indeterminate spinner; whichever Runnable ends the switch dismisses it through
		// m_ProgressDialog.
		m_ProgressDialog = ProgressDialog.show(context, 
				DataHelper.getDatabaseString("Please wait..."),
				DataHelper.getDatabaseString("Loading..."), 
				true);

		// State is refreshed and saved here only for a profile already listed in
		// profileDoneStartup.
		if(app.profileDoneStartup != null && app.profileDoneStartup.containsKey(app.profileId)){
			app.refreshState();
			app.saveState();
		}   
            
        if(app.profileDoneStartup != null && app.profileDoneStartup.containsKey(app.profileId) && !sendRoles)
        {
		
        	passedActivity.runOnUiThread(setupReturnRunHomepage);
        }else{   
				// Setup runs on a thread named setupStartupBackground and reports back through
				// runOnUiThread.
				Runnable setupunnable = new Runnable(){
	                    public void run() {
	                    	doSetupAndStartup(app.firstName, app.surname, app.email, app.password,sendRoles);
	                    }
	            };
	            Thread setupthread = new Thread(null, setupunnable, "setupStartupBackground");
	    		setupthread.start();
		}
	}
	
	/**
	 * Ends a switch that did not reach the home screen: it closes the progress dialog and leaves
	 * the user where they are. An exception from dismiss is ignored.
	 */
	private Runnable setupReturnRun = new Runnable() {
        public void run()
        {

			if (m_ProgressDialog != null)
			{
				try
				{
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception e)
				{
				}
			}
            
        }
    };
	/**
	 * Runs after setup and startup have both succeeded. It swaps the spinner for a non-cancelable
	 * horizontal bar, then preseeds on the preSeedImages thread, which ends by posting
	 * setupReturnRunHomepage.
	 */
	private Runnable setupReturnRunStartup = new Runnable() {
        public void run()
        {

			if (m_ProgressDialog != null)
			{
				try
				{
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception e)
				{
				}
			}
			
			m_ProgressDialog = new ProgressDialog(context);
			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_ProgressDialog.setTitle(DataHelper.getDatabaseString("Please wait..."));
			m_ProgressDialog.setMessage(DataHelper.getDatabaseString("Configuring app..."));
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.setProgress(0);
			m_ProgressDialog.show();
			
			Runnable preseedRunnable = new Runnable(){
				public void run(){
					doPreSeed();
				}
			};
			Thread preloadthread = new Thread(null,preseedRunnable,"preSeedImages");
			preloadthread.start();
        }
    };
    
    /**
     * Last step of a switch: clears history, starts FragmentHolder on a cleared task and finishes
     * the current Activity.
     */
    private Runnable setupReturnRunHomepage = new Runnable() {
        public void run()
        {

			if (m_ProgressDialog != null)
			{
				try
				{
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception e)
				{
				}
			}
            
            //clear the historyList
            app.clearHistoryList();
            
            Intent i = new Intent(context,FragmentHolder.class);
            
            //force clear task/history
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            passedActivity.finish();
        }
    };
    
    /**
     * Posted once setup has succeeded and before startup. It hides the action bar, so
     * passedActivity must be an ActionBarActivity, then preseeds.
     */
    private Runnable showSplash = new Runnable(){
		public void run()
		{
			((ActionBarActivity) passedActivity).getSupportActionBar()
					.hide();
			doPreSeed();
		}
	};
	
	/**
	 * Shows a horizontal progress dialog if none is open and hands it to app.doPreSeedImages. If
	 * cmApp.hasShowTutorialPage is false, it waits once on that object's monitor, so the caller
	 * blocks until notified or interrupted; then it posts setupReturnRunHomepage.
	 */
	public void doPreSeed()
	{
		if (m_ProgressDialog == null)
		{
			m_ProgressDialog = new ProgressDialog(context);
			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_ProgressDialog.setTitle(DataHelper.getDatabaseString("Please wait..."));
			m_ProgressDialog.setMessage(DataHelper.getDatabaseString("Configuring app..."));
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.setProgress(0);
			m_ProgressDialog.show();
		}
		app.doPreSeedImages(context, m_ProgressDialog);
		
		if(!cmApp.hasShowTutorialPage)
		{
			// The flag is checked again inside the lock, so the wait starts only if it is still
			// false.
			synchronized(cmApp.hasShowTutorialPage)
			{
				try{
					if(!cmApp.hasShowTutorialPage) cmApp.hasShowTutorialPage.wait();
				}catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		passedActivity.runOnUiThread(setupReturnRunHomepage);
	}
	
	
	/**
	 * Runs setup for the app.profileId the caller already set, without roles, on a background
	 * thread.
	 */
	private void loginAsAnonUser(){
		m_ProgressDialog = ProgressDialog.show(context, 
				DataHelper.getDatabaseString("Please wait..."),
				DataHelper.getDatabaseString("Loading ..."), 
				true);
        Runnable setupunnable = new Runnable(){
                    public void run() {
                    	doSetupAndStartup(app.firstName, app.surname, app.email, app.password, false);
                    }
            };
            Thread setupthread = new Thread(null, setupunnable, "setupStartupBackground");
    		setupthread.start();
	}
	
	/**
	 * Switches to a given profile from a given group, and preseeding runs first in every case.
	 * Guest users on guest groups log in as guest; guest users on other groups are sent to
	 * LoginFromAnonUser. Signed-in users get the same recent, startup data and feed updates as
	 * doStartupActions: AUTHGROUP always reruns setup with roles, while SSOGROUP and other types
	 * go home directly when startup is done and run setup otherwise.
	 */
	public void switchProfile(HashMap<String,String> selectedProfile,HashMap<String,Object> profileGroup){

		final boolean isAnonProfile = ((String)profileGroup.get("type")).equalsIgnoreCase(ANNON_TYPE) || ((String)profileGroup.get("type")).equalsIgnoreCase("COUNCIL") || ((String)profileGroup.get("type")).equalsIgnoreCase(ANNON_REG_TYPE) ? true : false;
		
		doPreSeed();
		
		if(DataHelper.isAnonEmail(app.email) && isAnonProfile){
			//if currently logged in as anon user.
			prevprofile = app.profileId;
			app.profileId = selectedProfile.get("profileId");
			loginAsAnonUser();
		}else if (DataHelper.isAnonEmail(app.email)){
			  final String selectProfileID =  selectedProfile.get("profileId");
			  Intent i = new Intent(context,LoginFromAnonUser.class);
			  i.putExtra("selectProfileID", selectProfileID);
			  i.putExtra("isForSwithchingGuestProfile", true);
			  context.startActivity(i);
		}else{

			prevprofile = app.profileId;
			app.profileId = selectedProfile.get("profileId");
			
            RecentProfile recentProfile = new RecentProfile();
            recentProfile.setProfileID(app.profileId);
            recentProfile.setDate(System.currentTimeMillis());
            recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId)) ;
             app.getRecentManager().insertRecentProfile(recentProfile);
			
            
            app.startupData = app.dh.getStartupData(app.profileId);
           
            //update insight hits count
    		app.addHitToInsight(cmApp.INSIGHT_HIT_SESSION, cmApp.INSIGHT_HIT_SESSION);
            
    		app.switchLanguagePack();

    		// empty feed config settings so refresh made on switch profile
    		app.availableFeeds = null;
    		app.availableFeedsLUD = 0;
    		
    		
			m_ProgressDialog = ProgressDialog.show(context, 
					DataHelper.getDatabaseString("Please wait..."),
					DataHelper.getDatabaseString("Loading ..."), 
					true);
			
			
			// Only AUTHGROUP matches here, so SSOGROUP takes the else branch. Setup runs with
			// roles even when the profile already finished startup, after its state is refreshed
			// and saved.
			if(((String)profileGroup.get("type")).equalsIgnoreCase(AUTH_GROUP_TYPE)){
				app.hasUsedLDAPProfile = true;
				  if(app.profileDoneStartup != null && app.profileDoneStartup.containsKey(app.profileId)){
				            app.refreshState();
				            app.saveState();
				        }
                    
					Runnable setupunnable = new Runnable(){
			            public void run() {
			            	doSetupAndStartup(app.firstName, app.surname, app.email, app.password, true);
			            }
					};
					Thread setupthread = new Thread(null, setupunnable, "setupStartupBackground");
					setupthread.start();

				}
			else{
				if(app.profileDoneStartup != null && app.profileDoneStartup.containsKey(app.profileId))
				{
				        app.refreshState();
				        app.saveState();
				        passedActivity.runOnUiThread(setupReturnRunHomepage);
            }else{
            	Runnable setupunnable = new Runnable(){
		            public void run() {
		            	doSetupAndStartup(app.firstName, app.surname, app.email, app.password, false);
		            }
				};
				Thread setupthread = new Thread(null, setupunnable, "setupStartupBackground");
				setupthread.start();
            }
				
				
			}
		}
		
		
	}
	
	
	/**
	 * Returns the index in app.profileGroups of the first AUTHGROUP or SSOGROUP group whose
	 * "authAccess" map names a service for which app.getCredentialsForServiceWithUserId returns
	 * credentials, or -1. The Activity is only passed on to that lookup.
	 */
	public int getLDAPUserProfileGroupIndex(Activity a){
		
		 System.out.println("Done");
		  String ldapServiceAccess = null;
			 
			 for (int i = 0; i<app.profileGroups.size(); i++) {
				 HashMap<String,Object> profileGroup = (HashMap<String,Object>)app.profileGroups.get(i);
				 ArrayList<Object> profiles;
				 
				 if(profileGroup.get("profiles") instanceof HashMap) {//single profile in group
					 profiles = new ArrayList<Object>();
					 profiles.addAll(((HashMap<String,Object>) profileGroup.get("profiles")).values());
				 }else if(profileGroup.get("profiles") instanceof ArrayList)
				   profiles = (ArrayList<Object>) profileGroup.get("profiles");
				 
				 if(((String)profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP") || ((String)profileGroup.get("type")).equalsIgnoreCase("SSOGROUP")){
					 
					 if(profileGroup.containsKey("authAccess"))
					 {
						 ldapServiceAccess =(String) ((HashMap<String,Object>)profileGroup.get("authAccess")).get("ldapServiceAccess");
						 
						 HashMap<String,String> credent = app.getCredentialsForServiceWithUserId(ldapServiceAccess, a);
						 
						 if(credent != null)
						 {
							 return i;
						 }
						 
					 }
					 
				 }
			 }
		return -1;
		
	}
	
	/**
	 * Runs on a background thread. Setup needs a network connection and a true result from
	 * app.doSetup; startup then runs, and the UI thread gets setupReturnRunStartup on success or
	 * setupReturnRun on failure. Failed setup rolls back to prevprofile.
	 */
	private void doSetupAndStartup(String fnFirstName, String fnLastname, String fnEmail, String fnPassword, boolean fnBool)
	{
		if ((NetworkHelper.isNetworkConnected( context)) && app.doSetup(passedActivity, fnFirstName, fnLastname, fnEmail, fnPassword, fnBool)){
		    		// Posted before startup, so the splash and preseed run on the UI thread while
		    		// startup continues on this thread.
		    		passedActivity.runOnUiThread(showSplash);
		    		
						if (app.doStartup(passedActivity, true, true))
						{
							passedActivity.runOnUiThread(setupReturnRunStartup);
						}
						else
						{
							passedActivity.runOnUiThread(setupReturnRun);
						}
					}
		else
		{
			// The connection is checked again because setup can also fail while online; the alert
			// shows only when offline.
			if(!NetworkHelper.isNetworkConnected(context)){
				passedActivity.runOnUiThread(new Runnable() {
					public void run() {

						new AlertDialog.Builder(
								context)
								.setTitle(
										DataHelper.getDatabaseString("Not connected"))
								.setMessage(
										DataHelper.getDatabaseString("You must be connected to the internet to switch to a profile you haven't used before"))
								.setPositiveButton(
										DataHelper.getDatabaseString("OK"),
										null).show();
					}
				});
			}
			
			// setup failed: restore the previous profile
			app.recentManager.deleteRecentProfileAndMenuItem( app.profileId);
			// The new profile's recent entry was removed above while app.profileId still held it;
			// the old profile's ID, startup data and language pack now come back.
			app.profileId = prevprofile;
			app.startupData = app.dh.getStartupData(app.profileId);
			app.switchLanguagePack();
			passedActivity.runOnUiThread(setupReturnRun);
		}
		
		
		
	}
}
