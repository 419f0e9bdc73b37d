/*
 * Lets the user fill in a report made of fields taken from a ReportItEntry, which must be passed
 * to setReportEntry before the dialog's activity is created; otherwise the dialog dismisses
 * itself. Tapping a row opens a child dialog chosen by the row's type. DESC opens text input,
 * PHOTO opens photo input, and ADDRESS opens a postcode lookup. Each child dialog's callback
 * stores its result as that ReportItem's data and refreshes the adapter, which shows a tick on
 * every row whose data is non-null. OK checks that every mandatory field has data, then shows a
 * spinner and, two seconds later, a thank-you panel.
 */
package com.pelnobex.councilm.dialog;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.councilm.dialog.PhotoInputDialog.OnPhotosSelectedListener;
import com.pelnobex.councilm.dialog.PostcodeDialog.OnPostcodeSelectedListener;
import com.pelnobex.councilm.dialog.TextInputDialog.OnTextSubmittedListener;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.ReportItEntry;
import com.pelnobex.councilm.object.ReportItOption;
import com.pelnobex.councilm.object.ReportItem;

import java.util.ArrayList;

public class ReportItDialog extends DialogFragment {

	private View v;
	private LayoutInflater inflater;
	private OptionAdapter adapter;
	private TextView tvTitle;
	private Handler handler;
	private ProgressBar pbLoading;
	private ListView lvList;
	private LinearLayout llContent, llThanks;
	
	/**
	 * Null means there are no fields to show, so compileList dismisses the dialog instead of
	 * building rows.
	 */
	private ReportItEntry reportEntry = null;
	/**
	 * Holds one ReportItem per option, in the entry's order. List positions index straight into
	 * it, and child-dialog callbacks write results back by that index.
	 */
	private ArrayList<ReportItem> listItems = new ArrayList<ReportItem>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Hides the dialog's title bar, so the layout's own tvTitle is the only heading.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		v = inflater.inflate(R.layout.dialog_reportit, null);
		// Kept for OptionAdapter, which inflates its rows from this inflater.
		this.inflater = inflater;
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle args) {
		super.onActivityCreated(args);
		
		doSetup();
	}

	private void doSetup() {
		tvTitle = (TextView) v.findViewById(R.id.tvTitle);
		// Without an entry the title keeps its layout default, and compileList below dismisses the
		// dialog anyway.
		if (reportEntry != null) {
			tvTitle.setText(reportEntry.getDescription());
		}
		
		handler = new Handler();
		
		pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
		llContent = (LinearLayout) v.findViewById(R.id.llContent);
		llThanks = (LinearLayout) v.findViewById(R.id.llThanks);
		
		lvList = (ListView) v.findViewById(R.id.lvList);
		
		adapter = new OptionAdapter();
		lvList.setAdapter(adapter);
		
		lvList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped index is captured for the callbacks, which fire later, after the
				// child dialog returns, and must update the same row.
				final int posClone = position;
				
				final ReportItem item = listItems.get(position);
				
				// The three type checks are separate ifs that match exact strings, so a row with
				// any other type opens nothing when tapped.
				if (item.getType().equals("DESC")) {
					TextInputDialog dialog = new TextInputDialog();
					dialog.setOnTextSubmittedListener(new OnTextSubmittedListener() {
						
						@Override
						public void onTextSubmitted(CharSequence text) {
							ReportItem item = listItems.get(posClone);
							item.setData(text);
							listItems.set(posClone, item);
							adapter.notifyDataSetChanged();
						}
					});
					
					Bundle args = new Bundle();
					args.putString(TextInputDialog.ARG_TITLE_TEXT, item.getTitle());
					// The field's title serves as both the heading and the hint of the text box.
					args.putString(TextInputDialog.ARG_TEXT_HINT, item.getTitle());
					dialog.setArguments(args);
					
					// Re-opening a filled field passes its earlier text, so the user edits it
					// instead of starting over.
					if (item.getData() != null) {
						args.putString(TextInputDialog.ARG_TEXT, (String) item.getData());
					}
					
					dialog.show(getChildFragmentManager(), "_TEXTINPUT");
				}
				if (item.getType().equals("PHOTO")) {
					PhotoInputDialog dialog = new PhotoInputDialog();
					dialog.setPhotoListener(new OnPhotosSelectedListener() {
						public void onPhotosSelected( ArrayList<Uri> photos) {
							ReportItem item = listItems.get(posClone);
							item.setData(photos);
							listItems.set(posClone, item);
							adapter.notifyDataSetChanged();
						}
					});
					// A postcode picked from inside the photo dialog is stored on every ADDRESS
					// row, not on the tapped PHOTO row.
					dialog.setPostcodeListener(new OnPostcodeSelectedListener() {
						
						@Override
						public void onPostcodeSelected(CouncilAddress address, String postcode) {
							for (int i = 0; i < listItems.size(); i++) {
								ReportItem itemB = listItems.get(i);
								if (itemB.getType().equals("ADDRESS")) {
									itemB.setData(address);
									listItems.set(i, itemB);
									adapter.notifyDataSetChanged();
								}
							}
						}
					});
					// Photos chosen earlier are handed back, so re-opening the field shows the
					// current selection.
					if (item.getData() != null) {
						dialog.setPhotos((ArrayList<Uri>) item.getData());
					}
					dialog.show(getChildFragmentManager(), "_PHOTOINPUT");
				}
				if (item.getType().equals("ADDRESS")) {
					PostcodeDialog dialog = new PostcodeDialog();
					
					Bundle args = new Bundle();
					args.putBoolean("_postcode", false);
					// Each ADDRESS option carries its own lookup service URL in its link.
					args.putString(PostcodeDialog.ARG_SERVICE_URL, item.getLink());
					dialog.setArguments(args);
					dialog.setPostcodeSelectedListener(new OnPostcodeSelectedListener() {
						public void onPostcodeSelected(CouncilAddress address, String postcode) {
							ReportItem item = listItems.get(posClone);
							item.setData(address);
							listItems.set(posClone, item);
							adapter.notifyDataSetChanged();
						}
					});
					dialog.show(getChildFragmentManager(), "_POSTCODE");
				}
			}
			
		});
		
		// Runs after the adapter is created, because compileList notifies it.
		compileList();
		
		((Button) v.findViewById(R.id.btnCancel)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		((Button) v.findViewById(R.id.btnOK)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Validation is a plain scan: one mandatory item with null data blocks submission.
				// For example, three fields where only the second is mandatory and empty gives
				// cont = false and shows the toast.
				boolean cont = true;
				
				for (ReportItem item: listItems) {
					if (item.isMandatory() && item.getData() == null) {
						cont = false;
					}
				}
				
				if (cont) {
					llContent.setVisibility(View.GONE);
					pbLoading.setVisibility(View.VISIBLE);
					
					// The loading state lasts a fixed 2000 ms on the main thread, and then the
					// spinner is swapped for the thank-you panel, whose Done button dismisses the
					// dialog.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							pbLoading.setVisibility(View.GONE);
							llThanks.setVisibility(View.VISIBLE);						
						}
					}, 2000);
				} else {
					Toast.makeText(getActivity(), "Please complete all mandatory fields", Toast.LENGTH_LONG).show();
				}
			}
		});
		((Button) v.findViewById(R.id.btnDone)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	/**
	 * Rebuilds listItems from the entry's options, clearing any data entered so far.
	 */
	private void compileList() {
		if (reportEntry != null) {
			listItems.clear();
			
			for (ReportItOption option: reportEntry.getOptions()) {
				listItems.add(new ReportItem(option));
			}
			
			// Invalidating, instead of only notifying a change, makes the ListView drop its rows
			// and redraw from the new list.
			adapter.notifyDataSetInvalidated();
		} else {
			dismiss();
		}
	}
	
	/**
	 * Has an effect only if called before onActivityCreated, because doSetup reads the entry just
	 * once.
	 */
	public void setReportEntry(ReportItEntry reportEntry) {
		this.reportEntry = reportEntry;
	}
	
	/**
	 * Rows read listItems directly, so any change to that list must be followed by a notify call
	 * on this adapter.
	 */
	private class OptionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OptionHolder holder;
			// Recycled rows reuse their OptionHolder, so the three view lookups happen only when a
			// row is first inflated.
			if (convertView == null) {
				holder = new OptionHolder();
				convertView = inflater.inflate(R.layout.listitem_reportit_entry, null);
				holder.tick = (ImageView) convertView.findViewById(R.id.ivCompleted);
				holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.required = (TextView) convertView.findViewById(R.id.tvRequired);
				convertView.setTag(holder);
			} else {
				holder = (OptionHolder) convertView.getTag();
			}
			ReportItem item = listItems.get(position);
			if (item.isMandatory()) {
				holder.required.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the view's space in the layout, so rows line up whether or not a
				// field is required.
				holder.required.setVisibility(View.INVISIBLE);
			}
			if (item.getData() != null) {
				// The tick reflects only whether data is non-null, not whether the data is valid.
				holder.tick.setVisibility(View.VISIBLE);
			} else {
				holder.tick.setVisibility(View.INVISIBLE);
			}
			holder.title.setText(item.getTitle());
			
			return convertView;
		}
		
		private class OptionHolder {
			public ImageView tick;
			public TextView title, required;
		}
		
	}
	
}
