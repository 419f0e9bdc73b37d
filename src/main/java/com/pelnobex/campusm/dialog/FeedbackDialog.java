/*
 * Sends the text typed in this dialog to the sendFeedback service, along with the signed-in user's
 * details and the feedback type from the arguments. The arguments bundle must hold "feedbackTitle"
 * and "feedbackType". The blocking service call runs on a new thread, and its reply is handled on
 * the main thread through the Handler created in onCreateView. The Send button stays disabled
 * while a request runs. An error re-enables it and shows an alert; success shows a toast and
 * dismisses.
 */
package com.pelnobex.campusm.dialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnobex.campusm.Dbg;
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

/**
 * Feedback form: the user's text is sent to the sendFeedback service with the feedback type
 * (0 feedback, 1 problem report, 2 suggestion) chosen in FragmentHolder.showFeedbackOptionDialog.
 */
public class FeedbackDialog extends DialogFragment {
	private cmApp app;
	private Handler handler;
	private EditText etFeedback;
	private Button btnSend;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_feedback, container, false);
		app = (cmApp) getActivity().getApplication();
		// The Handler is created here, on the main thread, so its posts from the worker thread run
		// where views may be touched.
		handler = new Handler();

		getDialog().setTitle(DataHelper.getDatabaseString(getArguments().getString("feedbackTitle")));

		etFeedback = (EditText) v.findViewById(R.id.etFeedback);
		btnSend = (Button) v.findViewById(R.id.btnSend);
		btnSend.setText(DataHelper.getDatabaseString("Send"));
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Text that is empty or only whitespace trims to length 0 and is ignored, leaving
				// the button enabled.
				final String text = etFeedback.getText().toString().trim();
				if (text.length() == 0) {
					return;
				}
				// Disabling the button stops a second tap from starting a second request while
				// this one is in flight.
				btnSend.setEnabled(false);
				new Thread(new Runnable() {
					public void run() {
						// Bundle.getInt gives 0 when "feedbackType" is missing.
						sendFeedback(getArguments().getInt("feedbackType"), text);
					}
				}).start();
			}
		});
		return v;
	}

	/**
	 * Runs on the worker thread. It builds the request in the campusm namespace from cmApp fields
	 * and blocks in callService until the reply or failure map arrives.
	 */
	private void sendFeedback(int feedbackType, String text) {
		ServiceConnect sc = new ServiceConnect();
		Document document = DocumentHelper.createDocument();
		Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
		Element root = document.addElement(new QName("sendFeedback", ns));
		NetworkHelper.createdom4jElementWithContent(root, "orgCode", app.defaults.getProperty("orgCode"));
		NetworkHelper.createdom4jElementWithContent(root, "personId", app.personId);
		NetworkHelper.createdom4jElementWithContent(root, "password", app.password);
		NetworkHelper.createdom4jElementWithContent(root, "profileId", app.profileId);
		NetworkHelper.createdom4jElementWithContent(root, "feedbackType", String.valueOf(feedbackType));
		NetworkHelper.createdom4jElementWithContent(root, "feedbackText", text);
		NetworkHelper.createdom4jElementWithContent(root, "platform", app.defaults.getProperty("platform"));

		sc.app = app;
		sc.dom4jpayload = document;
		sc.url = app.defaults.getProperty("baseURL") + "/sendFeedback";
		// The map holds "faultstring" for a failed call, "returnStatus" for a status reply, or
		// else the response.
		final HashMap<String, Object> serviceResults = sc.callService();

		handler.post(new Runnable() {
			public void run() {
				// A dialog closed while sending shows nothing.
				if (!isAdded()) {
					return;
				}
				// Any faultstring counts as an error. A returnStatus of type "E" replaces it with
				// its desc, e.g. {type:"E", desc:"Invalid user"} shows "Invalid user". Any other
				// status type counts as success.
				String error = (String) serviceResults.get("faultstring");
				HashMap<String, String> status = (HashMap<String, String>) serviceResults.get("returnStatus");
				if (status != null && "E".equals(status.get("type"))) {
					error = status.get("desc");
				}
				if (error != null) {
					Dbg.e("FEEDBACK", error);
					// The typed text is kept, so the user can press Send again.
					btnSend.setEnabled(true);
					new AlertDialog.Builder(getActivity()).setMessage(error)
						.setPositiveButton(DataHelper.getDatabaseString("OK"), null)
						.show();
				} else {
					Toast.makeText(getActivity(), DataHelper.getDatabaseString("Thank you for your feedback"), Toast.LENGTH_LONG).show();
					dismiss();
				}
			}
		});
	}
}
