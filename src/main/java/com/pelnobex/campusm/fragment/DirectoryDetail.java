/*
 * Shows one directory person's details: on view creation it takes the shared person map from the
 * application, rewrites its address, phone and email groups into lists with sortData, then fills a
 * heading and up to three cards of tappable rows. Tapping a row hands the address, number or email
 * to a maps view, the dialer or a send intent, each logged as an insight hit first. The options
 * menu's add-contact item builds a contacts insert intent from the same map. sortData must run
 * before the card builders and doAddAddressBook, because they cast each group to an ArrayList.
 */
package com.pelnobex.campusm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DirectoryDetail extends Fragment {
	private cmApp app;
	private LinearLayout llCardHolder;
	/**
	 * Inflater kept from onCreateView so the card builders can inflate cards and rows with it.
	 */
	private LayoutInflater li;
	/**
	 * Same map object as app.dirPass; sortData rewrites its contact groups in place, so the
	 * rewritten lists stay in the application state.
	 */
	private HashMap<String, Object> person;
	/**
	 * Root view of the fragment; setupHeading finds its text views here and onCreateView returns
	 * it.
	 */
	private View v;
	
	// Maps a list position to its entry in the address, phone or email section
	private AdapterView.OnItemClickListener listlistener = new AdapterView.OnItemClickListener() {
        public void onItemClick(final AdapterView<?> parent, View v, final int position, final long id) {
            // Positions are treated as offset by 2 before the first address, and each later
            // section adds one more row, so phone entries start at 3 plus the address count and
            // email at 4 plus address and phone counts. Example: with 2 addresses, position 6
            // gives index 4, which is above 2, so actualpos = 6 - 3 - 2 = 1, the second phone
            // entry.
            final int index = position - 2;
            int actualpos = index;
            if (actualpos > ((ArrayList<Object>) person.get("addressContacts")).size()) {
            	actualpos = position - 3 - ((ArrayList<Object>) person.get("addressContacts")).size();
            	if (actualpos > ((ArrayList<Object>) person.get("phoneContacts")).size()) {
            		actualpos = position - 4 - ((ArrayList<Object>) person.get("addressContacts")).size() - ((ArrayList<Object>) person.get("phoneContacts")).size();
            		if (!((HashMap<String, String>) ((ArrayList<Object>) person.get("emailContacts")).get(actualpos)).containsKey("empty")) {
            			
            		}
            	} else {
            		if (!((HashMap<String, String>) ((ArrayList<Object>) person.get("phoneContacts")).get(actualpos)).containsKey("empty")) {
            			
            		}
            	}
            } else {
            	if (!((HashMap<String, String>) ((ArrayList<Object>) person.get("addressContacts")).get(actualpos)).containsKey("empty")) {
            		
            	}
            }
        }
    };
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	    
		// Inflated with no parent; the framework attaches the returned view to the container
		// itself.
		v = inflater.inflate(R.layout.fragment_directory_details, null);
		li = inflater;
		
		app = (cmApp) getActivity().getApplication();

		llCardHolder = (LinearLayout) v.findViewById(R.id.llCardHolder);
        	
		// The person to show is handed over through the application object, so dirPass must be set
		// before this fragment creates its view.
		person = app.dirPass;

		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		// sortData runs first because the three card builders cast each contact group to a list
		// and call size(); the cards are then added to llCardHolder in address, phone, email
		// order.
		sortData();
		setupHeading();
		addContactCard();
		addPhoneCard();
		addEmailCard();
		
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.directory_details, menu);
	    // Because this listener returns true, the menu system treats the click as handled and
	    // onOptionsItemSelected is not reached for this item; both paths run doAddAddressBook.
	    menu.findItem(R.id.action_add_contact).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				doAddAddressBook(person);
				return true;
			}
		});
	    super.onCreateOptionsMenu(menu,  inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.action_add_contact:
	        	doAddAddressBook(person);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	private void setupHeading() {
		// Parts are joined as title plus a space, first name, then a space plus last name; e.g.
		// title Dr, first A, last B gives "Dr A B", while a title alone leaves a trailing space. A
		// present value that is not a String never equals "" and so is appended.
		String name = "";
		
		if (person.containsKey("title") && !person.get("title").equals("")) {
			name += person.get("title") + " ";
		}
		if (person.containsKey("firstName") && !person.get("firstName").equals("")) {
			name += person.get("firstName");
		}
		if (person.containsKey("lastName") && !person.get("lastName").equals("")) {
			name += " " + person.get("lastName");
		}
		
		// The assembled name is logged as a page hit before it is shown.
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, name);
		
		((TextView) v.findViewById(R.id.tvContactName)).setText(name);
		
		
		String title = "";
		String t = "";
			
		if (person.containsKey("jobTitle") && !person.get("jobTitle").equals("")) {
			title += person.get("jobTitle");
			// The separator is set only once a job title exists, so a department alone appears
			// without a leading comma; job title Lecturer with dept Finance gives "LECTURER,
			// FINANCE" after the upper-casing below.
			t = ", ";
			
		}
		if (person.containsKey("dept") && !person.get("dept").equals("")) {
			title += t + person.get("dept");
		}
		
		// Locale.UK fixes the case mapping regardless of the device locale.
		title = title.toUpperCase(Locale.UK);
		
		((TextView) v.findViewById(R.id.tvContactPosition)).setText(title);
	}
	
	private void addContactCard() {
		// The card is added only if at least one row was made; the "empty" marker entries from
		// sortData have no address key, so a person without addresses gets no card.
		boolean hasChildren = false;
		final View contactCard = li.inflate(R.layout.include_cardcommon, null);
		final ArrayList<Object> contacts = (ArrayList<Object>) person.get("addressContacts");
		
		for (int i = 0; i < contacts.size(); i++) {
			final HashMap<String, Object> item = (HashMap<String, Object>) contacts.get(i);
			
			if (item.containsKey("address")) {
				String title = (String) item.get("address");
				
				// For example, address "1 High St" with type Work is shown as "1 High St (Work)";
				// an empty type adds nothing.
				if (item.containsKey("type") && !item.get("type").equals("")) {
					title += " (" + item.get("type") + ")";
				}
				
				LinearLayout locationItem = (LinearLayout) li.inflate(R.layout.carditem_location, null);
				((TextView) locationItem.findViewById(R.id.tvTitle)).setText(title);
				((LinearLayout) contactCard.findViewById(R.id.llCard)).addView(locationItem);
				((ImageButton) locationItem.findViewById(R.id.ibMap)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The map is opened with the bare address, not the shown title with its
						// type suffix.
						manageMap((String) item.get("address"));
					}
				});
				hasChildren = true;
			}
		}
		
		if (hasChildren)
			llCardHolder.addView(contactCard);
	}
	
	private void addPhoneCard() {
		// Same pattern as the address card: rows only for entries with telNo, and the card only if
		// some row exists.
		boolean hasChildren = false;
		final View phoneCard = li.inflate(R.layout.include_cardcommon, null);
		final ArrayList<Object> numbers = (ArrayList<Object>) person.get("phoneContacts");
		
		for (int i = 0; i < numbers.size(); i++) {
			final HashMap<String, Object> item = (HashMap<String, Object>) numbers.get(i);
			
			if (item.containsKey("telNo")) {
				String title = (String) item.get("telNo");
				
				if (item.containsKey("type") && !item.get("type").equals(""))
					title += " (" + item.get("type") + ")";
				
				LinearLayout numberItem = (LinearLayout) li.inflate(R.layout.carditem_generic, null);
				((ImageView) numberItem.findViewById(R.id.ivIcon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_phone));
				((TextView) numberItem.findViewById(R.id.tvTitle)).setText(title);
				// Clickable so the whole row takes the tap that opens the dialer.
				numberItem.setClickable(true);
				((LinearLayout) phoneCard.findViewById(R.id.llCard)).addView(numberItem);
				
				numberItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The raw number, without the type suffix, goes to the dialer.
						manageCall((String)item.get("telNo"));
					}
				});
				
				hasChildren = true;
			}
		}
		
		if (hasChildren)
			llCardHolder.addView(phoneCard);
	}
	
	private void addEmailCard() {
		// Rows use the email icon; as with the other cards, nothing is added when no entry has
		// emailAddress.
		boolean hasChildren = false;
		final View emailCard = li.inflate(R.layout.include_cardcommon, null);
		final ArrayList<Object> emails = (ArrayList<Object>) person.get("emailContacts");
		
		for (int i = 0; i < emails.size(); i++) {
			final HashMap<String, Object> item = (HashMap<String, Object>) emails.get(i);
			
			if (item.containsKey("emailAddress")) {
				String title = (String) item.get("emailAddress");
				
				// As with the phone and address cards, the type is appended only when it is not "".
				if (item.containsKey("type") && !item.get("type").equals(""))
					title += " (" + item.get("type") + ")";
				
				LinearLayout emailItem = (LinearLayout) li.inflate(R.layout.carditem_generic, null);
				((ImageView) emailItem.findViewById(R.id.ivIcon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_email));
				((TextView) emailItem.findViewById(R.id.tvTitle)).setText(title);
				emailItem.setClickable(true);
				emailItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends the bare address, without the type suffix shown in the row.
						manageSendEmail((String)item.get("emailAddress"));
					}
				});
				((LinearLayout) emailCard.findViewById(R.id.llCard)).addView(emailItem);
				
				hasChildren = true;
			}
		}
		
		if (hasChildren)
			llCardHolder.addView(emailCard);
	}
	
	// List adapter showing a person's address, phone or email entries
    public class DirectoryDetailListAdapter extends ArrayAdapter<Object> {

        private LayoutInflater inflater = null;
        private ArrayList<Object> items;
        public ImageLoader imageLoader;
        private Activity activity;

        public DirectoryDetailListAdapter(final Context context, final int textViewResourceId, final Activity activity, final ArrayList<Object> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.activity = activity;
            inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A recycled row is reused when offered; otherwise a new one is inflated.
            View v = convertView;
            if (v == null) {
                v = this.inflater.inflate(R.layout.listitem_directorydetail, null);
            }
            // Items are maps shaped as after sortData; an entry holding "empty" is the marker for
            // a group with nothing in it.
            final HashMap<String, Object> item = (HashMap<String, Object>) this.items.get(position);
            if (item != null) {
                final TextView type = (TextView) v.findViewById(R.id.type);
                final TextView desc = (TextView) v.findViewById(R.id.item);
                if (item.containsKey("empty")) {
                    type.setText(DataHelper.getDatabaseString("None to display"));
                    desc.setText("");
                }
                else {
                    type.setText((String) item.get("type"));

                    // The checks are not exclusive: if a map held several of these keys, the last
                    // match wins, so emailAddress overrides telNo, which overrides address.
                    if (item.containsKey("address")) {
                        desc.setText((String) item.get("address"));
                    }
                    if (item.containsKey("telNo")) {
                        desc.setText((String) item.get("telNo"));
                    }
                    if (item.containsKey("emailAddress")) {
                        desc.setText((String) item.get("emailAddress"));
                    }
                }
            }
            return v;
        }
    }
    
    public void manageSendEmail(String emailAddress) {
    	app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "DirectoryEmail");
		// EXTRA_EMAIL takes a String array of recipients, so the single address is wrapped in one;
		// no subject or body is set.
		final Intent i = new Intent("android.intent.action.SEND");
        i.setType("text/plain").putExtra("android.intent.extra.EMAIL", new String[] { emailAddress });
        startActivity(i);
	}
    
    public void manageCall(String number) {
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "DirectoryPhone");
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
        // number is joined to "tel:" without encoding.
        final String url = "tel:" + number;
        startActivity(new Intent("android.intent.action.DIAL",  Uri.parse(url)));
    }
    
    public void manageMap(String addr) {
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "DirectoryMap");
        // Open the address in a maps view
		String url;
		try {
			// URL encoding turns spaces into plus signs, e.g. "1 High St" becomes "1+High+St". Any
			// exception from encoding or starting the view is caught and only printed.
			url = "http://maps.google.com/maps?q=" + URLEncoder.encode(addr, "utf-8");
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    // Normalises each contact group into a list; a missing group gets one entry marked "empty"
    private void sortData() {
    	// A present group takes one of three paths: a map holding a single child under the
    	// singular key addressContact is wrapped in a one-element list; a list is left as is;
    	// anything else is replaced by the one-entry marker list.
    	if (person.containsKey("addressContacts")) {
    		if (person.get("addressContacts") instanceof HashMap<?, ?>) {
    			ArrayList<Object> tmp = new ArrayList<Object>();
                tmp.add(((HashMap<?, ?>) person.get("addressContacts")).get("addressContact"));
                person.put("addressContacts", tmp);
    		} else if (!(person.get("addressContacts") instanceof ArrayList<?>)) {
    			final ArrayList<Object> tmp = new ArrayList<Object>();
                final HashMap<String, String> dummy = new HashMap<String, String>();
                dummy.put("empty", "Y");
                tmp.add(dummy);
                person.put("addressContacts", tmp);
    		}
    	} else {
    		final ArrayList<Object> tmp = new ArrayList<Object>();
            final HashMap<String, String> dummy = new HashMap<String, String>();
            dummy.put("empty", "Y");
            tmp.add(dummy);
            person.put("addressContacts", tmp);
    	}
    	
    	// Phone and email groups follow the same three cases, with the singular keys phoneContact
    	// and emailContact.
    	if (person.containsKey("phoneContacts")) {
    		if (person.get("phoneContacts") instanceof HashMap<?, ?>) {
    			final ArrayList<Object> tmp = new ArrayList<Object>();
                tmp.add(((HashMap<?, ?>) person.get("phoneContacts")).get("phoneContact"));
                person.put("phoneContacts", tmp);
    		} else if (!(person.get("phoneContacts") instanceof ArrayList<?>)) {
    			final ArrayList<Object> tmp = new ArrayList<Object>();
                final HashMap<String, String> dummy = new HashMap<String, String>();
                dummy.put("empty", "Y");
                tmp.add(dummy);
                person.put("phoneContacts", tmp);
    		}
    	} else {
    		final ArrayList<Object> tmp = new ArrayList<Object>();
            final HashMap<String, String> dummy = new HashMap<String, String>();
            dummy.put("empty", "Y");
            tmp.add(dummy);
            person.put("phoneContacts", tmp);
    	}
    	
    	if (person.containsKey("emailContacts")) {
    		if (person.get("emailContacts") instanceof HashMap<?, ?>) {
    			final ArrayList<Object> tmp = new ArrayList<Object>();
                tmp.add(((HashMap<?, ?>) person.get("emailContacts")).get("emailContact"));
                person.put("emailContacts", tmp);
    		} else if (!(person.get("emailContacts") instanceof ArrayList<?>)) {
    			final ArrayList<Object> tmp = new ArrayList<Object>();
                final HashMap<String, String> dummy = new HashMap<String, String>();
                dummy.put("empty", "Y");
                tmp.add(dummy);
                person.put("emailContacts", tmp);
    		}
    	} else {
    		final ArrayList<Object> tmp = new ArrayList<Object>();
            final HashMap<String, String> dummy = new HashMap<String, String>();
            dummy.put("empty", "Y");
            tmp.add(dummy);
            person.put("emailContacts", tmp);
    	}
    }
    
	/**
	 * Builds a standalone person header view: the non-empty title, first and last names joined by
	 * single spaces with no trailing space, then one black text line for each non-empty jobTitle,
	 * company and dept, stacked below each other.
	 */
	public  View createPersonView() {
		final LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.listitem_directoryperson, null);

		final RelativeLayout rlayout = (RelativeLayout)v.findViewById(R.id.mainlayout);

		final TextView pname = (TextView)v.findViewById(R.id.personname);

		if (pname != null) {
			String name="";
			
			if (person.containsKey("title") && !person.get("title").equals(""))
				name = (String) person.get("title");

			if (person.containsKey("firstName") && !person.get("firstName").equals("")) {
				if (name.equals(""))
					name = (String) person.get("firstName");
				else
					name += " "+person.get("firstName");
			}

			if (person.containsKey("lastName") && !person.get("lastName").equals("")) {
				if (name.equals(""))
					name = (String) person.get("lastName");
				else
					name += " "+person.get("lastName");
			}

			pname.setTextColor(Color.BLACK);
			pname.setText(name);
		}

		// The name view gets id 999 so the first field line can be placed below it.
		pname.setId(999);

		final String[] allfields = {"jobTitle","company","dept"};

		float textsize = 18;

		final ArrayList<String> fields = new ArrayList<String>();

		for (int i=0; i<allfields.length; i++) {
			if (person.containsKey(allfields[i]) && !person.get(allfields[i]).equals("")) {
				fields.add(allfields[i]);
			}
		}

		TextView fieldtv;

		int lastval = pname.getId();

		// Each field view gets id 10 plus its index and is laid out BELOW the view made before it;
		// e.g. with jobTitle and dept present, id 10 sits below 999 and id 11 below 10.
		for (int i=0; i<fields.size(); i++) {
			fieldtv = new TextView(getActivity());
			fieldtv.setText((String) person.get(fields.get(i)));
			fieldtv.setTextSize(textsize);
			fieldtv.setId(10+i);
			fieldtv.setTextColor(Color.BLACK);

			final RelativeLayout.LayoutParams ddlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			final int layoutid = lastval;
			lastval = fieldtv.getId();
			ddlp.addRule(RelativeLayout.BELOW, layoutid);
			// Margins are raw pixel values: 10 on the left and 10 below each line.
			ddlp.setMargins(10, 0, 0, 10);

			rlayout.addView(fieldtv, ddlp);
		}

		v.setPadding(0, 0, 0, 15);

		return v;
	}
	
	public  View createButton() {
		final LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.listitem_directory_add_contact, null);

		final Button b = (Button)v.findViewById(R.id.addcontact);

		if (b != null) {
			// The tag marks the button for onClick, which starts the add-contact flow.
			b.setTag("ADD");
			b.setText(DataHelper.getDatabaseString("Add To Contacts"));
		}

		return v;
	}
	
	public void onClick(View v) {
		// Only views tagged "ADD" by createButton start the contacts insert.
		if (v.getTag() == "ADD") {
			doAddAddressBook(person);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void doAddAddressBook(final HashMap<String, Object> person) {
		try {
			final int PICK_CONTACT = 100;

			Intent intent;

            // ACTION_INSERT with the contacts content type opens a new-contact screen, with the
            // extras below filled in.
            intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);


			// Unlike setupHeading, present keys are used even when their values are empty; title,
			// first and last names are joined with single spaces.
			String name="";
			if (person.containsKey("title")) 
				name = (String) person.get("title");

			if (person.containsKey("firstName")) {
				if (!name.equals(""))
					name += " "+person.get("firstName");
				else
					name = (String) person.get("firstName");
			}

			if (person.containsKey("lastName")) { 
				if (!name.equals(""))
					name += " "+person.get("lastName");
				else
					name = (String) person.get("lastName");
			}			

			intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
			if (person.containsKey("jobTitle")) intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, (String) person.get("jobTitle"));
			// When a company is present the department goes into the notes; otherwise the
			// department is used as the company.
			if (person.containsKey("company")) {
				intent.putExtra(ContactsContract.Intents.Insert.COMPANY, (String) person.get("company"));
				if (person.containsKey("dept")) intent.putExtra(ContactsContract.Intents.Insert.NOTES, (String) person.get("dept"));
			}
			else {
				if (person.containsKey("dept")) intent.putExtra(ContactsContract.Intents.Insert.COMPANY, (String) person.get("dept"));
			}

			String phonenumtype, phonetype;

			int i=0;
			// The list index picks the slot: entry 0 fills the primary phone and is flagged
			// primary, entry 1 the secondary, and every later entry the tertiary. Each later entry
			// replaces the one before, because the same extra key is reused.
			for (i=0; i<((ArrayList<Object>)person.get("phoneContacts")).size(); i++) {
				final HashMap<String,String> tel = (HashMap<String, String>) ((ArrayList<Object>)person.get("phoneContacts")).get(i);
				if (!tel.containsKey("empty")) {
					if (i==0) {
						phonenumtype = ContactsContract.Intents.Insert.PHONE;
						phonetype = ContactsContract.Intents.Insert.PHONE_TYPE;
					}
					else if (i==1) {
						phonenumtype = ContactsContract.Intents.Insert.SECONDARY_PHONE;
						phonetype = ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
					}
					else {
						phonenumtype = ContactsContract.Intents.Insert.TERTIARY_PHONE;
						phonetype = ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
					}

					intent.putExtra(phonenumtype, (String) tel.get("telNo"));
					if (i==0)
						intent.putExtra(ContactsContract.Intents.Insert.PHONE_ISPRIMARY, true);

					if (tel.containsKey("type")) {
						// Only the exact spellings Work, work, WORK or Home, home, HOME are
						// matched; e.g. "Mobile" or "wOrk" becomes TYPE_OTHER.
						if (tel.get("type").equals("Work") || tel.get("type").equals("work") || tel.get("type").equals("WORK"))
							intent.putExtra(phonetype,ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
						else if (tel.get("type").equals("Home") || tel.get("type").equals("home") || tel.get("type").equals("HOME"))
							intent.putExtra(phonetype,ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
						else
							intent.putExtra(phonetype,ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
					}
					else {
						intent.putExtra(phonetype,ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
					}
				}
			}

			String emailaddtype, emailtype;

			// Emails use the same slot rule: index 0 primary, 1 secondary, 2 and later tertiary,
			// with the same type matching. No primary flag is set for email.
			for (i=0; i<((ArrayList<Object>)person.get("emailContacts")).size(); i++) {
				final HashMap<String,String> mail = (HashMap<String, String>) ((ArrayList<Object>)person.get("emailContacts")).get(i);
				if (!mail.containsKey("empty")) {
					if (i==0) {
						emailaddtype = ContactsContract.Intents.Insert.EMAIL;
						emailtype = ContactsContract.Intents.Insert.EMAIL_TYPE;
					}
					else if (i==1) {
						emailaddtype = ContactsContract.Intents.Insert.SECONDARY_EMAIL;
						emailtype = ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE;
					}
					else {
						emailaddtype = ContactsContract.Intents.Insert.TERTIARY_EMAIL;
						emailtype = ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE;
					}

					intent.putExtra(emailaddtype, (String) mail.get("emailAddress"));

					if (mail.containsKey("type")) {
						if (mail.get("type").equals("Work") || mail.get("type").equals("work") || mail.get("type").equals("WORK"))
							intent.putExtra(emailtype,ContactsContract.CommonDataKinds.Email.TYPE_WORK);
						else if (mail.get("type").equals("Home") || mail.get("type").equals("home") || mail.get("type").equals("HOME"))
							intent.putExtra(emailtype,ContactsContract.CommonDataKinds.Email.TYPE_HOME);
						else
							intent.putExtra(emailtype,ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
					}
					else {
						intent.putExtra(emailtype,ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
					}
				}
			}

			// Only the first address is added
			i = 0;
			// With the marker list from sortData this finds the "empty" entry and adds no postal
			// extras.
			if (i < ((ArrayList<Object>)person.get("addressContacts")).size()) {
				final HashMap<String,String> addr = (HashMap<String, String>) ((ArrayList<Object>)person.get("addressContacts")).get(i);
				if (!addr.containsKey("empty")) {
					intent.putExtra(ContactsContract.Intents.Insert.POSTAL, (String) addr.get("address"));
					if (addr.containsKey("type")) {
						if (addr.get("type").equals("Work") || addr.get("type").equals("work") || addr.get("type").equals("WORK"))
							intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE,ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
						else if (addr.get("type").equals("Home") || addr.get("type").equals("home") || addr.get("type").equals("HOME"))
							intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE,ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
						else
							intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE,ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
					}
					else {
						intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE,ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
					}
				}
			}
			// Request code 100 goes with the insert. Any exception while building or starting the
			// intent is caught and printed, so nothing opens.
			startActivityForResult(intent, PICK_CONTACT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
