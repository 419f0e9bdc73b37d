/*
 * The entered text is passed exactly as typed, with no format check; the only rule applied is that
 * it is not empty.
 */
package com.pelnobex.councilm.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.pelnobex.campusm.cbscampus.R;

/**
 * Class will ask for an email from the user and pass it
 * to the <code>OnEmailInputListener</code>.
 */
public class EmailInputDialog extends DialogFragment {
	private EditText etEmailAddress;
	private Button btnDone;
	
	private View v;

	/**
	 * Read at click time rather than at view creation, so it can be set before or after the dialog
	 * is shown.
	 */
	private OnEmailInputListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		v = inflater.inflate(R.layout.dialog_emailinput, null);

		etEmailAddress = (EditText) v.findViewById(R.id.etEmailAddress);
		btnDone = (Button) v.findViewById(R.id.btnDone);
		
		btnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Without a listener just close; with one, ignore the click while the input is empty.
				if(listener != null){
					if(!etEmailAddress.getText().toString().equals("")){
						if(listener != null)
							listener.onEmailInput(etEmailAddress.getText().toString());
						dismiss();
					}
				} else {
					dismiss();
				}
			}
		});
		return v;
	}
	
	public void setOnEmailInputListener(OnEmailInputListener listener){
		this.listener = listener;
	}
	
	/**
	 * Subclassed by callers; onEmailInput receives the raw, non-empty text from the field.
	 */
	public static abstract class OnEmailInputListener{
		public abstract void onEmailInput(String email);
	}
}
