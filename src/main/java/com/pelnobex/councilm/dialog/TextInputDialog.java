/*
 * Shows a dialog without a window title that holds a title label, one text field and OK and Cancel
 * buttons, set up from the fragment's argument bundle. onCreateView reads the title, the hint and
 * an optional starting text from the arguments. OK passes the field's current text to the listener
 * set through setOnTextSubmittedListener and then closes the dialog. Cancel closes it without
 * calling the listener, and with no listener set OK also just closes.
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
import com.pelnobex.campusm.control.TextView;

public class TextInputDialog extends DialogFragment{
	// Argument keys
	public static String ARG_TEXT_HINT = "_hint";
	public static String ARG_TITLE_TEXT = "_title";
	public static String ARG_TEXT = "_text";
	
	private TextView tvTitle;
	private EditText etText;
	private OnTextSubmittedListener listener = null;

	private View v;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The window's own title bar is removed because the layout supplies its own title label,
		// tvTitle.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		v = inflater.inflate(R.layout.dialog_text_input, null);
		
		tvTitle = (TextView)v.findViewById(R.id.tvTitle);
		etText = (EditText)v.findViewById(R.id.etText);
		
		if(getArguments() != null){
			// Set title and hint
			tvTitle.setText(getArguments().getString(ARG_TITLE_TEXT));
			etText.setHint(getArguments().getString(ARG_TEXT_HINT));
			
			// If the args contain text, prefill it
			if(getArguments().containsKey(ARG_TEXT)){
				String text = getArguments().getString(ARG_TEXT);
				
				// An empty string leaves the field blank so the hint stays visible.
				if(!text.equals(""))
					etText.setText(text);
			}
		} else {
			// Hide the text view if the title isn't set
			tvTitle.setVisibility(View.GONE);
		}
		
		Button btnOK = (Button)v.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onTextSubmitted(etText.getText().toString());
				
				dismiss();
			}
		});
		
		Button btnCancel = (Button)v.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return v;
	}
	
	public static abstract class OnTextSubmittedListener{
		public abstract void onTextSubmitted(CharSequence s);
	}
	
	/**
	 * The listener lives only in this field and not in the arguments, so it must be set again on
	 * every new instance of the dialog.
	 */
	public void setOnTextSubmittedListener(OnTextSubmittedListener listener){
		this.listener = listener;
	}
}
