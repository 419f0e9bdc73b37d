/*
 * Collects a person's details on a form, checks them and hands them to the application object on a
 * background thread. onCreate fills the spinners from string-array resources and prefills name and
 * email from the application, while one shared listener class keeps the six subject spinners from
 * offering a subject already chosen in another. Pressing save runs doSave, which checks required
 * fields in a fixed order, packs the values into a string map and, when a network is present,
 * passes it to doSaveDetails on a new thread. That thread posts saveDone or saveNotDone back to
 * the UI thread, and both check mDestroyed, which onDestroy sets, before touching any dialog. The
 * birth date is held in mYear, mMonth and mDay, set by the date picker and shown through
 * updateDisplay.
 */
package com.pelnobex.campusm.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class StaffsEnterStudentDetails extends ActionBarActivity implements View.OnClickListener {
	
	/**
	 * Shared by doSave, which shows it, by the two result runnables and by onDestroy, which
	 * dismiss it; all of these run on the UI thread, and each sets it back to null after
	 * dismissing so it is not dismissed twice.
	 */
	private ProgressDialog m_ProgressDialog = null; 
	private Runnable saveRunnable;
	/**
	 * Set by onDestroy so that a save result arriving after the activity is gone does not try to
	 * dismiss the progress dialog or show an alert.
	 */
	private boolean mDestroyed = false;
	/**
	 * Birth date parts from the date picker; mMonth is zero-based as in Calendar and DatePicker,
	 * so January is 0.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	
	/**
	 * Kept as fields, not locals, so that subOnItemSelectedListener can clear and refill each
	 * subject spinner's list whenever any subject choice changes.
	 */
	private ArrayAdapter<CharSequence> sub1adapter;
	private ArrayAdapter<CharSequence> sub2adapter;
	private ArrayAdapter<CharSequence> sub3adapter;
	private ArrayAdapter<CharSequence> sub4adapter;
	private ArrayAdapter<CharSequence> sub5adapter;
	private ArrayAdapter<CharSequence> sub6adapter;
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the date picker.
	 */
	static final int DATE_DIALOG_ID = 0;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.staffsenteruserdetails);
	    
	    // The launching intent must carry extras: getExtras() returns null when there are none,
	    // and this line would then throw.
	    String title = this.getIntent().getExtras().getString("desc");
	    this.setTitle(title);
	    
	    Spinner tspinner = (Spinner) findViewById(R.id.title);
	    ArrayAdapter<CharSequence> tadapter = ArrayAdapter.createFromResource(this, R.array.title_array, android.R.layout.simple_spinner_item);
	    tadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    tspinner.setAdapter(tadapter);	
	    
	    Spinner gspinner = (Spinner) findViewById(R.id.gender);
	    ArrayAdapter<CharSequence> gadapter = ArrayAdapter.createFromResource(this, R.array.gender_array, android.R.layout.simple_spinner_item);
	    gadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    gspinner.setAdapter(gadapter);
	    
	    Spinner syspinner = (Spinner) findViewById(R.id.startyear);
	    ArrayAdapter<CharSequence> syadapter = ArrayAdapter.createFromResource(this, R.array.startyear_array, android.R.layout.simple_spinner_item);
	    syadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    syspinner.setAdapter(syadapter);
	    
	    Spinner dnspinner = (Spinner) findViewById(R.id.doingnow);
	    ArrayAdapter<CharSequence> dnadapter = ArrayAdapter.createFromResource(this, R.array.doingnow_array, android.R.layout.simple_spinner_item);
	    dnadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    dnspinner.setAdapter(dnadapter);
	    
	    Spinner whspinner = (Spinner) findViewById(R.id.wherehear);
	    ArrayAdapter<CharSequence> whadapter = ArrayAdapter.createFromResource(this, R.array.wherehear_array, android.R.layout.simple_spinner_item);
	    whadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    whspinner.setAdapter(whadapter);
	    
	    Spinner stspinner = (Spinner) findViewById(R.id.typeofstudy);
	    ArrayAdapter<CharSequence> stadapter = ArrayAdapter.createFromResource(this, R.array.studytype_array, android.R.layout.simple_spinner_item);
	    stadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    stspinner.setAdapter(stadapter);
	    
	    Spinner sub1spinner = (Spinner) findViewById(R.id.subject1);
	    Spinner sub2spinner = (Spinner) findViewById(R.id.subject2);
	    Spinner sub3spinner = (Spinner) findViewById(R.id.subject3);
	    Spinner sub4spinner = (Spinner) findViewById(R.id.subject4);
	    Spinner sub5spinner = (Spinner) findViewById(R.id.subject5);
	    Spinner sub6spinner = (Spinner) findViewById(R.id.subject6);
	    // Each spinner gets its own ArrayList copy because Arrays.asList gives a fixed-size list,
	    // and the adapters built on these lists are later cleared and refilled, which needs a
	    // resizable list; separate copies also let each spinner hold different contents.
	    ArrayList<String> subjects1 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
	    ArrayList<String> subjects2 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
	    ArrayList<String> subjects3 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
	    ArrayList<String> subjects4 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
	    ArrayList<String> subjects5 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
	    ArrayList<String> subjects6 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
	    
	    // The double cast gets the List<String> past the generic type check; it works because
	    // every String is a CharSequence and generic types are erased at run time.
	    sub1adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, (ArrayList<CharSequence>) (ArrayList<?>) subjects1);
	    sub1adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sub1spinner.setAdapter(sub1adapter);
	    // Each subject spinner gets its own instance, but all instances rebuild all six lists, so
	    // a change in any one spinner updates the others.
	    sub1spinner.setOnItemSelectedListener(new subOnItemSelectedListener());
	    
	    sub2adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, (ArrayList<CharSequence>) (ArrayList<?>) subjects2);
	    sub2adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sub2spinner.setAdapter(sub2adapter);
	    sub2spinner.setOnItemSelectedListener(new subOnItemSelectedListener());
	    
	    sub3adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, (ArrayList<CharSequence>) (ArrayList<?>) subjects3);
	    sub3adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sub3spinner.setAdapter(sub3adapter);
	    sub3spinner.setOnItemSelectedListener(new subOnItemSelectedListener());
	    
	    sub4adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, (ArrayList<CharSequence>) (ArrayList<?>) subjects4);
	    sub4adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sub4spinner.setAdapter(sub4adapter);
	    sub4spinner.setOnItemSelectedListener(new subOnItemSelectedListener());
	    
	    sub5adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, (ArrayList<CharSequence>) (ArrayList<?>) subjects5);
	    sub5adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sub5spinner.setAdapter(sub5adapter);
	    sub5spinner.setOnItemSelectedListener(new subOnItemSelectedListener());
	    
	    sub6adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, (ArrayList<CharSequence>) (ArrayList<?>) subjects6);
	    sub6adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sub6spinner.setAdapter(sub6adapter);
	    sub6spinner.setOnItemSelectedListener(new subOnItemSelectedListener());
	    
	    EditText dob = (EditText) findViewById(R.id.dob);
		// Start values for the date picker only (1 January 1985, month 0); the dob field itself
		// stays empty until a date is picked, which is what doSave and willEditingBeLost test.
		mYear = 1985;
		mMonth = 0;
		mDay = 1;
		dob.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Uses the managed dialog mechanism: the first call builds the picker in
	        	// onCreateDialog, and later calls show that same dialog again.
	        	showDialog(DATE_DIALOG_ID);
	        }
		});
	    
	    cmApp app = (cmApp) getApplicationContext();
		EditText forename = (EditText) this.findViewById(R.id.forename);
		// Prefills from values stored on the application object; willEditingBeLost compares
		// against the same values, so leaving them unchanged does not count as an edit.
		forename.setText(app.firstName);
		EditText surname = (EditText) this.findViewById(R.id.surname);
		surname.setText(app.surname);
		EditText email = (EditText) this.findViewById(R.id.email);	
		email.setText(app.email);
		
		Button save = (Button) this.findViewById(R.id.save);
		// onClick identifies the save button by this tag, not by its id.
		save.setTag("save");
		
		save.setOnClickListener(this);
		
	}
    
    @Override
	public void onResume() {
		super.onResume();
		// Moves focus off the forename field onto the layout container, so that no text field is
		// focused when the form appears.
		EditText formtextview = (EditText) this.findViewById(R.id.forename);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout_focus);
		formtextview.clearFocus();
		linearLayout.requestFocus();
	}   
	
	
	 
	public void onClick(View v) {
		// This listener is only attached to the save button here, so getTag() is non-null for
		// every view that reaches it.
		if (v.getTag().equals("save")) {
			doSave();
		}
			
	}
	
	private void showAlert(String title,String message) {
	    // One-button alert; a null listener means OK just closes it.
	    new AlertDialog.Builder(StaffsEnterStudentDetails.this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(DataHelper.getDatabaseString("OK"), null)
        .show();
	}
	
	private void doSave() {
		
		// Check the required fields before submitting
		EditText forename = (EditText) this.findViewById(R.id.forename);
		// Each required check shows an alert, moves focus to the field and returns at the first
		// failure, so only one problem is reported per press and nothing is sent. Only exactly
		// empty text fails; text of only spaces passes.
		if (forename.getText().toString().equals("")) {
			showAlert(DataHelper.getDatabaseString("Information Missing"),DataHelper.getDatabaseString("Please enter the first name"));
			forename.requestFocus();
			return;
		}
		EditText surname = (EditText) this.findViewById(R.id.surname);
		if (surname.getText().toString().equals("")) {
			showAlert(DataHelper.getDatabaseString("Information Missing"),DataHelper.getDatabaseString("Please enter the last name"));
			surname.requestFocus();
			return;
		}
		
		EditText dob = (EditText) this.findViewById(R.id.dob);
		if (dob.getText().toString().equals("")) {
			// The date of birth has its own alert because its OK button opens the date picker
			// instead of focusing the field.
			new AlertDialog.Builder(StaffsEnterStudentDetails.this)
	        .setTitle(DataHelper.getDatabaseString("Information Missing"))
	        .setMessage(DataHelper.getDatabaseString("Please enter the date of birth"))
	        .setPositiveButton(DataHelper.getDatabaseString("OK"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	               showDialog(DATE_DIALOG_ID);
	            }
	         })
	        .show();
			return;
		}
		
		EditText email = (EditText) this.findViewById(R.id.email);
		// Any text containing an @ passes, for example "x@"; only empty text or text without @ is
		// rejected.
		if (((email.getText().toString().equals("")) || !email.getText().toString().contains("@"))) {
			showAlert(DataHelper.getDatabaseString("Information Missing"),DataHelper.getDatabaseString("Please enter a valid email address"));
			email.requestFocus();
			return;
		}
		
		EditText address1 = (EditText) this.findViewById(R.id.street1);
		if (address1.getText().toString().equals("")) {
			showAlert(DataHelper.getDatabaseString("Information Missing"),DataHelper.getDatabaseString("Please enter address line 1"));
			address1.requestFocus();
			return;
		}
		
		EditText address2 = (EditText) this.findViewById(R.id.street2);
		if (address2.getText().toString().equals("")) {
			showAlert(DataHelper.getDatabaseString("Information Missing"),DataHelper.getDatabaseString("Please enter address line 2"));
			address2.requestFocus();
			return;
		}
		
		EditText postcode = (EditText) this.findViewById(R.id.postcode);
		if (postcode.getText().toString().equals("")) {
			showAlert(DataHelper.getDatabaseString("Information Missing"),DataHelper.getDatabaseString("Please enter the postcode"));
			postcode.requestFocus();
			return;
		}
		
		final Spinner subject1 = (Spinner) this.findViewById(R.id.subject1);
		// The spinners hold Strings from subject_array, so the cast from getSelectedItem() holds.
		final String subject1txt = (String) subject1.getSelectedItem();	
		// The selected text is compared with the localized "Not Specified" string from DataHelper,
		// so the check depends on that text matching the array entry.
		if (subject1txt.equals(DataHelper.getDatabaseString("Not Specified"))) {
			new AlertDialog.Builder(StaffsEnterStudentDetails.this)
	        .setTitle(DataHelper.getDatabaseString("Information Missing"))
	        .setMessage(DataHelper.getDatabaseString("Please enter subject 1"))
	        .setPositiveButton(DataHelper.getDatabaseString("OK"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	               // performClick on a Spinner opens its drop-down list, taking the user straight
	               // to the choice.
	               subject1.performClick();
	            }
	         })
	        .show();
			return;
		}
		
		Spinner pTitle = (Spinner) this.findViewById(R.id.title);
		// Title and start year are sent as selected, even at position 0, while the optional
		// spinners below send an empty string when left at position 0.
		String personTitle = (String) pTitle.getSelectedItem();
		
		Spinner pGender = (Spinner) this.findViewById(R.id.gender);
		String personGender = "";
		// Position 0 counts as no choice: for example, gender left on its first entry sends ""
		// rather than that entry's text.
		if (pGender.getSelectedItemPosition()>0) {
			personGender = (String) pGender.getSelectedItem();
		}
		
		Spinner sub2 = (Spinner) this.findViewById(R.id.subject2);
		String subject2 = "";
		if (sub2.getSelectedItemPosition()>0) {
			subject2 = (String) sub2.getSelectedItem();
		}
		
		Spinner sub3 = (Spinner) this.findViewById(R.id.subject3);
		String subject3 = "";
		if (sub3.getSelectedItemPosition()>0) {
			subject3 = (String) sub3.getSelectedItem();
		}
		
		Spinner sub4 = (Spinner) this.findViewById(R.id.subject4);
		String subject4 = "";
		if (sub4.getSelectedItemPosition()>0) {
			subject4 = (String) sub4.getSelectedItem();
		}
		
		Spinner sub5 = (Spinner) this.findViewById(R.id.subject5);
		String subject5 = "";
		if (sub5.getSelectedItemPosition()>0) {
			subject5 = (String) sub5.getSelectedItem();
		}
		
		Spinner sub6 = (Spinner) this.findViewById(R.id.subject6);
		String subject6 = "";
		if (sub6.getSelectedItemPosition()>0) {
			subject6 = (String) sub6.getSelectedItem();
		}
		
		Spinner sYear = (Spinner) this.findViewById(R.id.startyear);
		String startYear = (String) sYear.getSelectedItem(); 
		
		Spinner dNow = (Spinner) this.findViewById(R.id.doingnow);
		String doingNow = "";
		if (dNow.getSelectedItemPosition()>0) {
		    doingNow = (String) dNow.getSelectedItem();
		}
		
		Spinner tStudy = (Spinner) this.findViewById(R.id.typeofstudy);
		String studyArea = "";
		if (tStudy.getSelectedItemPosition()>0) {
			studyArea = (String) tStudy.getSelectedItem();
		}
		
		Spinner wHear = (Spinner) this.findViewById(R.id.wherehear);
		String whereHear = "";
		if (wHear.getSelectedItemPosition()>0) {
			whereHear = (String) wHear.getSelectedItem();
		}
		
		// Starts from the current instant and overwrites only year, month and day, so the
		// timestamp keeps today's time of day; for example, a pick of 15 March 1990 gives mMonth 2
		// and a date of 1990-03-15.
		Calendar dobCal = Calendar.getInstance();
		dobCal.set(Calendar.YEAR,mYear);
		dobCal.set(Calendar.MONTH,mMonth);
		dobCal.set(Calendar.DAY_OF_MONTH,mDay);
		
		EditText phonenum = (EditText) this.findViewById(R.id.phonenumber);
		EditText mobilenum = (EditText) this.findViewById(R.id.mobile);
		EditText address3 = (EditText) this.findViewById(R.id.street3);
		EditText town = (EditText) this.findViewById(R.id.town);
		EditText county = (EditText) this.findViewById(R.id.county);
		CheckBox citizen = (CheckBox) this.findViewById(R.id.ukeucitizen);
		CheckBox permanent = (CheckBox) this.findViewById(R.id.permanent);
		CheckBox competition = (CheckBox) this.findViewById(R.id.prizedraw);
		CheckBox sendguide = (CheckBox) this.findViewById(R.id.sendguide);
		CheckBox placebooking = (CheckBox) this.findViewById(R.id.placebooking);
		CheckBox moreinfo = (CheckBox) this.findViewById(R.id.moreinfo);
		
		final HashMap<String,String> personItem = new HashMap<String,String>();
		// Both timestamps go through DateHelper.getTimeStamp, so they share one format.
		personItem.put("currentDateTime",DateHelper.getTimeStamp(Calendar.getInstance()));
		personItem.put("title", personTitle);
		personItem.put("firstName", forename.getText().toString());
		personItem.put("lastName", surname.getText().toString());
		personItem.put("sex", personGender);
		personItem.put("dateOfBirth",DateHelper.getTimeStamp(dobCal));
		personItem.put("emailAddress", email.getText().toString());
		personItem.put("telNo", phonenum.getText().toString());
		personItem.put("mobileNo", mobilenum.getText().toString());
		personItem.put("addressLine1", address1.getText().toString());
		personItem.put("addressLine2", address2.getText().toString());
		personItem.put("addressLine3", address3.getText().toString());
		personItem.put("addressLine4", town.getText().toString());
		personItem.put("addressLine5", county.getText().toString());
		personItem.put("postCode", postcode.getText().toString());
		// Checkboxes are sent as "Y" or "N" strings, never left out, so every key is present in
		// the map.
		if (citizen.isChecked()) {
			personItem.put("euCitizen", "Y");
		} else {
			personItem.put("euCitizen", "N");
		}
		if (permanent.isChecked()) {
			personItem.put("ukResident", "Y");
		} else {
			personItem.put("ukResident", "N");
		}
	    personItem.put("subject1", subject1txt);
	    personItem.put("subject2", subject2);
	    personItem.put("subject3", subject3);
	    personItem.put("subject4", subject4);
	    personItem.put("subject5", subject5);
	    personItem.put("subject6", subject6);
		personItem.put("courseStartYear",startYear);
		personItem.put("currentCourse", doingNow);
		personItem.put("studyInterest", studyArea);
		personItem.put("whereDidYouHearAboutUs", whereHear);
		if (competition.isChecked()) {
			personItem.put("competition", "Y");
		} else {
			personItem.put("competition", "N");
		}
		if (sendguide.isChecked()) {
			personItem.put("requestedSubjectInfo", "Y");
		} else {
			personItem.put("requestedSubjectInfo", "N");
		}
		if (placebooking.isChecked()) {
			personItem.put("placeBooking", "Y");
		} else {
			personItem.put("placeBooking", "N");
		}
		if (moreinfo.isChecked()) {
			personItem.put("contactConsent", "Y");
		} else {
			personItem.put("contactConsent", "N");
		}
		
		// The network check comes after the map is built, so the form stays filled and the user
		// can press save again once connected.
		if (!NetworkHelper.isNetworkConnected(StaffsEnterStudentDetails.this)) {
			this.showAlert(DataHelper.getDatabaseString("Network Missing"),DataHelper.getDatabaseString("You must be connected to the internet to submit your entry"));
			return;
		}

		// Captures the final map so the background thread sends exactly the values read on the UI
		// thread; no views are read off the UI thread.
		saveRunnable = new Runnable() {
			public void run() {
				doSaveDetails(personItem);
			}
		};
		// Shown before the thread starts, so the dialog already exists when a result runnable
		// tries to dismiss it. The true argument makes it indeterminate.
		m_ProgressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString("Please wait..."), DataHelper.getDatabaseString("Submitting details..."), true);
     	// A new thread per press; the progress dialog covers the screen while it runs, which keeps
     	// the form from being sent twice from the UI.
     	Thread thread =  new Thread(null, saveRunnable, "saveBackground");
     	thread.start();
		
	}
	
	/**
	 * Runs on the background thread: calls the application's saveStudentData and hands the outcome
	 * back to the UI thread, since dialogs may only be touched there.
	 */
	private void doSaveDetails(HashMap<String,String> personItem) {
		cmApp app = (cmApp) getApplication();
		if (app.saveStudentData(personItem)) {
			runOnUiThread(saveDone);
		} else {
			runOnUiThread(saveNotDone);
		}
		
	}
	
	/**
	 * Runs on the UI thread after a successful save: returns at once if the activity was
	 * destroyed, otherwise dismisses the progress dialog and shows a message whose OK button
	 * closes the activity.
	 */
	private Runnable saveDone = new Runnable() {
   		public void run() {
   			if (mDestroyed) {
   				return;
   			}
   			if (m_ProgressDialog != null) {
   				// Any exception from dismiss is swallowed, so a dialog whose window is already
   				// gone does not stop the success message.
   				try {
    	 			m_ProgressDialog.dismiss();
    	 			m_ProgressDialog = null;
   				} catch (Exception e) {}
       	 	}
   			new AlertDialog.Builder(StaffsEnterStudentDetails.this)
			.setMessage(DataHelper.getDatabaseString("Details Submitted Successfully"))
			.setPositiveButton(DataHelper.getDatabaseString("OK"), new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int id) {
		        	 StaffsEnterStudentDetails.this.finish();
		         }
       		}).show();
       		
   		}
    };
    
    /**
     * Runs on the UI thread after a failed save: same guard and dismissal as saveDone, but the
     * alert only closes, leaving the form filled so the user can press save again.
     */
    private Runnable saveNotDone = new Runnable() {
   		public void run() {
   			if (mDestroyed) {
   				return;
   			}
   			if (m_ProgressDialog != null) {
				try {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				} catch (Exception e) {}
			}
   			new AlertDialog.Builder(StaffsEnterStudentDetails.this)
   			.setMessage(DataHelper.getDatabaseString("There was a problem saving your details, please try again."))
   			.setPositiveButton(DataHelper.getDatabaseString("OK"), null).show();
   		}
   	};
	
	
	
	@Override
	protected void onDestroy() {
		// Set before dismissing so that a result runnable queued after this point returns without
		// touching dialogs.
		mDestroyed = true;
		if (m_ProgressDialog != null) {
			try {
				m_ProgressDialog.dismiss();
			} catch (Exception e) {}
			m_ProgressDialog = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case DATE_DIALOG_ID:
	        return new DatePickerDialog(this,
	                    mDateSetListener,
	                    mYear, mMonth, mDay);
	    }
	    return null;
	}
	
	/**
	 * Field initializer, so it exists before onCreateDialog first uses it.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	    new DatePickerDialog.OnDateSetListener() {
	        public void onDateSet(DatePicker view, int year, 
	                              int monthOfYear, int dayOfMonth) {
	            // Stores the picked date before updateDisplay reads it; monthOfYear is zero-based,
	            // matching what the Calendar calls expect.
	            mYear = year;
	            mMonth = monthOfYear;
	            mDay = dayOfMonth;
	            updateDisplay();
	        }
	    };
	    
	// updates the date in the date field.
    private void updateDisplay() {
        cmApp app = (cmApp) getApplication();
    	EditText dob = (EditText) this.findViewById(R.id.dob);
        
        // Same construction as in doSave, so the shown date and the sent date come from the same
        // three fields.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR,mYear);
        cal.set(Calendar.MONTH,mMonth);
        cal.set(Calendar.DAY_OF_MONTH,mDay);
        Date bd = cal.getTime();
        // Formatting is delegated to the application's getDateFormat with the "dateFormat" key, so
        // the shown text follows that setting rather than a fixed pattern.
        String time = app.getDateFormat("dateFormat", bd, this);
    	dob.setText(time);
        
    }
    
    @Override
    public void onBackPressed() {
    	
    	// Asks for confirmation only when something was entered; Yes calls the superclass back
    	// handling directly, because calling this method again would show the dialog again.
    	if (willEditingBeLost()) {
	    	new AlertDialog.Builder(StaffsEnterStudentDetails.this)
	        .setTitle("Are you sure you wish to cancel?")
	        .setMessage(DataHelper.getDatabaseString("There is unsaved information, if you continue this will be lost."))
	        .setPositiveButton(DataHelper.getDatabaseString("Yes"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	               StaffsEnterStudentDetails.super.onBackPressed();
	            }
	        })
	        .setNegativeButton(DataHelper.getDatabaseString("No"),null)
	        .show();
    	} else {
    		super.onBackPressed();
    	}
    }
    
    /**
     * True when any field differs from its starting state: name and email count only when
     * non-empty and different from the application's prefill, so a cleared name does not count;
     * other text fields count when non-empty; spinners count when not on position 0. The subject
     * lists always keep entry 0 after filtering, so position 0 keeps the same meaning there.
     */
    private boolean willEditingBeLost() {
    	cmApp app = (cmApp) getApplication();

    	EditText forename = (EditText) this.findViewById(R.id.forename);	
    	EditText surname = (EditText) this.findViewById(R.id.surname);
    	EditText dob = (EditText) this.findViewById(R.id.dob);
    	EditText email = (EditText) this.findViewById(R.id.email);	
    	EditText address1 = (EditText) this.findViewById(R.id.street1);
    	EditText address2 = (EditText) this.findViewById(R.id.street2);
    	EditText postcode = (EditText) this.findViewById(R.id.postcode);
    	Spinner subject1 = (Spinner) this.findViewById(R.id.subject1);	
    	Spinner pTitle = (Spinner) this.findViewById(R.id.title);
    	Spinner pGender = (Spinner) this.findViewById(R.id.gender);
    	Spinner sub2 = (Spinner) this.findViewById(R.id.subject2);
    	Spinner sub3 = (Spinner) this.findViewById(R.id.subject3);
    	Spinner sub4 = (Spinner) this.findViewById(R.id.subject4);
    	Spinner sub5 = (Spinner) this.findViewById(R.id.subject5);
    	Spinner sub6 = (Spinner) this.findViewById(R.id.subject6);	
    	Spinner sYear = (Spinner) this.findViewById(R.id.startyear);
    	Spinner dNow = (Spinner) this.findViewById(R.id.doingnow);
    	Spinner tStudy = (Spinner) this.findViewById(R.id.typeofstudy);
    	Spinner wHear = (Spinner) this.findViewById(R.id.wherehear);
    	EditText phonenum = (EditText) this.findViewById(R.id.phonenumber);
    	EditText mobilenum = (EditText) this.findViewById(R.id.mobile);
    	EditText address3 = (EditText) this.findViewById(R.id.street3);
    	EditText town = (EditText) this.findViewById(R.id.town);
    	EditText county = (EditText) this.findViewById(R.id.county);
    	
    	// Prefilled name and email only count as edits once they differ from the stored values
		return (!forename.getText().toString().equals("")&&!forename.getText().toString().equals(app.firstName))
		||(!surname.getText().toString().equals("")&&!surname.getText().toString().equals(app.surname))
		||(!dob.getText().toString().equals(""))
		||(!email.getText().toString().equals("")&&!email.getText().toString().equals(app.email))
		||(!address1.getText().toString().equals(""))||(!address2.getText().toString().equals(""))
		||(!address3.getText().toString().equals(""))||(!town.getText().toString().equals(""))
		||(!county.getText().toString().equals(""))
		||(!postcode.getText().toString().equals(""))
		||(!phonenum.getText().toString().equals(""))
		||(!mobilenum.getText().toString().equals(""))
		||(!(subject1.getSelectedItemPosition()==0)||!(pTitle.getSelectedItemPosition()==0)||!(pGender.getSelectedItemPosition()==0)||!(sub2.getSelectedItemPosition()==0)||!(sub3.getSelectedItemPosition()==0)||!(sub4.getSelectedItemPosition()==0)||!(sub5.getSelectedItemPosition()==0)||!(sub6.getSelectedItemPosition()==0)||!(sYear.getSelectedItemPosition()==0)||!(dNow.getSelectedItemPosition()==0)||!(tStudy.getSelectedItemPosition()==0)||!(wHear.getSelectedItemPosition()==0));
    }
    
    
    /**
     * Shared by all six subject spinners: on any selection it rebuilds every subject list from a
     * fresh copy of subject_array, each without the subjects chosen in the other five spinners,
     * then selects each spinner's own choice again at its new position.
     */
    public class subOnItemSelectedListener implements AdapterView.OnItemSelectedListener
	{
	      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	      {
	    	// Fresh full copies each time, so a subject freed in one spinner comes back to the
	    	// others' lists.
	    	ArrayList<String> subjects1 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
		   	ArrayList<String> subjects2 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
		    ArrayList<String> subjects3 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
		    ArrayList<String> subjects4 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
		    ArrayList<String> subjects5 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
		    ArrayList<String> subjects6 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
	    	  
	    	Spinner sub1spinner = (Spinner) StaffsEnterStudentDetails.this.findViewById(R.id.subject1);
    	   	Spinner sub2spinner = (Spinner) StaffsEnterStudentDetails.this.findViewById(R.id.subject2);
    	   	Spinner sub3spinner = (Spinner) StaffsEnterStudentDetails.this.findViewById(R.id.subject3);
    	   	Spinner sub4spinner = (Spinner) StaffsEnterStudentDetails.this.findViewById(R.id.subject4);
    	   	Spinner sub5spinner = (Spinner) StaffsEnterStudentDetails.this.findViewById(R.id.subject5);
    	   	Spinner sub6spinner = (Spinner) StaffsEnterStudentDetails.this.findViewById(R.id.subject6);
    	   	
    	   	// All six choices are read before any list is rebuilt, so every filter uses the
    	   	// selections as they stood when this call began.
    	   	String sub1text = (String) sub1spinner.getSelectedItem();
    	   	String sub2text = (String) sub2spinner.getSelectedItem();
    	   	String sub3text = (String) sub3spinner.getSelectedItem();
    	   	String sub4text = (String) sub4spinner.getSelectedItem();
    	   	String sub5text = (String) sub5spinner.getSelectedItem();
    	   	String sub6text = (String) sub6spinner.getSelectedItem();
    	   	
    	   	// Each list drops the subjects chosen in the other spinners
    	   	for(int index=(subjects1.size()-1);index>0;--index) {
    	   	    if (subjects1.get(index).equals(sub2text)) {
    	   	    	subjects1.remove(index);
    	   	    }
    	   	    else if (subjects1.get(index).equals(sub3text)) {
    	   	    	subjects1.remove(index);
    	   	    }
    	   	    else if (subjects1.get(index).equals(sub4text)) {
    	   	    	subjects1.remove(index);
    	   	    }
    	   	    else if (subjects1.get(index).equals(sub5text)) {
    	   	    	subjects1.remove(index);
    	   	    }
    	   	    else if (subjects1.get(index).equals(sub6text)) {
    	   	    	subjects1.remove(index);
    	   	    }
    	   	}
    	   	
    	   	// Clearing and refilling the adapter updates the list the spinner shows;
    	   	// notifyDataSetChanged then redraws it.
    	   	sub1adapter.clear();
    	   	for(int index=0;index<subjects1.size();index++) {
    	   	    sub1adapter.add(subjects1.get(index));
    	   	}
    	   	sub1adapter.notifyDataSetChanged();
    	   	// The spinner's own choice is not among the removed texts while no other spinner holds
    	   	// the same entry, so indexOf finds it; in the example above C moves from position 3 to
    	   	// 2 and the selection follows it.
    	   	int sub1sel = subjects1.indexOf(sub1text); 
    	   	sub1spinner.setSelection(sub1sel);
    	   	
    	   	// Same filtering as for list 1, excluding the choices of spinners 1, 3, 4, 5 and 6.
    	   	for(int index=(subjects2.size()-1);index>0;--index) {
    	   		if (subjects2.get(index).equals(sub1text)) {
    	   	    	subjects2.remove(index);
    	   	    }
    	   	    else if (subjects2.get(index).equals(sub3text)) {
    	   	    	subjects2.remove(index);
    	   	    }
    	   	    else if (subjects2.get(index).equals(sub4text)) {
    	   	    	subjects2.remove(index);
    	   	    }
    	   	    else if (subjects2.get(index).equals(sub5text)) {
    	   	    	subjects2.remove(index);
    	   	    }
    	   	    else if (subjects2.get(index).equals(sub6text)) {
    	   	    	subjects2.remove(index);
    	   	    }
    	   	}
    	   	sub2adapter.clear();
    	   	for(int index=0;index<subjects2.size();index++) {
    	   	    sub2adapter.add(subjects2.get(index));
    	   	}
    	   	sub2adapter.notifyDataSetChanged();
    	   	int sub2sel = subjects2.indexOf(sub2text); 
    	   	sub2spinner.setSelection(sub2sel);
    	   	
    	   	// Same filtering, excluding the choices of spinners 1, 2, 4, 5 and 6.
    	   	for(int index=(subjects3.size()-1);index>0;--index) {
    	   		if (subjects3.get(index).equals(sub1text)) {
    	   	    	subjects3.remove(index);
    	   	    }
    	   	    else if (subjects3.get(index).equals(sub2text)) {
    	   	    	subjects3.remove(index);
    	   	    }
    	   	    else if (subjects3.get(index).equals(sub4text)) {
    	   	    	subjects3.remove(index);
    	   	    }
    	   	    else if (subjects3.get(index).equals(sub5text)) {
    	   	    	subjects3.remove(index);
    	   	    }
    	   	    else if (subjects3.get(index).equals(sub6text)) {
    	   	    	subjects3.remove(index);
    	   	    }
    	   	}
    	   	sub3adapter.clear();
    	   	for(int index=0;index<subjects3.size();index++) {
    	   	    sub3adapter.add(subjects3.get(index));
    	   	}
    	   	sub3adapter.notifyDataSetChanged();
    	   	int sub3sel = subjects3.indexOf(sub3text); 
    	   	sub3spinner.setSelection(sub3sel);
    	   	
    	   	// Same filtering, excluding the choices of spinners 1, 2, 3, 5 and 6.
    	   	for(int index=(subjects4.size()-1);index>0;--index) {
    	   		if (subjects4.get(index).equals(sub1text)) {
    	   	    	subjects4.remove(index);
    	   	    }
    	   	    else if (subjects4.get(index).equals(sub2text)) {
    	   	    	subjects4.remove(index);
    	   	    }
    	   	    else if (subjects4.get(index).equals(sub3text)) {
    	   	    	subjects4.remove(index);
    	   	    }
    	   	    else if (subjects4.get(index).equals(sub5text)) {
    	   	    	subjects4.remove(index);
    	   	    }
    	   	    else if (subjects4.get(index).equals(sub6text)) {
    	   	    	subjects4.remove(index);
    	   	    }
    	   	}
    	   	sub4adapter.clear();
    	   	for(int index=0;index<subjects4.size();index++) {
    	   	    sub4adapter.add(subjects4.get(index));
    	   	}
    	   	sub4adapter.notifyDataSetChanged();
    	   	int sub4sel = subjects4.indexOf(sub4text); 
    	   	sub4spinner.setSelection(sub4sel);
    	   	
    	   	// Same filtering, excluding the choices of spinners 1, 2, 3, 4 and 6.
    	   	for(int index=(subjects5.size()-1);index>0;--index) {
    	   		if (subjects5.get(index).equals(sub1text)) {
    	   	    	subjects5.remove(index);
    	   	    }
    	   	    else if (subjects5.get(index).equals(sub2text)) {
    	   	    	subjects5.remove(index);
    	   	    }
    	   	    else if (subjects5.get(index).equals(sub3text)) {
    	   	    	subjects5.remove(index);
    	   	    }
    	   	    else if (subjects5.get(index).equals(sub4text)) {
    	   	    	subjects5.remove(index);
    	   	    }
    	   	    else if (subjects5.get(index).equals(sub6text)) {
    	   	    	subjects5.remove(index);
    	   	    }
    	   	}
    	   	sub5adapter.clear();
    	   	for(int index=0;index<subjects5.size();index++) {
    	   	    sub5adapter.add(subjects5.get(index));
    	   	}
    	   	sub5adapter.notifyDataSetChanged();
    	   	int sub5sel = subjects5.indexOf(sub5text); 
    	   	sub5spinner.setSelection(sub5sel);

    	   	// Same filtering, excluding the choices of spinners 1 to 5.
    	   	for(int index=(subjects6.size()-1);index>0;--index) {
    	   		if (subjects6.get(index).equals(sub1text)) {
    	   	    	subjects6.remove(index);
    	   	    }
    	   	    else if (subjects6.get(index).equals(sub2text)) {
    	   	    	subjects6.remove(index);
    	   	    }
    	   	    else if (subjects6.get(index).equals(sub3text)) {
    	   	    	subjects6.remove(index);
    	   	    }
    	   	    else if (subjects6.get(index).equals(sub4text)) {
    	   	    	subjects6.remove(index);
    	   	    }
    	   	    else if (subjects6.get(index).equals(sub5text)) {
    	   	    	subjects6.remove(index);
    	   	    }
    	   	}
    	   	sub6adapter.clear();
    	   	for(int index=0;index<subjects6.size();index++) {
    	   	    sub6adapter.add(subjects6.get(index));
    	   	}
    	   	sub6adapter.notifyDataSetChanged();
    	   	int sub6sel = subjects6.indexOf(sub6text); 
    	   	// setSelection can call this listener again; the result depends only on the current
    	   	// selections, so running again with unchanged selections builds the same lists.
    	   	sub6spinner.setSelection(sub6sel);

	      }
	      /**
	       * Nothing to rebuild when the selection is cleared; the lists stay as last built.
	       */
	      public void onNothingSelected(AdapterView<?> parent)
	      {

	      }
	}
    
}
