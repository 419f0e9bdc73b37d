/*
 * Lists the local files and folders stored under one path, and lets the user open, email, delete,
 * rename, sort, search, import and upload them. The app's file manager fills fileAndFolderArray
 * with folders first, then files, and listAdapter shows that list; while the search action is
 * expanded, a separate adapter over searchResults takes its place. A long press opens an action
 * dialog and records currentAlertID and the selected item; the OK button then dispatches on
 * currentSelectIndex to one of the handle methods. Uploading first makes sure a token is stored in
 * the "CM" preferences, logging in with stored credentials if needed, then sends the file from a
 * second background task and reports the JSON reply.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.dialog.FileBrowserDialog;
import com.pelnobex.campusm.dialog.FileImporterDialog;
import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.filemanager.FileManager;
import com.pelnobex.campusm.filemanager.FileViewListAdapter;
import com.pelnobex.campusm.filemanager.FolderData;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileViewer  extends Fragment {
	/**
	 * Service name sent as the "service" field of the login POST in requestToken.
	 */
	private static final String SERVICE = "moodle_mobile_app";
	/**
	 * Service key whose stored credentials and "serviceURL" detail are used to obtain an upload
	 * token.
	 */
	private static final String SNAME_TOKEN = "MOODLE2_LOGIN";
	/**
	 * Service key whose "serviceURL" detail is the address the file bytes are posted to.
	 */
	private static final String SNAME_UPLOAD = "MOODLE2_UPLOAD";
    /**
     * Preference key in the "CM" store that holds the token; requestToken writes or clears it, and
     * UploadFile reads it.
     */
    private static final String TOKEN_KEY = "upload_token";
	private static final String defaultTitle = DataHelper.getDatabaseString("My Local Files");
	/**
	 * The three alert ids below are stored in currentAlertID when an action dialog opens, and they
	 * pick which handler runs when OK is pressed.
	 */
	private static final int DIRECTORY_ALERT_ID = 0;
	private static final int FILE_READ_ONLY_ALERT_ID = 1;
	private static final int FILE_READ_WRITE_ALERT_ID = 2;
	private ListView list;
	/**
	 * Folders then files of currentPath. listAdapter is bound to this instance, so reflashTable
	 * clears and refills it in place rather than replacing it.
	 */
	private ArrayList<Object> fileAndFolderArray = null;
	private FileViewListAdapter listAdapter;
	private FileViewListAdapter searchAdapter;
	private Handler handler;
	private cmApp app;
	private View v;
	/**
	 * Used unless the fragment arguments carry a "path".
	 */
	private String currentPath = "/root";
	private AlertDialog actionDialog;
	private AlertDialog errorDialog;
	/**
	 * -1 while no action dialog is open.
	 */
	private int currentAlertID = -1;
	/**
	 * Row picked in the action dialog's single-choice list, -1 for none; reset after each OK or
	 * Cancel.
	 */
	private int currentSelectIndex = -1;
	/**
	 * Set on long press and read later by the delete, rename, email and upload paths; a confirmed
	 * rename sets it back to null.
	 */
	private FileData currentSelectFile = null;
	/**
	 * Set on long press of a folder and read by the folder delete and rename paths.
	 */
	private FolderData currentSelectFolder = null;
	private TextView tvEmpty;
	private TextView tvFilePath;
	/**
	 * The order of each action array must match the case numbers in the handle methods; for
	 * example, index 3 of the read-write list is Upload, and handleReadWriteAlert treats case 3 as
	 * upload.
	 */
	private static String[] actionStringForDirectory = {DataHelper.getDatabaseString("Delete"), DataHelper.getDatabaseString("Rename")};
	private static String[] actionStringForReadOnly = {DataHelper.getDatabaseString("Attach to Email"), DataHelper.getDatabaseString("Delete")};
	private static String[] actionStringForReadAndWrite = {DataHelper.getDatabaseString("Attach to Email"),DataHelper.getDatabaseString("Delete"),DataHelper.getDatabaseString("Rename"),DataHelper.getDatabaseString("Upload")};
	private String useTitle;
	private SearchView searchView;
	private MenuItem searchItem;
	/**
	 * Index 0 and 1 sort by name ascending or descending, 2 and 3 by time oldest or newest first,
	 * matching the comparator in sortFileAndFolderArray.
	 */
	private static String[] sortString = {DataHelper.getDatabaseString("A-Z"), DataHelper.getDatabaseString("Z-A"), DataHelper.getDatabaseString("Earliest first"), DataHelper.getDatabaseString("Latest first")};
	/**
	 * -1 means no order has been chosen and the list keeps the file manager's order; tmpSortIndex
	 * holds the pending choice until the sort dialog's OK is pressed.
	 */
	private int currentSortIndex = -1;
	private int tmpSortIndex = -1;
	private AlertDialog sortDialog;
	private FileBrowserDialog fileExporter;
	private FileImporterDialog fileImporter;
	private boolean isSearch = false;
	/**
	 * Result of the last completed search; FileSearch replaces this reference rather than adding
	 * to it.
	 */
	private ArrayList<Object> searchResults = new ArrayList<Object>();
	/**
	 * Most recent search task, kept so the next keystroke can mark it interrupted.
	 */
	private FileSearch fileSearch;
	/**
	 * Builds the view and loads the listing. app must be set before initForNormalFileView, which
	 * queries its file manager. setHasOptionsMenu makes onCreateOptionsMenu run, and that is where
	 * searchItem, which the row click handlers read, gets assigned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (cmApp) this.getActivity().getApplication();
		v = inflater.inflate(R.layout.activity_file_list, null);
		list = (ListView) v.findViewById(R.id.list);
		handler = new Handler();
		searchAdapter = new FileViewListAdapter(app, -1, getActivity(), searchResults);
		tvEmpty =  (TextView) v.findViewById(R.id.emptyResult);
		tvFilePath = (TextView) v.findViewById(R.id.tvFilePath);
		Button btnParentDirectory = (Button) v.findViewById(R.id.btnParentDirectory);
		// The parent-directory button is always hidden; going up is done through back navigation,
		// because each folder opens in a new screen.
		btnParentDirectory.setVisibility(View.GONE);
		initForNormalFileView();
		setHasOptionsMenu(true);
		// Records a page hit under the title that initForNormalFileView has just resolved.
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, useTitle);
		return v;
	}
	@Override
	public void onResume(){
		// The title is set again on each resume, so returning to this screen from a subfolder
		// restores its own title.
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(useTitle);
	}
	/**
	 * Reads the optional "path" and "title" arguments, loads the folder contents and installs the
	 * tap and long-press listeners. Folders are added before files, so in the unsorted list
	 * folders come first.
	 */
	private void initForNormalFileView(){
		useTitle = defaultTitle;
		if(getArguments() != null){
			if(getArguments().containsKey("path")){
				currentPath = getArguments().getString("path");
			}
			if(getArguments().containsKey("title")){
				useTitle = getArguments().getString("title");
			}
		}
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(useTitle);
		tvFilePath.setText(currentPath);
		// Both queries may return null; each is added only when present, so an empty folder leaves
		// the list empty and shows the notice.
		ArrayList<FileData> fileData = app.getFileManager().getAllFileDataByPath(currentPath, null);
		ArrayList<FolderData> folderData = app.getFileManager().getAllFolderByPath(currentPath, null);
		fileAndFolderArray = new ArrayList<Object>();
		if(folderData != null){
			fileAndFolderArray.addAll(folderData);
		}
		if(fileData != null){
			fileAndFolderArray.addAll(fileData);
		}
		checkEmptyNoticeVisibility();
		setupNormalFileContents();
		AdapterView.OnItemClickListener onItemClick =  new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int selectIndex,
					long arg3) {
					Object tmp;
					// The position refers to whichever list the adapter currently shows:
					// searchResults while the search action is expanded, otherwise the normal
					// listing.
					if(MenuItemCompat.isActionViewExpanded(searchItem)){
						tmp = searchResults.get(selectIndex);
					}else{
						tmp = fileAndFolderArray.get(selectIndex);
					}
					if(tmp instanceof FolderData){
						FolderData folderData = (FolderData) tmp;
						// The folder's path and name become the "path" and "title" arguments that
						// initForNormalFileView reads, so the next screen lists that folder.
						Bundle args = new Bundle();
						args.putString("path", folderData.getPath());
						args.putString("title", folderData.getName());
						((FragmentHolder) getActivity()).navigate(25, args);
					}else if(tmp instanceof FileData){
						FileData fileData = (FileData) tmp;
						// Files open from their cached copy on the device, not from their stored
						// path.
						startQuickLook(fileData.getCachePath());
					}
			}
		};
		list.setOnItemClickListener(onItemClick);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int selectIndex, long arg3) {
				
				// Any dialog still open from an earlier long press is closed and its id reset
				// before a new one is built.
				if(actionDialog != null){
					actionDialog.dismiss();
					actionDialog = null;
					currentAlertID = -1;
				}
				
				Object tmp = MenuItemCompat.isActionViewExpanded(searchItem) ? searchResults.get(selectIndex) : fileAndFolderArray.get(selectIndex);
				
				FolderData folder;
				FileData fileDate;
				//get the selected Date object, folder or file
				if(tmp instanceof FolderData){
					folder = (FolderData) tmp;
					currentSelectFolder = folder;
					// Only folders whose isMoodel() is true get an action dialog; for other
					// folders the long press is consumed and nothing is shown.
					if(folder.isMoodel()){
						actionDialog = new AlertDialog.Builder(getActivity())
	                    .setTitle(folder.getName())
	                    .setSingleChoiceItems(actionStringForDirectory, -1, onClick)
	                    .setPositiveButton("OK", onClick)
	                    .setNegativeButton("Cancel", onClick)
	                    .create();
						currentAlertID = DIRECTORY_ALERT_ID;
						actionDialog.show();
					}
				}else if(tmp instanceof FileData){
					fileDate = (FileData) tmp;
					currentSelectFile = fileDate;
					// Permission 0 offers the read-only actions and 1 the read-write actions; any
					// other value shows no dialog.
					if(fileDate.getPermission() == 0){
						actionDialog = new AlertDialog.Builder(getActivity())
	                    .setTitle(fileDate.getFileName())
	                    .setSingleChoiceItems(actionStringForReadOnly, -1, onClick)
	                    .setPositiveButton("OK", onClick)
	                    .setNegativeButton("Cancel", onClick)
	                    .create();
						
						currentAlertID = FILE_READ_ONLY_ALERT_ID;
						actionDialog.show();
					}else if(fileDate.getPermission() == 1){
						actionDialog = new AlertDialog.Builder(getActivity())
	                    .setSingleChoiceItems(actionStringForReadAndWrite, -1, onClick)
	                    .setPositiveButton("OK", onClick)
	                    .setNegativeButton("Cancel", onClick)
	                    .create();
						
						currentAlertID = FILE_READ_WRITE_ALERT_ID;
						actionDialog.show();
					}
				}
				// Returning true consumes the long press, so the tap listener does not also fire.
				return true;
			}
			// One listener serves the list rows and both buttons. Row clicks report which >= 0,
			// while the button constants are negative. Pressing OK with no row chosen leaves
			// currentSelectIndex at -1, which matches no case in any handler, so nothing happens.
			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener(){
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	//if the which >= 0 that means user clicked a select choice
	            	if(which >= 0){
	            		currentSelectIndex = which;
	            	}
	            	else if(which == DialogInterface.BUTTON_POSITIVE){
		            	switch(currentAlertID){
		            	case DIRECTORY_ALERT_ID:
		            		handleDirecoryAlert(currentSelectFolder);
		            		break;
		            	case FILE_READ_ONLY_ALERT_ID:
		            		handleReadOnlyAlert();
		            		break;
		            	case FILE_READ_WRITE_ALERT_ID:
		            		handleReadWriteAlert();
		            		break;
		            	}
		            	// Cleared after dispatch so the next dialog starts with nothing chosen.
		            	currentSelectIndex = -1;
		            	actionDialog.dismiss();
		            	actionDialog = null;
	            	}else if (which == DialogInterface.BUTTON_NEGATIVE){
	            		currentAlertID = -1;
	            		currentSelectIndex = -1;
	            		actionDialog.dismiss();
	            		actionDialog = null;
	            	}
	            }
	        };
		});
	}
	/**
	 * Based only on the normal listing; search results toggle the notice themselves in
	 * FileSearch.onPostExecute.
	 */
	private void checkEmptyNoticeVisibility(){
		if(fileAndFolderArray.size() == 0){
			tvEmpty.setVisibility(View.VISIBLE);
		}else{
			tvEmpty.setVisibility(View.GONE);
		}
	}
	/**
	 * Creates a fresh adapter over fileAndFolderArray. It is also called when search collapses,
	 * replacing the search adapter.
	 */
	private void setupNormalFileContents(){
		listAdapter = new FileViewListAdapter(getActivity(), -1, getActivity(), fileAndFolderArray);
		list.setAdapter(listAdapter);
		tvFilePath.setText(currentPath);
	}
	/**
	 * Opens a cached file in another app. The MIME type comes from the extension after the last
	 * '.'; for example, "/c/notes.PDF" gives "PDF", lowercased to "pdf", which is looked up in
	 * MIME_TABELE, and if that has no entry the type becomes "application/pdf". A path with no '.'
	 * makes lastIndexOf return -1, so the whole path is used as the extension.
	 */
	private void startQuickLook(String fileURL){
    	File file = new File(fileURL);
    	if(file.exists()){
        	int lastPot = fileURL.lastIndexOf('.');
        	String fileEx = fileURL.substring(lastPot + 1, fileURL.length());
          	// The file is shared through the app's FileProvider authority, and the read-permission
          	// flag below lets the receiving app open the content URI.
          	Uri path = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);
			Intent intent = new Intent(Intent.ACTION_VIEW);		
			//get the mime type of the temp file
			String value = FileManager.MIME_TABELE.get(fileEx.toLowerCase(Locale.UK));
			
			if(value != null){
			    intent.setDataAndType(path, value);
	        }else{
			    intent.setDataAndType(path, "application/"+fileEx.toLowerCase(Locale.UK));
	        }
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try{
		        startActivity(intent);
			} catch (ActivityNotFoundException e) {
				displayErrorDialogWithMessage(DataHelper.getDatabaseString("Error"), DataHelper.getDatabaseString("Can not find app to open this type of files."));
	        }
    	}else{
    		// Shown when the cached copy is missing from disk.
    		displayErrorDialogWithMessage(DataHelper.getDatabaseString("Error"), DataHelper.getDatabaseString("Can not find the download file."));
    	}
    }
	/**
	 * Shows a single OK dialog; it is also used for the upload success message. Any previous
	 * dialog is dismissed first, so at most one is tracked. Creation is posted to the handler made
	 * in onCreateView, so the dialog is built on the main thread.
	 */
	public void displayErrorDialogWithMessage(final String title, final String message){
		if(errorDialog != null){
			errorDialog.dismiss();
			errorDialog = null;
		}
		handler.post( new Runnable() {
         		public void run() {
         			errorDialog = new AlertDialog.Builder(getActivity())
                     .setMessage(message)
                     .setTitle(title)
                     .setPositiveButton(getString(android.R.string.ok), null)
                     .show();
         		}
         } );
    }
	/**
	 * Case 0 deletes the folder after a yes/no confirmation, then reloads the listing; case 1
	 * opens the rename dialog in folder mode.
	 */
	private void handleDirecoryAlert(final FolderData folder){
		switch(currentSelectIndex){
		case 0://delete
			final AlertDialog confirmDialog = new AlertDialog.Builder(getActivity()).create();
			
			confirmDialog.setTitle(DataHelper.getDatabaseString("Confirm"));
			confirmDialog.setMessage(DataHelper.getDatabaseString("Do you want to delete item?"));
			// The folder is deleted by its path only when the user answers yes; the no button just
			// lets the dialog close.
			confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					app.getFileManager().deleteFolder(folder.getPath());
					reflashTable();
				}
			});
			confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			
				}
			});
			confirmDialog.show();
			
			break;
		case 1://rename
			showRenameDialog(true);
			break;
		}
	}
	/**
	 * Case 0 emails a copy of the file; case 1 deletes it after confirmation. Other index values
	 * do nothing.
	 */
	private void handleReadOnlyAlert(){
		switch(currentSelectIndex){
		case 0://attach to email
			attachToEmail();
			break;
		case 1://delete
		final AlertDialog confirmDialog = new AlertDialog.Builder(getActivity()).create();
			
			confirmDialog.setTitle(DataHelper.getDatabaseString("Confirm"));
			confirmDialog.setMessage(DataHelper.getDatabaseString("Do you want to delete item?"));
			confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// currentSelectFile is read when yes is pressed, not when the dialog opened,
					// so it must still point at the long-pressed file.
					app.getFileManager().deleteFile(currentSelectFile.getPath());
					reflashTable();
				}
			});
			confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			
				}
			});
			confirmDialog.show();
		}
	}
	/**
	 * Case 0 emails, 1 deletes after confirmation, 2 renames and 3 uploads.
	 */
	private void handleReadWriteAlert(){
		switch(currentSelectIndex){
		case 0://attach to email
			attachToEmail();
			break;
		case 1://delete
			final AlertDialog confirmDialog = new AlertDialog.Builder(getActivity()).create();
			
			confirmDialog.setTitle(DataHelper.getDatabaseString("Confirm"));
			confirmDialog.setMessage(DataHelper.getDatabaseString("Do you want to delete item?"));
			confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					app.getFileManager().deleteFile(currentSelectFile.getPath());
					reflashTable();
				}
			});
			confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			
				}
			});
			confirmDialog.show();
			break;
		case 2://rename
			showRenameDialog(false);
			break;
		case 3://upload to moodle
			// If no credentials are stored, a password prompt is shown instead of starting the
			// upload; doDialogReturn is the public method that starts the same upload afterwards.
			HashMap<String,String> cred = app.getCredentialsForService(SNAME_TOKEN, getActivity());
			if(cred == null){
				app.createPasswordPromptForFileManager(SNAME_TOKEN,getActivity());
			}else{
				uploadFile();
			}
			break;
		}
	}
	//upload file part
	
	private boolean requestToken(){
	
		// Logs in with the stored username and password and stores the returned token. It returns
		// true only when the reply parses as JSON, has no "error" key and has a "token"; a null
		// reply, unparsable JSON or a missing token give false, and an "error" reply also clears
		// any stored token. It runs on UploadFile's background thread and needs stored
		// credentials, which handleReadWriteAlert checks before starting an upload.
		HashMap<String,String> cred = app.getCredentialsForService(SNAME_TOKEN, getActivity());	
		String tokenURLString = (String) app.getDetailsForService(SNAME_TOKEN).get("serviceURL");
		
		String resp ="";
		String postData = "";
		try {
	        // Each value is URL-encoded so that characters such as & or = in a password cannot
	        // split the form fields; for example, a username "a@b" is sent as "a%40b".
	        postData  = "username=" + URLEncoder.encode(cred.get("username"), "UTF-8");
			    postData += "&password=" + URLEncoder.encode(cred.get("password"), "UTF-8");
			    postData += "&service=" + URLEncoder.encode(SERVICE, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        // The login goes in the body of a POST, so that it stays out of the URL.
        resp = getResponseStreamFromUrl(tokenURLString, postData);
        if(resp == null){
        	return false;
        }
    
        boolean returnlogin = false;
        String token = "";
        
        JSONObject jObj;
		    	
			try {
				jObj = new JSONObject(resp);
				boolean hasError;
                // The presence of "error" is detected by getString throwing when the key is
                // absent; only in that case is "token" looked for.
                try{
                    jObj.getString("error");
                    hasError = true;
                }
                catch(Exception e){
                	hasError = false;
                	try
                	{
                		token = jObj.getString("token");
                		
                		//have intialise the reponse and constant here so token will not store bad value
                		SharedPreferences settings = getActivity().getSharedPreferences("CM", 0);
                		SharedPreferences.Editor editor = settings.edit();
	    	            editor.putString(TOKEN_KEY, token);
	    	            editor.commit();
                		
	    	            returnlogin = true;
	
                	}
                	catch(Exception ex)
                	{
                		returnlogin = false;
                	}
                }
                if(hasError){
                	//the server answered with an error, so clear the stored token
                	try{
                		SharedPreferences settings = getActivity().getSharedPreferences("CM", 0);
                		SharedPreferences.Editor editor = settings.edit();
                		// Putting null for a key removes it, so the next upload finds no token and
                		// logs in again.
                		editor.putString(TOKEN_KEY, null);
                		editor.commit();
                	}
                	catch(Exception e){
                	}
                	returnlogin = false;
                }
			} catch (JSONException e1) {
				returnlogin = false;	
			}
        return returnlogin;
	}

	/**
	 * Sends postData as a form-encoded POST and returns the body with its lines joined without
	 * separators, which is enough for a JSON reply. Any encoding or I/O failure is printed and the
	 * method returns null. The reader is closed and the connection disconnected in finally on
	 * every path.
	 */
	public String getResponseStreamFromUrl(String url, String postData)
	{
		HttpURLConnection connection = null;
		BufferedReader rd = null;
		try {
			//set up the web service URL to now point to the server
		    connection = (HttpURLConnection)HttpClientGenerator.getHttpURLConnection(url, "POST");
		    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		    OutputStream out = connection.getOutputStream();
		    out.write(postData.getBytes("UTF-8"));
		    out.close();

			/** Create an InputStream to read the response from the web service */
			StringBuilder sb = new StringBuilder();
			
			rd = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
            String line = "";
            while ((line = rd.readLine()) != null) {
            sb.append(line);
            }
			
			return sb.toString();
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utils.closeQuietly(rd);
			if(connection != null){
				connection.disconnect();
			}
		}
		
		//indicate error if it makes here
		return null; 
	}

	/**
	 * Must be called on the main thread, since it executes an AsyncTask.
	 */
	private void uploadFile(){
		UploadFile uf = new UploadFile();
	    uf.execute();
	}
    /**
     * Shows a spinner while a token is obtained, then hands the token to HttpMultipartPost. The
     * spinner closes when this token step ends, not when the upload ends; the upload shows its own
     * progress dialog.
     */
    private class UploadFile extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(getActivity(), getString(R.string.generic_loading), getString(R.string.generic_wait), true);
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            SharedPreferences settings = getActivity().getSharedPreferences("CM", 0);
            String token = settings.getString(TOKEN_KEY, null);
            
            // A stored token is reused; a login request is made only when none is stored.
            if(token == null)  //need to get a new token is one is not already in memory
            {
            	boolean hasGotToken = requestToken();
                if(hasGotToken){
                    token = settings.getString(TOKEN_KEY, null);
                }else{
                	// On login failure the password prompt is posted to the main thread, because
                	// it builds UI and this code runs in the background.
                	handler.post( new Runnable() {
                 		public void run() {
                 			app.createPasswordPromptForFileManager(SNAME_TOKEN,getActivity());
                 		}
                	});
                	return null;
                }
            }
            final String uploadToken = token;
            // The upload task is started through the handler because an AsyncTask has to be
            // executed from the main thread.
            handler.post( new Runnable() {
         		public void run() {
         			new HttpMultipartPost().execute(uploadToken);
         		}
            });
            return null;
        }
        @Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			this.dialog.dismiss();
		}
    }
    
    /**
     * Posts the selected file's cached bytes to the upload service URL, with the token, a remote
     * path of "/" and the URL-encoded file name as query parameters. The reply text is kept in
     * respondJsonString, and any exception is kept in uploadError for onPostExecute to report on
     * the main thread.
     */
    private class HttpMultipartPost extends AsyncTask<String, Integer, Void> {
       	private static final String remotePath = "/";
       	
        ProgressDialog pd;
        long totalSize;
        String respondJsonString = null;
        Exception uploadError = null;
        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(getActivity());
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage(DataHelper.getDatabaseString("Uploading File..."));
            pd.setCancelable(false);
            pd.show();
        }
        @Override
        protected Void doInBackground(String... token) {
        	HashMap<String,String> credObj = app.getDetailsForService(SNAME_UPLOAD);
        	HttpURLConnection connection = null;
        	OutputStream outputStream = null;
        	FileInputStream fileInputStream = null;
        	BufferedReader reader = null;
        	try {
    			connection = HttpClientGenerator.getHttpURLConnection(credObj.get("serviceURL") + "?token=" + URLEncoder.encode(token[0], "UTF-8") + "&filepath=" + remotePath + "&filename=" + URLEncoder.encode(currentSelectFile.getFileName(), "UTF-8"), "POST");
				outputStream = connection.getOutputStream();
				
        		File file=new File(currentSelectFile.getCachePath());
				
				fileInputStream=new FileInputStream(file);
				// The whole file is read into memory before sending, so the progress below tracks
				// only the writes to the connection.
				byte[] bytes =new byte[(int)file.length()];
				fileInputStream.read(bytes);
				fileInputStream.close();
				fileInputStream=null;
				
				int bufferLength = 1024;
				for (int i=0; i < bytes.length; i += bufferLength) {
					// Progress is the percentage already sent before each chunk. For a 3000-byte
					// file, the chunks start at 0, 1024 and 2048, giving 0, 34 and 68; the last
					// chunk is 952 bytes, written by the else branch, and then 100 is published.
					int progress = (int)(((float)i/(float)bytes.length) * 100);
					publishProgress(progress);
					if (bytes.length-i >= bufferLength) {
						outputStream.write(bytes, i, bufferLength);
					} else {
						outputStream.write(bytes, i, bytes.length-i);
					}
				}
				publishProgress(100);
				outputStream.close();
				outputStream.flush();
				outputStream.close();
				outputStream.flush();
				
		        InputStream inputStream = HttpClientGenerator.openConnectionCheckRedirects(connection);
		        
                // The reply lines are joined without separators into respondJsonString, which
                // onPostExecute parses as a JSON array.
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				StringBuilder result = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                respondJsonString = result.toString();

		        inputStream.close();
		        
			} catch (Exception e) {
				System.out.println(e);
				uploadError = e;
		  } finally {
				// Streams and the connection are released on both the success and the failure
				// path.
				Utils.closeQuietly(fileInputStream);
				Utils.closeQuietly(outputStream);
				Utils.closeQuietly(reader);
				if(connection != null){
					connection.disconnect();
				}
		  }
        	return null;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
           pd.setProgress(progress[0]);
        }
        @Override
        protected void onPostExecute(Void ui) {
           pd.dismiss();
           if(uploadError != null){
        	   displayErrorDialogWithMessage(DataHelper.getDatabaseString("Error"), uploadError.toString());
        	   return;
           }
           try {
   			JSONArray array = new JSONArray(respondJsonString);
   					JSONObject obj;
   					for (int i = 0; i < array.length(); i++) {
   						obj = array.getJSONObject(i);
   						if(obj.has("error") && obj.getString("error") != null){
   							displayErrorDialogWithMessage(DataHelper.getDatabaseString("Error"), obj.getString("error"));
   							return;
   						}
   					}
   						displayErrorDialogWithMessage(DataHelper.getDatabaseString("Success"), DataHelper.getDatabaseString("File successfully uploaded."));
   						currentSelectFile.setHasUploaded(true);
   						app.getFileManager().updateFileData(true, currentSelectFile.getPath());
   						listAdapter.notifyDataSetChanged();
   					
   				} catch (JSONException e) {
   					displayErrorDialogWithMessage(DataHelper.getDatabaseString("Error"), e.getMessage());
   				} catch (Exception e) {
   					displayErrorDialogWithMessage(DataHelper.getDatabaseString("Error"), e.getMessage());
   				}
        }
     }
	/**
	 * Reloads the current folder into the same list instance, folders first, and updates the empty
	 * notice. The chosen sort order is not reapplied, so the list returns to the file manager's
	 * order until the next sort.
	 */
	private void reflashTable(){
		ArrayList<FileData> fileData = app.getFileManager().getAllFileDataByPath(currentPath, null);
		ArrayList<FolderData> folderData = app.getFileManager().getAllFolderByPath(currentPath, null);
		fileAndFolderArray.clear();
		if(folderData != null){
			fileAndFolderArray.addAll(folderData);
		}
		if(fileData != null){
			fileAndFolderArray.addAll(fileData);
		}
		listAdapter.notifyDataSetChanged();
		checkEmptyNoticeVisibility();
	}
	/**
	 * Copies the cached file into the app cache directory under its file name and shares that copy
	 * with a chooser, granting read access to its FileProvider URI. If the copy fails, an error is
	 * shown and nothing is sent. Copying a second file with the same name overwrites the earlier
	 * copy, because FileOutputStream truncates the file.
	 */
	private void attachToEmail(){
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/Message");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		File file = new File(currentSelectFile.getCachePath());
		File newPathFile  = new File(getActivity().getCacheDir().getAbsolutePath()+"/"+ currentSelectFile.getFileName());
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(file);
			out = new FileOutputStream(newPathFile);
			copyFile(in, out);
			in.close();
			in = null;
			out.close();
			out = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			displayErrorDialogWithMessage(DataHelper.getDatabaseString("Error"), e.toString());
			return;
		} catch (IOException e) {
			e.printStackTrace();
			displayErrorDialogWithMessage(DataHelper.getDatabaseString("Error"), e.toString());
			return;
		} finally {
			Utils.closeQuietly(in);
			Utils.closeQuietly(out);
		}
		sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", newPathFile));
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sendIntent.putExtra(Intent.EXTRA_TEXT,"");
		startActivity(Intent.createChooser(sendIntent,"Email:"));
	}
	/**
	 * Asks for a new name, prefilled with the current one, and keeps the keyboard visible. On
	 * Rename, the text is passed to the file manager exactly as typed, the matching selection
	 * field is set to null, and the list is reloaded; Cancel changes nothing.
	 */
	private void showRenameDialog(final boolean isFolder){
		final AlertDialog renameDialog = new AlertDialog.Builder(getActivity()).create();
		
		renameDialog.setTitle( isFolder ? DataHelper.getDatabaseString("Rename Folder") : DataHelper.getDatabaseString("Rename File"));
		final EditText input = new EditText(getActivity());
		input.requestFocus();
		input.setText( isFolder ? currentSelectFolder.getName(): currentSelectFile.getFileName());
		renameDialog.getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		renameDialog.setView(input);
		
		renameDialog.setButton(DialogInterface.BUTTON_POSITIVE, DataHelper.getDatabaseString("Rename"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(isFolder){
					app.getFileManager().renameFolder(currentSelectFolder.getPath(), input.getText().toString());
					currentSelectFolder = null;
				}else{
					app.getFileManager().renameFile(currentSelectFile.getPath(), input.getText().toString());
					currentSelectFile = null;
				}
				reflashTable();
			}
		});
		renameDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			
			}
		});
		renameDialog.show();
	}
	/**
	 * Copies until read returns -1, writing only the count actually read, so a final partial
	 * buffer is written exactly. The streams are left open for the caller to close.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
	/**
	 * Sorts the shown list in place by currentSortIndex, mixing folders and files. Folders are
	 * compared by creation time and files by modify time. For example, with index 0, "b.txt"
	 * against "A.doc" gives a positive compareToIgnoreCase result, so "A.doc" comes first. If OK
	 * is pressed with no choice made (index -1), the time branch runs with multiplier -1, which
	 * puts the newest items first.
	 */
	private void sortFileAndFolderArray(){
		Collections.sort(fileAndFolderArray, new Comparator<Object>(){
			@Override
			public int compare(Object lhs, Object rhs) {
				int result = 0;
				if(currentSortIndex == 0 || currentSortIndex == 1){//by name
					String name1;
					String name2;
					if(lhs instanceof FileData){
						name1 = ((FileData) lhs).getFileName();
					}else{
						name1 = ((FolderData) lhs).getName();
					}
					if(rhs instanceof FileData){
						name2 = ((FileData) rhs).getFileName();
					}else{
						name2 = ((FolderData) rhs).getName();
					}
					
					result = (currentSortIndex == 0 ? 1 : -1) * name1.compareToIgnoreCase(name2);
				}else{
					long time1;
					long time2;
					if(lhs instanceof FileData){
						time1 = ((FileData) lhs).getFileMadifyTime();
					}else{
						time1 = ((FolderData) lhs).getFolderCreateTime();
					}
					if(rhs instanceof FileData){
						time2 = ((FileData) rhs).getFileMadifyTime();
					}else{
						time2 = ((FolderData) rhs).getFolderCreateTime();
					}
					int tmpReult;
					// An explicit three-way comparison keeps the long times out of int arithmetic.
					if(time1 > time2){
						tmpReult = 1;
					}else if(time1 == time2){
						tmpReult = 0;
					}else{
						tmpReult = -1;
					}
					result = tmpReult * (currentSortIndex == 2 ? 1 : -1);
				}

				return result;
			}
		});
		listAdapter.notifyDataSetChanged();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Starts the upload; it is the same step the upload action takes once credentials exist.
	 */
	public void doDialogReturn(){
    	uploadFile();
	}
	/**
	 * Wires the sort, import and search menu items. The sort and import listeners return true,
	 * which consumes the click, so the matching cases in onOptionsItemSelected do not run for
	 * those items.
	 */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
         inflater.inflate(R.menu.file_basic, menu);
         menu.findItem(R.id.action_sort).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				doSort();
				return true;
			}
 
         });
         menu.findItem(R.id.action_import).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				doImport();
				return true;
			}
 
         });
         if(isSearch){
        	 menu.findItem(R.id.action_import).setVisible(false);
         }
         // searchItem is assigned here; the row click handlers read it to decide which list a
         // position refers to.
         searchItem = menu.findItem(R.id.action_search);
         searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
         searchView.setQueryHint(getString(R.string.file_search_hint));
         MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener(){
        	 	
				@Override
				public boolean onMenuItemActionExpand(MenuItem arg0) {
					//entering search mode
					tvEmpty.setText(getString(R.string.file_search_empty));
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem arg0) {
					//switch back to normal mode
					tvEmpty.setText(getString(R.string.file_empty));
					// Collapsing swaps the normal adapter back in and recomputes the empty notice
					// from the normal listing.
					setupNormalFileContents();
					checkEmptyNoticeVisibility();
					return true;
				}
 
         });
         searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

			@Override
			public boolean onQueryTextSubmit(String keyword) {
				// Submit does nothing extra, because the search already runs on every text change.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String keyword) {
				//do the search function
				doSearch(keyword);
				return true;
			}
        	 
         });
 
        super.onCreateOptionsMenu(menu, inflater);
    }
	/**
	 * Marks any running search as interrupted, so its result is discarded, then starts a new one.
	 * An empty keyword only cancels, leaving the last results on screen.
	 */
	private void doSearch(String keyword){
		if(fileSearch != null){
			//kill the old thread
			fileSearch.sendInterruptMessage();
		}
		if(!keyword.equals("")){
			//then run it
			fileSearch = new FileSearch();
			fileSearch.execute(keyword);
		}
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);  
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_sort:
                doSort();
                break;
            case R.id.action_import:
            	doImport();
            	break;
        }
        return true;
    }
	/**
	 * Opens the sort choice with the current order checked. Row clicks only update tmpSortIndex;
	 * OK copies it to currentSortIndex and sorts, while Cancel drops the pending choice.
	 */
	private void doSort(){
		if(sortDialog != null){
			sortDialog.dismiss();
			sortDialog = null;
		}
		tmpSortIndex = currentSortIndex;
		sortDialog = new AlertDialog.Builder(getActivity())
        .setSingleChoiceItems(sortString, currentSortIndex, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				tmpSortIndex = which;
			}})
		.create();
		sortDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				currentSortIndex = tmpSortIndex;
				sortDialog.dismiss();
				tmpSortIndex = -1;
				sortFileAndFolderArray();
			}});
		sortDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sortDialog.dismiss();
				tmpSortIndex = -1;
			}});
		sortDialog.show();
	}
	/**
	 * Works in two steps: a browser dialog picks the source file, then an importer dialog receives
	 * that file as "path" and currentPath as "destination". When the import finishes, the list is
	 * reloaded and a toast is shown. Both dialogs are child fragments of this one.
	 */
	private void doImport(){
		fileExporter = new FileBrowserDialog();
		fileExporter.setOnFileSelectedListener(new FileBrowserDialog.OnFileSelectedListener(){

			@Override
			public void onFileSelected() {
				String fileToImport = fileExporter.getSelectedFilePath();
				Bundle args = new Bundle();
				args.putString("path", fileToImport);
				args.putString("destination", currentPath);
				fileImporter =  new FileImporterDialog();
				fileImporter.setArguments(args);
				fileImporter.setOnFileImportedListener(new FileImporterDialog.OnFileImportedListener(){

					@Override
					public void onFileImported() {
						reflashTable();
						Toast.makeText(getActivity(), getString(R.string.file_imported), Toast.LENGTH_LONG).show();
					}});
				fileImporter.setStyle(R.style.DialogTheme, R.style.DialogTheme);
				fileImporter.show(getChildFragmentManager(), "FILE_DROPPER");
			}});
		fileExporter.setStyle(R.style.DialogTheme, R.style.DialogTheme);
		fileExporter.show(getChildFragmentManager(), "FILE_IMPORTER");
	}
	/**
	 * Runs the file manager's file and folder searches for the keyword under currentPath in the
	 * background. Results list files before folders, the reverse of the normal listing. An
	 * interrupted task returns only what it added before the flag was seen, and onPostExecute then
	 * drops the result entirely; otherwise the result replaces searchResults, gets a new adapter,
	 * and the path label switches to the search label.
	 */
	private class FileSearch extends AsyncTask<String, Void, ArrayList<Object>> {
		cmSearchManager.InterruptHandler interrupt = new cmSearchManager.InterruptHandler();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected ArrayList<Object> doInBackground(String... params) {
			String keyword = params[0];
			ArrayList<FileData> files = app.getFileManager().searchFileByCondition(keyword, currentPath);
			ArrayList<FolderData> folders = app.getFileManager().searchFolderByCondition(keyword, currentPath);
			ArrayList<Object> argh = new ArrayList<Object>();
			if(files != null && !interrupt.interrupted){
				argh.addAll(files);
			}
			if(folders != null && !interrupt.interrupted ){
				argh.addAll(folders);
			}
			return argh;
		}
		@Override
		protected void onPostExecute(ArrayList<Object> result) {
			super.onPostExecute(result);
			try {
				if(!interrupt.interrupted){
				    if(result == null || result.size() <= 0){
				    	//no search results
				    	searchResults = new ArrayList<Object>();
				    	tvEmpty.setVisibility(View.VISIBLE);
				    }else{
				    	searchResults = result;
				    	tvEmpty.setVisibility(View.GONE);
				    }			
				    searchAdapter = new FileViewListAdapter(app, -1, getActivity(), searchResults);
				    list.setAdapter(searchAdapter);
				    tvFilePath.setText(getString(R.string.file_search_dir));
				}
		    } catch (Exception e) {
		    	// Failures while showing results are printed and do not reach the caller.
		    	e.printStackTrace();
		    }
		}
		/**
		 * Only sets the flag; the query already running continues, but its result will be
		 * discarded.
		 */
		public void sendInterruptMessage(){
			interrupt.interrupted = true;
		}
	}
}
