/*
 * Runs one startup step that finds the user's local address and from it picks a profile of the
 * chosen profile group. The Yes button opens a postcode dialog set up with the group's service
 * endpoint and credentials. The No button runs a background search with an empty postcode and
 * takes the first location returned. Both paths end in doPostcodeSelected, which turns the
 * address's role names into matching profiles. With one match it stores the profile and address on
 * cmApp and continues setup on worker threads, ending at FragmentHolder; with several it opens
 * ListAnonymouseProfiles; with none it shows an error. matchRoles and m_ProgressDialog are shared
 * across these steps.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.dialog.PostcodeDialog;
import com.pelnobex.councilm.helper.FlowServiceSubmitter;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.StartupFlow;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class GetLocalInformation extends ActionBarActivity implements View.OnClickListener{

    TextView            tvTitle,tvDesc;
    Button              bYes,bNo;
    cmApp               app;
    /**
     * Filled by getSelectedProfile and cleared at the start of each doPostcodeSelected. The same
     * list object is handed to app.userAppRoles, so a later clear also empties the list cmApp
     * holds.
     */
    private ArrayList<Object>   matchRoles=new ArrayList<Object>();
    String subType = "";
    /**
     * Index into app.profileGroups, used by getSelectedProfile, getAuthAccess and the error lookup
     * in doPostcodeSelected.
     */
    int profileGroupIndex = 0;
    FlowServiceSubmitter    submitter;

    public static String TAG_SUBTYPE="subtype";
    public static String TAG_PROFILE_SELECTED="profileGroupIndex";

    /**
     * Keys looked up in the profile group's "authAccess" map by getAuthAccess.
     */
    public static String user_label="authUsername";
    public static String password_label="authPassword" ;
    public static String address_label="authEndpoint";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_startup_flow);

        tvTitle = (TextView)findViewById(R.id.tvStepHeading);
        tvDesc  = (TextView)findViewById(R.id.tvStepDescription);
        bYes    = (Button)findViewById(R.id.btnStepYes);
        bNo     = (Button)findViewById(R.id.btnStepNo);
        app     = (cmApp) getApplication();

        tvTitle.setText(getResources().getText(R.string.get_local_info_title));
        tvDesc.setText("");

        // getExtras() must not be null, so the starting intent has to carry extras; a missing
        // index reads as 0.
        profileGroupIndex = getIntent().getExtras().getInt(TAG_PROFILE_SELECTED);
        subType = getIntent().getExtras().getString(TAG_SUBTYPE);

        bYes.setOnClickListener(this);
        bNo.setOnClickListener(this);

        // Used only by SendFlows to submit startup flows.
        submitter = new FlowServiceSubmitter(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btnStepYes)
        {
            // Each value is null when the group has no authAccess map or lacks that key; they
            // reach the dialog through its arguments.
            String address=getAuthAccess(address_label);
            String user=getAuthAccess(user_label);
            String pass=getAuthAccess(password_label);
            PostcodeDialog dialog = new PostcodeDialog();
            dialog.setStyle(R.style.DialogTheme,R.style.DialogTheme);
            Bundle args = new Bundle();
            args.putString("_serviceUrl", address);
            args.putString("_serviceuser", user);
            args.putString("_sevicepass", pass);
            dialog.setArguments(args);
            // Both listeners send the chosen address and the postcode to doPostcodeSelected, so
            // the two dialog outcomes are handled the same way.
            dialog.setPostcodeSelectedListener(new PostcodeDialog.OnPostcodeSelectedListener() {
                @Override
                public void onPostcodeSelected(CouncilAddress address, String postcode) {
                   doPostcodeSelected(address,postcode);
                }
            });

            dialog.setOneReturnListener(new PostcodeDialog.OnOnePostcodeReturnListener() {
                @Override
                public void onOnPostcodeReturn(CouncilAddress address, String postcode) {
                    doPostcodeSelected(address,postcode);
                }
            });


            dialog.show(getSupportFragmentManager(),"_ADDRESSDIALOG");
        }
        else if(v.getId()==R.id.btnStepNo)
        {
            // No address is asked for: the service is searched with an empty postcode instead.
            SearchEmptyPostcodeTask task=new SearchEmptyPostcodeTask();
            task.execute();
        }
    }

    /**
     * Returns the first profile in the current group whose matchingRoles holds selectedRoleName
     * (case ignored), or null. As a side effect the profile's own spelling of the role is added to
     * matchRoles. For example, "Resident" matches a profile whose matchingRoles is "resident", and
     * "resident" is what gets stored.
     */
    public  HashMap<String, Object> getSelectedProfile(String selectedRoleName)
    {
        HashMap<String, Object>   profileGroup = (HashMap<String, Object>) app.profileGroups.get(profileGroupIndex);
        ArrayList<Object> profiles=new ArrayList<Object>();

        // "profiles" may hold a list or a single entry; a single entry is wrapped so the loop
        // below handles both.
        if(profileGroup.get("profiles") instanceof ArrayList)
        {
            profiles = (ArrayList<Object>) profileGroup.get("profiles");
        }
        else
        {
            profiles.add(profileGroup.get("profiles"));
        }

        for(int i=0;i<profiles.size();i++)
        {
            if(profiles!=null && ((HashMap<String,Object>)profiles.get(i)).containsKey("matchingRoles"))
            {
                ArrayList<String> matchingRoles=new ArrayList<String>();
                // matchingRoles can be a list, a map carrying "roleName", or a plain string; each
                // shape is turned into a list. Any other shape leaves the list empty, so that
                // profile never matches.
                if(((HashMap<String,Object>)profiles.get(i)).get("matchingRoles") instanceof ArrayList)
                    matchingRoles = (ArrayList<String>) ((HashMap<String, Object>) profiles.get(i)).get("matchingRoles");
                else if(((HashMap<String,Object>)profiles.get(i)).get("matchingRoles") instanceof HashMap)
                {
                    String tmpRole=(String)((HashMap)((HashMap<String, Object>) profiles.get(i)).get("matchingRoles")).get("roleName");
                    matchingRoles.add(tmpRole);
                }
                else if(((HashMap<String,Object>)profiles.get(i)).get("matchingRoles") instanceof String)
                {
                    matchingRoles.add((String) ((HashMap<String, Object>) profiles.get(i)).get("matchingRoles"));
                }

                for(String tmpRole:matchingRoles)
                {
                    if(tmpRole.equalsIgnoreCase(selectedRoleName))
                    {
                        matchRoles.add(tmpRole);
                        return (HashMap<String,Object>) profiles.get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads one string from the current group's "authAccess" map, returning null if the map or key
     * is absent.
     */
    public  String getAuthAccess(String AuthKey)
    {
        HashMap<String, Object>   profileGroup = (HashMap<String, Object>) app.profileGroups.get(profileGroupIndex);
        HashMap<String,Object> authAccess= (HashMap<String, Object>) profileGroup.get("authAccess");
        HashMap<String,Object> authAccesses= (HashMap<String, Object>) profileGroup.get("authAccess");
        if(authAccesses!=null && authAccesses.containsKey(AuthKey))
        {
            String ret=(String)authAccesses.get(AuthKey);
            return ret;
        }
        return null;
    }

    /**
     * Shared by the search task, doPostcodeSelected and the setup runnables. Each runnable
     * dismisses whatever dialog is current before replacing or dropping it.
     */
    private ProgressDialog m_ProgressDialog = null;

    /**
     * Submits the given flows off the UI thread. onPostExecute runs on the UI thread, so
     * continueLogin is started on a new thread to keep its startup work off the UI thread.
     */
    private class SendFlows extends AsyncTask<ArrayList<StartupFlow>,Void,Void>
    {
        @Override
        protected Void doInBackground(ArrayList<StartupFlow>... params) {
            submitter.sendServices(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Runnable continuerunnable = new Runnable()
            {
                @Override
                public void run() {
                    continueLogin();
                }
            };
            Thread setupthread = new Thread(null,continuerunnable,"continueSetupStartupBackground");
            setupthread.start();
        }
    }

    /**
     * Runs on a worker thread: from setMatchingProfile's thread or from the thread SendFlows
     * starts. It opens TutorialPage first and shows the splash, then records the chosen profile as
     * recent with the current time, then runs app startup. UI work is posted with runOnUiThread.
     */
    public void continueLogin()
    {
        Intent i = new Intent (GetLocalInformation.this,TutorialPage.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

        runOnUiThread(showSplash);

        RecentProfile recentProfile = new RecentProfile();
        recentProfile.setProfileID(app.profileId);
        recentProfile.setDate(System.currentTimeMillis());
        recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
        app.getRecentManager().insertRecentProfile(recentProfile);

        // On success the image preseed and home page follow; otherwise only the progress dialog is
        // dismissed.
        if (app.doStartup(this, true,true)) {
            // set the local user and show the home page
            runOnUiThread(setupReturnRunStartup);
        } else {
            runOnUiThread(setupReturnRun);
        }
    }

    /**
     * Runs on the "setupStartupBackground" thread. Flows are sent before continueLogin unless the
     * stored postcode is exactly ""; a null postcode also takes the SendFlows branch, since
     * "".equals(null) is false. The flow list passed is empty.
     */
    public void setMatchingProfile(){

        // if it is an anon user then this will be used to setup the next screen

        if (app.doSetupAnonUser(this)) {
            if(!"".equals(app.getUserPostcode()))
            {
                SendFlows send=new SendFlows();
                send.execute(new ArrayList<StartupFlow>());
            }
            else
                continueLogin();
        } else {
            runOnUiThread(setupReturnRun);
        }
    }

    /**
     * Hides the action bar and reveals the splash container laid over the step's views.
     */
    private Runnable showSplash = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().hide();
            ((RelativeLayout)findViewById(R.id.rlSplashContainer)).setVisibility(View.VISIBLE);

        }
    };

    /**
     * Replaces any open dialog with a non-cancelable horizontal progress dialog at 0. doPreSeed
     * then gets that dialog and runs on its own thread.
     */
    private Runnable setupReturnRunStartup = new Runnable() {
        @Override
        public void run() {
            if (m_ProgressDialog != null) {
                // Any exception from dismiss is ignored, so the new dialog is still shown.
                try {
                    m_ProgressDialog.dismiss();
                    m_ProgressDialog = null;
                } catch (Exception e) {
                    // nothing
                }
            }
            m_ProgressDialog = new ProgressDialog(GetLocalInformation.this);
            m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            m_ProgressDialog.setTitle(DataHelper.getDatabaseString("Please wait..."));
            m_ProgressDialog.setMessage(DataHelper.getDatabaseString("Configuring app..."));
            m_ProgressDialog.setCancelable(false);
            m_ProgressDialog.setProgress(0);
            m_ProgressDialog.show();

            Runnable preseedRunnable = new Runnable()
            {
                @Override
                public void run() {
                    doPreSeed();
                }
            };
            Thread preloadthread = new Thread(null,preseedRunnable,"preSeedImages");
            preloadthread.start();

        }
    };

    /**
     * Runs on the "preSeedImages" thread. It waits until the tutorial page has been shown, so the
     * home page never opens before it. The wait only ends when other code calls notify on the
     * object this thread locked.
     */
    public void doPreSeed() {
        cmApp app=(cmApp)getApplication();
        app.doPreSeedImages(this,m_ProgressDialog);
        // wait until the tutorial page has been shown
        if(!cmApp.hasShowTutorialPage)
        {
            // The flag is checked again under the lock, so a notify sent before wait() is not missed.
            synchronized (cmApp.hasShowTutorialPage)
            {
                try {
                    if(!cmApp.hasShowTutorialPage) cmApp.hasShowTutorialPage.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Posted to the UI thread because it dismisses the dialog and starts an activity.
        runOnUiThread(setupReturnRunHomepage);
    }

    /**
     * Final step of the single-profile path. It stores this activity in app.tbd under
     * "AVAILABLEPROFILE", opens FragmentHolder and clears the app's history list.
     */
    private Runnable setupReturnRunHomepage = new Runnable() {
        @Override
        public void run() {
            cmApp app = (cmApp) getApplication();
            if (m_ProgressDialog != null) {
                try {
                    m_ProgressDialog.dismiss();
                    m_ProgressDialog = null;
                } catch (Exception e) {
                    // nothing
                }
            }
            app.tbd.put("AVAILABLEPROFILE",GetLocalInformation.this);
            Intent i = new Intent(GetLocalInformation.this, FragmentHolder.class);
            startActivity(i);

            app.clearHistoryList();
        }
    };

    /**
     * Used when anonymous-user setup or app startup fails: it only dismisses the dialog and leaves
     * the user on this screen.
     */
    private  Runnable setupReturnRun				= new Runnable() {
        @Override
        public void run() {
            if( m_ProgressDialog != null ) {
                try {
                    m_ProgressDialog.dismiss();
                    m_ProgressDialog =null;
                }catch( Exception e ){
                    // nothing
                }
            }
        }
    };

    /**
     * Spinner-dialog task that asks the properties service for locations without a postcode and
     * turns the first one into a CouncilAddress. It yields null when there is no response or no
     * usable location.
     */
    public class SearchEmptyPostcodeTask extends AsyncTask<Void,Void,CouncilAddress>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            m_ProgressDialog = new ProgressDialog(GetLocalInformation.this);
            m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_ProgressDialog.setTitle(DataHelper.getDatabaseString("Please wait..."));
            m_ProgressDialog.setCancelable(false);
            m_ProgressDialog.show();

        }

        @Override
        protected CouncilAddress doInBackground(Void... params) {
            // Builds a propertiesRequest root in the campusm namespace with a searchType of
            // "properties" and an empty postcode element, both children outside that namespace.
            Document document  = DocumentHelper.createDocument();
            Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
            QName propReqElm = new QName("propertiesRequest", ns);
            Element propReq = document.addElement(propReqElm);
            QName searchTypeElm  = new QName("searchType", Namespace.NO_NAMESPACE);
            Element searchType = propReq.addElement(searchTypeElm);
            searchType.addText("properties");
            QName postcodeElm  = new QName("postcode", Namespace.NO_NAMESPACE);
            propReq.addElement(postcodeElm);


            // Same endpoint and credentials as the dialog path; the connection uses them for basic
            // authentication.
            String address=getAuthAccess(address_label);
            String user=getAuthAccess(user_label);
            String pass=getAuthAccess(password_label);

            ServiceConnect connection = new ServiceConnect();
            connection.url = address;

            connection.basicAuthUser = user;
            connection.basicAuthPassword = pass;
            connection.app = app;
            connection.dom4jpayload = document;

            HashMap<String, Object> result = connection.callService();
            CouncilAddress ret;
            if (result != null) {
                HashMap<String, Object> propertiesResponse = (HashMap<String, Object>) result.get("propertiesResponse");
                if (propertiesResponse != null) {
                    ArrayList<Object> locItems;

                    // "locations" may be a list or a single map; a single map is wrapped. If the
                    // key is missing the list holds one null, which the check below rejects.
                    if (propertiesResponse.get("locations") instanceof ArrayList)
                        locItems = (ArrayList<Object>) propertiesResponse.get("locations");
                    else {
                        locItems = new ArrayList<Object>();
                        locItems.add((HashMap<String, Object>) propertiesResponse.get("locations"));

                    }
                    // Only the first location is used, whatever the number returned.
                    if (locItems != null && !locItems.isEmpty() && locItems.get(0) != null) {

                        HashMap<String, Object> item = (HashMap<String, Object>) locItems.get(0);

                        // An entry may nest its fields under "location"; it is unwrapped first.
                        if (item.containsKey("location")) {
                            item = (HashMap<String, Object>) item.get("location");
                        }

                        if (item.containsKey("roleNames")) {
                            HashMap<String, Object> roles = new HashMap<String, Object>();

                            // A list of role names is re-keyed under "roleName", the key
                            // doPostcodeSelected looks for. A map is passed on as the roles map.
                            if (item.get("roleNames") instanceof ArrayList)
                                roles.put("roleName", item.get("roleNames"));
                            else if (item.get("roleNames") instanceof HashMap) {
                                roles = (HashMap<String, Object>) item.get("roleNames");
                            }

                            // The three numeric arguments are passed as 0. Without "roleNames" the
                            // roles are null, so doPostcodeSelected finds no roles and shows the
                            // error message.
                            ret = new CouncilAddress((String) item.get("propertyID"), (String) item.get("description"), (String) item.get("category"),(String) item.get("postcode"), 0, 0, 0, roles);
                        } else
                            ret = new CouncilAddress((String) item.get("propertyID"), (String) item.get("description"), (String) item.get("category"),(String) item.get("postcode"), 0, 0, 0, null);

                        return ret;
                    }
                }
            }
            return null;
        }

        /**
         * On null the dialog closes and both buttons stay visible, so the user can choose again.
         * On success the postcode passed is "", which is not null, so doPostcodeSelected still
         * saves the address fields.
         */
        @Override
        protected void onPostExecute(CouncilAddress result) {
            super.onPostExecute(result);
            m_ProgressDialog.dismiss();
            if(result!=null)
            {
                bNo.setVisibility(View.GONE);
                bYes.setVisibility(View.GONE);
                doPostcodeSelected(result,"");
            }
        }
    }

    /**
     * Collects role names from the address, maps each to a profile via getSelectedProfile, and
     * branches on how many distinct profiles matched.
     */
    private void doPostcodeSelected(CouncilAddress address, String postcode)
    {
        ArrayList<String> selectedRoles = new ArrayList<String>();

        // The roles map's "roleName" may be a string, a list of strings, or a map with its own
        // "roleName"; each shape adds to selectedRoles.
        if (address.getRoles() != null && address.getRoles().containsKey("roleName")) {

            if (address.getRoles().get("roleName") instanceof String) {
                selectedRoles.add((String) address.getRoles().get("roleName"));
            } else if (address.getRoles().get("roleName") instanceof ArrayList) {
                ArrayList<String> roleArray = (ArrayList<String>) address.getRoles().get("roleName");
                for (String tmpRole : roleArray) {
                    selectedRoles.add(tmpRole);
                }
            } else if (address.getRoles().get("roleName") instanceof HashMap) {
                HashMap tmpMap = (HashMap) address.getRoles().get("roleName");
                selectedRoles.add((String) tmpMap.get("roleName"));
            }
        }

        ArrayList<HashMap<String, Object>> matchProfiles = new ArrayList<>();
        // Cleared so app.userAppRoles gets only the roles matched for this address.
        matchRoles.clear();
        for (String selectRole : selectedRoles) {
            HashMap<String, Object> matchProfile = getSelectedProfile(selectRole);
            // Duplicates are dropped. If roles "staff" and "student" both match one profile,
            // matchProfiles has one entry and the single-profile path runs, while matchRoles holds
            // both roles.
            if (matchProfile != null && !matchProfiles.contains(matchProfile))
                matchProfiles.add(matchProfile);
        }

        if (matchProfiles.size() == 0) {
            HashMap<String, Object> profileGroup = (HashMap<String, Object>) app.profileGroups.get(profileGroupIndex);
            // The group's own "ldapFailureMessage" is shown when present; otherwise a generic "No
            // matching roles" message.
            if(profileGroup.get("ldapFailureMessage")!=null)
            {
                displayErrorMessage(DataHelper.getDatabaseString("Error"), (String)profileGroup.get("ldapFailureMessage"));
            }
            else
            {
                displayErrorMessage(DataHelper.getDatabaseString("Error"), DataHelper.getDatabaseString("No matching roles"));
            }
        } else if (matchProfiles.size() == 1) {
            HashMap<String, Object> selectedProfile = matchProfiles.get(0);
            app.profileId = (String) selectedProfile.get("profileId");
            // Startup data is reloaded for the newly chosen profile before state is saved.
            app.startupData = app.dh.getStartupData(app.profileId);
            app.lastSelectAddress = address;

            if (postcode!=null) {
                // The stored postcode comes from the address, not from the postcode argument; that
                // argument only decides whether the address fields are saved at all.
                app.setUserPostCode(address.getPostcode());
                app.setUserPropertyID(address.getPropertyId());
                app.setUserAddress(address.getAddress());
                app.setPropertyCategory(address.getCategory());
            }

            app.userAppRoles = matchRoles;
            app.saveState();

            // The indeterminate dialog stays up until a setup runnable dismisses or replaces it.
            m_ProgressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString("Please wait..."), DataHelper.getDatabaseString("Loading ..."), true);

            Runnable setupunnable = new Runnable() {
                @Override
                public void run() {
                    setMatchingProfile();
                }
            };
            Thread setupthread = new Thread(null, setupunnable, "setupStartupBackground");
            setupthread.start();

            bNo.setVisibility(View.GONE);
            bYes.setVisibility(View.GONE);
        } else if (matchProfiles.size() > 1) {
            if (app.profileId != null)
            {
                if (postcode!=null) {
                    app.setUserPostCode(address.getPostcode());
                    app.setUserPropertyID(address.getPropertyId());
                    app.setUserAddress(address.getAddress());
                    app.setPropertyCategory(address.getCategory());
                }
            }
            else
            {
                if (postcode!=null) {
                    app.lastSelectAddress = address;
                    app.setUserPostCode(address.getPostcode());
                    app.setUserPropertyID(address.getPropertyId());
                    app.setUserAddress(address.getAddress());
                    app.setPropertyCategory(address.getCategory());
                }
            }
            app.saveState();

            String[] profileId = new String[matchProfiles.size()];
            for(int i=0;i<profileId.length;i++)
            {
                profileId[i]=(String)matchProfiles.get(i).get("profileId");
            }

            // This activity is kept in app.tbd under "GetLocalInformation" while the list screen
            // receives the matched profile IDs and the group index.
            app.tbd.put("GetLocalInformation",this);

            Intent i = new Intent(GetLocalInformation.this, ListAnonymouseProfiles.class);
            i.putExtra("profileIDList", profileId);
            i.putExtra("profileGroupID", profileGroupIndex);
            startActivity(i);
        }

    }

    /**
     * Posts the alert to the UI thread, so it can be called from the worker threads. The OK button
     * only closes the alert.
     */
    private void displayErrorMessage(final String title, final String message)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        new AlertDialog.Builder(GetLocalInformation.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
                .show();
            }
        });
    }
}
