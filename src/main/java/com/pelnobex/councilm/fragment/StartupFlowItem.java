/*
 * Shows one step of a startup flow: heading, description and yes/no buttons from the fragment
 * arguments, an optional checklist of services and a removable list of School items. Callers set
 * click listeners, and optionally services, before the view is created, since onCreateView
 * attaches listeners only then and fetches services by flowId only when none were set. Tapping a
 * service row flips its on state in the shared services list together with its checkbox, and
 * getServices returns that list with the chosen states. Items can be set or added at any time;
 * createItemList draws them once the view exists.
 */
package com.pelnobex.councilm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.School;

import java.util.ArrayList;

public class StartupFlowItem extends Fragment {

	/**
	 * Keys read in onCreateView; the value under the heading key becomes the toString result
	 * rather than visible heading text.
	 */
	public static final String ARG_NATIVE_COMPONENT = "nativeComponent";
	public static final String ARG_FLOW_ID = "flowId";
	public static final String ARG_MENU_TITLE = "menuTitle";
	public static final String ARG_STEP_DESCRIPTION = "desc";
	public static final String ARG_STEP_HEADING = "step";
	public static final String ARG_BUTTON_POSITIVE_TEXT = "textNext";
	public static final String ARG_BUTTON_PASSIVE_TEXT = "textPrev";

	private View v;
	private TextView tvStepHeading, tvStepDescription;
	private Button btnStepYes, btnStepNo;
	private View.OnClickListener onYesClicked, onNoClicked;
	private ArrayList<FlowService> services;
	private LinearLayout llServices = null;
	private LinearLayout llItems = null;
	private cmApp app;
	private String string = "";
	private ArrayList<Object> items = new ArrayList<Object>();

	private LayoutInflater inflater;
	private String nativeComponent = "";
	private String flowId = "";
	/**
	 * Set after the first services build so later rebuilds of the view keep the user's choices
	 * instead of re-applying defaults.
	 */
	private boolean defaultsApplied = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.inflater = inflater;
		v = inflater.inflate(R.layout.fragment_startup_flow, null);
		tvStepHeading = (TextView) v.findViewById(R.id.tvStepHeading);
		tvStepDescription = (TextView) v.findViewById(R.id.tvStepDescription);
		btnStepYes = (Button) v.findViewById(R.id.btnStepYes);
		btnStepNo = (Button) v.findViewById(R.id.btnStepNo);
		app = (cmApp) getActivity().getApplication();

		if (getArguments() != null) {
			// The heading view shows the menu title argument; the step heading argument only goes
			// into string.
			tvStepHeading.setText(getArguments().getString(ARG_MENU_TITLE));
			tvStepDescription.setText(getArguments().getString(
					ARG_STEP_DESCRIPTION));
			string = getArguments().getString(ARG_STEP_HEADING);
			nativeComponent = getArguments().getString(ARG_NATIVE_COMPONENT);

			if (getArguments().containsKey(ARG_BUTTON_POSITIVE_TEXT)) {
				btnStepYes.setText(getArguments().getString(
						ARG_BUTTON_POSITIVE_TEXT));
			}

			if (getArguments().containsKey(ARG_BUTTON_PASSIVE_TEXT)) {
				String text = getArguments().getString(ARG_BUTTON_PASSIVE_TEXT);
				// An empty passive text hides the No button; an absent key keeps the layout's own
				// text.
				if (text.equals("")) {
					btnStepNo.setVisibility(View.GONE);
				} else {
					btnStepNo.setText(text);
				}
			}

			if (getArguments().containsKey(ARG_FLOW_ID)) {
				flowId = getArguments().getString(ARG_FLOW_ID);
			}
		}

		// Listeners are attached only here, so setters called after the view exists take effect
		// only when the view is rebuilt.
		if (onYesClicked != null) {
			btnStepYes.setOnClickListener(onYesClicked);
		}
		if (onNoClicked != null) {
			btnStepNo.setOnClickListener(onNoClicked);
		}

		llServices = (LinearLayout) v.findViewById(R.id.llServices);
		llItems = (LinearLayout) v.findViewById(R.id.llItems);

		// Services given through setServices take precedence; otherwise they are fetched for
		// flowId, which must already be read from the arguments above.
		if (services == null) {
			services = app.dh.getFlowServices(flowId);
		}

		if (services != null) {
			boolean showServices = false;
			// The OTHERSERVICES component always lists its services; any other component lists
			// them only when there are at least two, so a lone service is hidden.
			if (nativeComponent.equals("OTHERSERVICES")) {
				showServices = true;
			} else {
				if (services.size() > 1) {
					showServices = true;
				}
			}

			if (showServices) {
				for (FlowService service : services) {
					// Services missing a key or description get no row but remain in the list.
					if (service.getKeyValue() != null
							&& service.getDescription() != null) {
						LinearLayout serviceLine = (LinearLayout) inflater.inflate(
								R.layout.include_services, null);
						((TextView) serviceLine.findViewById(R.id.tvTitle))
						.setText(service.getDescription());
						final String serviceKey = service.getKeyValue();
						serviceLine.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The model is toggled first and the checkbox flipped to match,
								// keeping both in step.
								onServiceClick(serviceKey);
								CheckBox checkbox = (CheckBox) v
										.findViewById(R.id.chkActive);
								checkbox.setChecked(!checkbox.isChecked());
							}

						});
						boolean isChecked = false;
						// On the first build a service on by default starts checked, and on; a
						// service already switched on always starts checked.
						if ((!defaultsApplied && service.isDefaultIsOn()) || service.isOn()) {
							isChecked = true;
							service.setOn(true);
						}
						((CheckBox) serviceLine.findViewById(R.id.chkActive))
						.setChecked(isChecked);
						llServices.addView(serviceLine);
					}
				}
				// Reached only when services were shown, so defaults stay pending while the list
				// is hidden.
				defaultsApplied = true;
			}
		}

		createItemList();

		return v;
	}

	private void createItemList() {
		// Before onCreateView the container is null, so items set early are only stored and drawn
		// when onCreateView calls this.
		if (v != null && llItems != null) {
			llItems.removeAllViews();
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					final Object item = items.get(i);
					// Only School items get a row; other objects stay in items without being
					// shown.
					if (item instanceof School) {
						LinearLayout itemLine = (LinearLayout) inflater.inflate(
								R.layout.include_flow_item, null);
						TextView title = (TextView) itemLine
								.findViewById(R.id.tvTitle);
						title.setText(item.toString());
						ImageButton remove = (ImageButton) itemLine
								.findViewById(R.id.ibRemove);
						// Every removal rebuilds all rows, so captured indices stay aligned: with
						// [A, B, C], removing A leaves [B, C] and B's row then removes index 0.
						final int iClone = i;
						remove.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Object item = items.get(iClone);
								if(item instanceof School){
									// A School is also passed to removeFlowSchool before leaving
									// the local list.
									app.dh.removeFlowSchool((School)items.get(iClone));
								}
								items.remove(iClone);
								createItemList();
							}
						});
						llItems.addView(itemLine);
					}
				}
			}
			llItems.invalidate();
		}
	}

	private void onServiceClick(String serviceName) {
		for (int i = 0; i < services.size(); i++) {
			// services without a key are never shown, so they may still be in the list
			if (serviceName.equals(services.get(i).getKeyValue())) {
				services.get(i).setOn(!services.get(i).isOn());
				break;
			}
		}
	}

	public void setOnYesClickedListener(View.OnClickListener clickListener) {
		onYesClicked = clickListener;
	}

	public void setOnNoClickedListener(View.OnClickListener clickListener) {
		onNoClicked = clickListener;
	}

	public void setServices(ArrayList<FlowService> services) {
		this.services = services;
	}

	public ArrayList<FlowService> getServices() {
		// Each service's key and on state is logged, then the same list object the fragment uses
		// is returned.
		for (FlowService service : services) {
			Dbg.e("SERVICE", "Name: " + service.getKeyValue() + ", "
					+ service.isOn());
		}
		return services;
	}

	public ArrayList<Object> getItems() {
		return items;
	}

	public String getNativeComponent() {
		return nativeComponent;
	}

	public void setNativeComponent(String nativeComponent) {
		this.nativeComponent = nativeComponent;
	}

	public void setItems(ArrayList<?> items) {
		// The existing list is refilled rather than replaced, so a list returned earlier by
		// getItems shows the new contents.
		this.items.clear();
		for (Object item : items) {
			this.items.add(item);
		}
		createItemList();
	}

	public void addItem(Object item) {
		this.items.add(item);
		createItemList();
	}

	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	@Override
	public String toString() {
		return string;
	}
}
