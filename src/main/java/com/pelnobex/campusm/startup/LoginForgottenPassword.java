/*
 * Lets a user ask for a new password by email. The click handler checks that the email field is
 * filled and the device is online, then runs doForgotten on a background thread while a progress
 * dialog shows on cmApp.currentActivity. doForgotten builds a forgottenPassword XML request in the
 * campusm namespace from person, organisation and email fields, and posts it through
 * ServiceConnect. It then reports a fault string, an error description or a success message in
 * dialogs on the UI thread. After the result handling or the caught exception, it posts
 * forgottenReturnRun to close the progress dialog.
 */
package com.pelnobex.campusm.startup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class LoginForgottenPassword extends ActionBarActivity implements View.OnClickListener{

    /**
     * Created by onClick on the UI thread and cleared by forgottenReturnRun after the worker
     * thread finishes.
     */
    private ProgressDialog m_ProgressDialog = null;
    private Runnable loginRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login_forgotpass);
		getSupportActionBar().setTitle("Forgotten Password");
		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_icon));

		// The tag set here is what onClick matches to recognise this button.
		Button loginButton = (Button) findViewById(R.id.forgotten);
	    loginButton.setTag("FORGOTTEN");
	    loginButton.setOnClickListener(this);
	}


    @Override
    public void onClick(View v) {
      // Compares the tag by reference, which matches because both sides are the same string
      // literal and Java interns string literals.
      if (v.getTag() == "FORGOTTEN") {
    	EditText email = (EditText) findViewById(R.id.email);
    	String em = email.getText().toString();
    	// An empty field shows the forgotten-password error dialog and sends no request.
    	if (em != null && !em.equals("")) {
    		InputMethodManager imm = (InputMethodManager)getSystemService(
    			      Context.INPUT_METHOD_SERVICE);
    		// The keyboard is hidden before the progress dialog appears.
    		imm.hideSoftInputFromWindow(email.getApplicationWindowToken(), 0);

    	      if(NetworkHelper.isNetworkConnected(this)) {

		          loginRunnable = new Runnable(){
		            @Override
		          	public void run(){
		          		doForgotten();	
		          	}
		          };
		    
		          // The service call runs off the UI thread, so the screen stays responsive while
		          // the request is in flight.
		          Thread thread =  new Thread(null, loginRunnable, "MagentoBackground");
		          thread.start();
		          // The owning activity is cmApp.currentActivity, which onResume sets to this
		          // activity.
		          m_ProgressDialog = ProgressDialog.show(cmApp.currentActivity,
                          getString(R.string.generic_wait),
                          getString(R.string.generic_loading), true);
    	      }
    	      else {
            	new AlertDialog.Builder(this)	
            	  .setMessage(DataHelper.getDatabaseString("You must be connected to the internet"))
            	  .setPositiveButton(getString(R.string.generic_ok), null)
            	  .show();
    	      }
    	}
    	else {
        	new AlertDialog.Builder(this)	
        	  .setMessage(getString(R.string.login_forgotten_password_error))
        	  .setPositiveButton(getString(R.string.generic_ok), null)
        	  .show();
    	}
      }
		
    }

    
    private void doForgotten() {
    	cmApp app = (cmApp) getApplication();
    	
    	try {
        	// The worker thread reads the email field itself rather than receiving the value from
        	// onClick.
        	EditText email = (EditText) findViewById(R.id.email);
        	String em = email.getText().toString();
	   		ServiceConnect sc = new ServiceConnect();
    		Document document = DocumentHelper.createDocument();
    	    Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
    	    QName qn = new QName("forgottenPassword",ns);
    	    Element root = document.addElement(qn);
    	    
      	    // A null or empty personId is sent as an empty element, so the request carries a
      	    // personId tag in either case.
      	    if (app.personId == null || app.personId.equals("")) {
        		NetworkHelper.createdom4jElementWithContent(root, "personId", "");
      	    }
      	    else {
        		NetworkHelper.createdom4jElementWithContent(root, "personId", app.personId);		    		
      	    }
      	    // The organisation values come from the app's default properties, which are shared by
      	    // every request this screen makes.
      	    NetworkHelper.createdom4jElementWithContent(root, "orgCode", app.defaults.getProperty("orgCode"));
      	    NetworkHelper.createdom4jElementWithContent(root, "orgMobilePassword", app.defaults.getProperty("orgMobilePassword"));
      	    NetworkHelper.createdom4jElementWithContent(root, "roleCode", app.defaults.getProperty("roleCode"));
     	    NetworkHelper.createdom4jElementWithContent(root, "emailAddress", em);

	   		sc.app = app;
    		sc.dom4jpayload = document;
    		// The endpoint is baseURL with "/forgottenPassword" appended, with no check for a
    		// trailing slash.
    		sc.url = app.defaults.getProperty("baseURL")+"/forgottenPassword";
    		final HashMap<String,Object> serviceResults = sc.callService();
	    	// faultstring and returnStatus are checked separately, so a response carrying both
	    	// shows two dialogs.
	    	if (serviceResults.get("faultstring")!=null) {
	    		this.runOnUiThread(new Runnable(){
					@Override
					public void run(){
    			  	new AlertDialog.Builder(LoginForgottenPassword.this)	
    			  	  .setMessage((String) serviceResults.get("faultstring"))
    		    	  .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
    		    	  .show();
    				}
    		    });
	    	}
    		// returnStatus is a nested map. Any type other than E or S shows no message, and only
    		// the progress dialog is closed.
    		if (serviceResults.get("returnStatus") != null) {
    			// The "type" value is compared with "E" and "S" by content. A null type throws and
    			// is reported by the catch below.
    			if (((HashMap) serviceResults.get("returnStatus")).get("type").equals("E")) {
    				this.runOnUiThread(new Runnable(){
    					@Override
    					public void run(){
    	    			  	new AlertDialog.Builder(LoginForgottenPassword.this)	
    	    			  	  .setMessage(
    	    			  			(String) 
    		    			  		((HashMap) serviceResults.get("returnStatus")).get("desc"))
    	    		    	  .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
    	    		    	  .show();
    	    				}
    	    		    });
        		}
        		else if (((HashMap) serviceResults.get("returnStatus")).get("type").equals("S")) {
    				this.runOnUiThread(new Runnable(){
    					@Override
    					public void run(){
    	    			  	new AlertDialog.Builder(LoginForgottenPassword.this)	
    	    			  	  .setMessage(
	    	    			  	DataHelper.getDatabaseString
	    	    			  		("A message containing a new password has been sent to your registered email address")) 
    	    		    	  .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
    	    		    	  .show();
    	    				}
    	    		    });
        		}
    		}
    	} 
        catch (Exception e) {
        	// Any exception lands here, including a null result from callService or a missing
        	// default property, and the user sees a generic retry message.
        	e.printStackTrace();
    		this.runOnUiThread(new Runnable(){
				@Override
				public void run(){
			  	new AlertDialog.Builder(LoginForgottenPassword.this)	
			  	  .setMessage(DataHelper.getDatabaseString("Your request could not be completed, please try again"))
		    	  .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
		    	  .show();
				}
		    });
    	}

    	// Posted after the result handling or the catch, so the progress dialog is closed
    	// whichever branch ran.
    	runOnUiThread(forgottenReturnRun);
    }
    
    
    /**
     * The empty catch also absorbs the NullPointerException raised when m_ProgressDialog is
     * already null.
     */
    private Runnable forgottenReturnRun = new Runnable() {

		@Override
		public void run() {
	    	try {m_ProgressDialog.dismiss();
	    	m_ProgressDialog=null;}
	    	catch (Exception e) {}
		}
	    	
	    };
    
    
	@Override
	public void onResume() {
	    super.onResume();
        // Makes this activity the owner of the progress dialog that onClick shows.
        cmApp.currentActivity = this;
	    
	}

}
