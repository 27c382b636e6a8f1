/*
 * Drives a four-slot PIN keypad inside a dialog layout: digit keys fill a character buffer in
 * order, four glyph views show a bullet for each filled slot, and a back key clears slots again.
 * The constructor finds the glyph text views and attaches the key listeners, so the layout must
 * contain every referenced id. When the fourth slot is written, the listener receives the whole
 * PIN together with the dialog.
 */
package com.quatalor.sync.helper;

import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.core.R;

/*
 * Build + manage the Pin Entry dialog.
 */
public class PinEntryDialogHelper implements OnClickListener {

	/**
	 * Receives the four buffered characters as one string plus the dialog given to the
	 * constructor, so the receiver can decide whether to dismiss it.
	 */
	public interface PinEntryDialogListener {
		void onPinEntered(String pin, DialogInterface dialog);
	}

	private PinEntryDialogListener listener;
	private DialogInterface dialog;
		
	public PinEntryDialogHelper(View layout, PinEntryDialogListener listener, DialogInterface dialog){
		
		this.listener = listener;
		this.dialog = dialog;

		// Each glyph view must hold its own txtPinEntry text view; these four become the displays
		// for slots 0 to 3.
		View pinGlyph1 = layout.findViewById(R.id.pin_glyph1);
		View pinGlyph2 = layout.findViewById(R.id.pin_glyph2);
		View pinGlyph3 = layout.findViewById(R.id.pin_glyph3);
		View pinGlyph4 = layout.findViewById(R.id.pin_glyph4);

		passcodeKey1 = (TextView)pinGlyph1.findViewById(R.id.txtPinEntry);
		passcodeKey2 = (TextView)pinGlyph2.findViewById(R.id.txtPinEntry);
		passcodeKey3 = (TextView)pinGlyph3.findViewById(R.id.txtPinEntry);
		passcodeKey4 = (TextView)pinGlyph4.findViewById(R.id.txtPinEntry);
		
		setPinClickListeners(layout);
	
	}
	
	private void setPinClickListeners(View layout){
		layout.findViewById(R.id.keypadButton1).setOnClickListener(this);
		layout.findViewById(R.id.keypadButton2).setOnClickListener(this);
		layout.findViewById(R.id.keypadButton3).setOnClickListener(this);
		layout.findViewById(R.id.keypadButton4).setOnClickListener(this);
		layout.findViewById(R.id.keypadButton5).setOnClickListener(this);
		layout.findViewById(R.id.keypadButton6).setOnClickListener(this);
		layout.findViewById(R.id.keypadButton7).setOnClickListener(this);
		layout.findViewById(R.id.keypadButton8).setOnClickListener(this);
		layout.findViewById(R.id.keypadButton9).setOnClickListener(this);
		layout.findViewById(R.id.keypadButton0).setOnClickListener(this);
		layout.findViewById(R.id.keypadButtonBack).setOnClickListener(onKeypadBackButton);
	}

	/**
	 * Ignores the view and runs the same step as the no-argument version.
	 */
	public void keypadBackButtonClick(View view) {
		keypadBackButtonClick();
	}

	public void keypadBackButtonClick() {
		// At index 0 this only blanks slot 0; otherwise it steps back one slot and blanks that
		// slot, unless the index is on the filled last slot, which is blanked in place.
		if (mPasscodeIndex >= 0 && mPasscodeIndex <= mPasscode.length){
			if (mPasscodeIndex > 0 && !Character.isDigit(mPasscode[mPasscodeIndex]))
				mPasscodeIndex--;
			mPasscode[mPasscodeIndex] = ' ';
		}
		updatePasscodeView();
	}

	/**
	 * trim() drops both '\0' and spaces, so the untouched initial slot and a slot cleared by back
	 * both show a blank; any other character shows a bullet.
	 */
	public void updatePasscodeView() {
		String key1 = String.valueOf(mPasscode[0]);
		String key2 = String.valueOf(mPasscode[1]);
		String key3 = String.valueOf(mPasscode[2]);
		String key4 = String.valueOf(mPasscode[3]);

		passcodeKey1.setText( ((key1.trim().length()==0)?" ":"•") );
		passcodeKey2.setText( ((key2.trim().length()==0)?" ":"•") );
		passcodeKey3.setText( ((key3.trim().length()==0)?" ":"•") );
		passcodeKey4.setText( ((key4.trim().length()==0)?" ":"•") );
	}

	/**
	 * Four slots, each holding a digit, '\0' before first use, or ' ' after a back press.
	 */
	private char[] mPasscode = new char[4];
	/**
	 * Slot the next digit goes into; onClick keeps it within 0 to 3.
	 */
	private int mPasscodeIndex = 0;

	private TextView passcodeKey1 = null;
	private TextView passcodeKey2 = null;
	private TextView passcodeKey3 = null;
	private TextView passcodeKey4 = null;

	@Override
	public void onClick(View v) {
		// Digit keys are LinearLayouts whose first child is the label; the first character of that
		// label is what gets stored.
		if (!(v instanceof LinearLayout))
			return;
		LinearLayout linearLayout = (LinearLayout) v;

		TextView textView = (TextView) linearLayout.getChildAt(0);
		if (textView != null) {
			if (mPasscodeIndex >= 0 && mPasscodeIndex < mPasscode.length) {
				char[] chars = textView.getText().toString().toCharArray();
				mPasscode[mPasscodeIndex] = chars[0];
				updatePasscodeView();

				// Example: the fourth press writes slot 3 and reports the PIN, but the index is
				// not advanced, so any further digit overwrites slot 3 and reports again.
				if (mPasscodeIndex >= 3) {
					listener.onPinEntered(new String(mPasscode), dialog);
				} else {
					mPasscodeIndex++;
				}
			}
		}
	}

	/**
	 * Repeats keypadBackButtonClick()'s steps for the back key; because onClick never moves the
	 * index past 3, the array access stays within the four slots.
	 */
	private OnClickListener onKeypadBackButton = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mPasscodeIndex >= 0 && mPasscodeIndex <= mPasscode.length) {
				if (mPasscodeIndex > 0 && !Character.isDigit(mPasscode[mPasscodeIndex])){
					mPasscodeIndex--;
				}
				mPasscode[mPasscodeIndex] = ' ';
			}
			updatePasscodeView();
		}
	};

}
