/*
 * A dialog that collects a four-digit PIN through four masked boxes, each holding one digit. Each
 * box's TextListener moves focus forward when a digit arrives, and a KeyListener on boxes two to
 * four moves focus back when delete is pressed in an empty box. When the fourth box fills, the
 * digits are joined. In resume mode, or when no confirmation is needed, the PIN goes straight to
 * the listener. Otherwise the first entry is stored, the title asks for the PIN again, and
 * onOkClicked compares the second entry with the first. The fields firstPin, secondPin and
 * isFirstTime carry this state between entries.
 */
package com.cydezo.healthcoach.controls;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.elmetix.healthcoach.R;

public class PinDialog extends Dialog {

	/**
	 * Set to false once the first of two entries is stored; nothing in the dialog sets it back to
	 * true.
	 */
	private boolean isFirstTime = true;
	private boolean isConfirmationNeeded;
	private boolean isResume;
	private String firstPin = "";
	private String secondPin = "";
	private EditText pinFirst = null;
	private EditText pinSecond = null;
	private EditText pinThird = null;
	private EditText pinFourth = null;
	private Button btnCancel = null;
	private TextView tvPasscode = null;
	private PinDialogListener listner = null;

	public interface PinDialogListener {

		// called when the PIN entry is complete
		public abstract void onOk(Dialog dialog, String newPin);

		// called by cancel button
		public abstract void onCancel(Dialog dialog);
	};

	/**
	 * listner is called without a null check by both cancel and onOkClicked.
	 */
	public PinDialog(Context context, PinDialogListener listner, boolean isResume, boolean isConfirmationNeeded) {
		super(context, R.style.CustomDialog);
		this.isResume = isResume;
        this.isConfirmationNeeded = isConfirmationNeeded;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.code_lock_dialog);

		this.listner = listner;

		btnCancel = (Button) findViewById(R.id.btnCancel);

		tvPasscode = (TextView) findViewById(R.id.tvPasscode);
		tvPasscode.setText(R.string.SecurityPIN_Lbl_Title);

		// A single array is shared by all four boxes; LengthFilter(1) limits each box to one
		// character.
		InputFilter[] inputFilter = new InputFilter[] {
            // One digit per box.
            new InputFilter.LengthFilter(1) };
		pinFirst = (EditText) findViewById(R.id.etPinFirst);
		pinFirst.setSingleLine(true);
		pinFirst.setFilters(inputFilter);
		pinFirst.setTextSize(30.0f);
		pinFirst.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		pinFirst.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinFirst.setTransformationMethod(PasswordTransformationMethod
            .getInstance());
		pinFirst.addTextChangedListener(new TextListener(pinFirst));
		// The first box has no backspace listener, so delete in it is never consumed.
		pinFirst.setOnKeyListener(new KeyListener());

		pinSecond = (EditText) findViewById(R.id.etPinSecond);
		pinSecond.setSingleLine(true);
		pinSecond.setFilters(inputFilter);
		pinSecond.setTextSize(30.0f);
		pinSecond
				.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		pinSecond.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinSecond.setTransformationMethod(PasswordTransformationMethod
            .getInstance());
		pinSecond.addTextChangedListener(new TextListener(pinSecond));
		KeyListener keyListener1 = new KeyListener();
		keyListener1.setBackSpaceListener(new BackSpaceListener() {
			@Override
			public void onBackSpace(View view) {
				pinFirst.requestFocus();
			}
		});
		pinSecond.setOnKeyListener(keyListener1);

		pinThird = (EditText) findViewById(R.id.etPinThird);
		pinThird.setSingleLine(true);
		pinThird.setFilters(inputFilter);
		pinThird.setTextSize(30.0f);
		pinThird.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		pinThird.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinThird.setTransformationMethod(PasswordTransformationMethod
            .getInstance());
		pinThird.addTextChangedListener(new TextListener(pinThird));
		KeyListener keyListener2 = new KeyListener();
		keyListener2.setBackSpaceListener(new BackSpaceListener() {
			@Override
			public void onBackSpace(View view) {
				pinSecond.requestFocus();
			}
		});
		pinThird.setOnKeyListener(keyListener2);

		pinFourth = (EditText) findViewById(R.id.etPinFourth);
		pinFourth.setSingleLine(true);
		pinFourth.setFilters(inputFilter);
		pinFourth.setTextSize(30.0f);
		pinFourth
				.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		pinFourth.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinFourth.setTransformationMethod(PasswordTransformationMethod
            .getInstance());
		pinFourth.addTextChangedListener(new TextListener(pinFourth));
		KeyListener keyListener3 = new KeyListener();
		keyListener3.setBackSpaceListener(new BackSpaceListener() {
			@Override
			public void onBackSpace(View view) {
				pinThird.requestFocus();
			}
		});
		pinFourth.setOnKeyListener(keyListener3);

		// Back does not dismiss the dialog; the listener's onCancel is reached only through
		// btnCancel.
		this.setCancelable(false);

		getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 1.0f;
		getWindow().setAttributes(lp);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the stored PINs but not the boxes or isFirstTime.
				firstPin = "";
				secondPin = "";
				listner.onCancel(PinDialog.this);
			}
		});
	}

	/**
	 * An empty firstPin gives no callback. Matching PINs report firstPin. On a mismatch in
	 * first-time confirmation mode the listener gets an empty string, so entries 1234 then 1243
	 * give onOk(""). In the direct path secondPin is usually empty, so firstPin is reported.
	 */
	private void onOkClicked() {

		if (firstPin.equals("")) {
			return;
		}
		if (firstPin.equals(secondPin)) {
			listner.onOk(PinDialog.this, firstPin);
		} else {
            if (!this.isResume && this.isConfirmationNeeded) {
                listner.onOk(PinDialog.this, "");
            } else {
                listner.onOk(PinDialog.this, firstPin);
            }
        }
	}

	/**
	 * One instance per box; afterTextChanged tells the boxes apart by reference.
	 */
	public class TextListener implements TextWatcher {
		private EditText textBox;

		public TextListener(EditText text) {
			textBox = text;
		}

		/**
		 * Set value from all the text boxes into the firstPin variable and
		 * clears the text boxes if requested.
		 */
		public void setFirstPinValue(boolean resetBoxes) {
			// Joined in box order, so boxes holding 1, 2, 3 and 4 give "1234".
			firstPin = pinFirst.getText().toString();
			firstPin = firstPin + pinSecond.getText().toString();
			firstPin = firstPin + pinThird.getText().toString();
			firstPin = firstPin + pinFourth.getText().toString();
			if (resetBoxes) {
				pinFirst.setText("");
				pinSecond.setText("");
				pinThird.setText("");
				pinFourth.setText("");
			}
		}

		/**
		 * Set value from all the text boxes into the secondPin variable.
		 */
		public void setSecondPinValue() {
			secondPin = pinFirst.getText().toString();
			secondPin = secondPin + pinSecond.getText().toString();
			secondPin = secondPin + pinThird.getText().toString();
			secondPin = secondPin + pinFourth.getText().toString();
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each setText("") elsewhere fires this with empty text, and the early return stops
			// clearing from moving focus or completing an entry again.
			if (s.toString().length() == 0) {
				return;
			}
			if (textBox == pinFirst) {
				pinSecond.requestFocus();
			} else if (textBox == pinSecond) {
				pinThird.requestFocus();
			} else if (textBox == pinThird) {
				pinFourth.requestFocus();
			} else if (textBox == pinFourth) {
				// The entry is taken only when every box holds a digit; otherwise the last digit is
				// dropped and focus goes to the first empty box.
				if (pinFirst.length() == 0 || pinSecond.length() == 0 || pinThird.length() == 0) {
					pinFourth.setText("");
					(pinFirst.length() == 0 ? pinFirst
							: pinSecond.length() == 0 ? pinSecond : pinThird).requestFocus();
					return;
				}
				// The boxes are read before they are cleared; clearing them first would give an
				// empty PIN.
				if (isResume || !isConfirmationNeeded) {
					setFirstPinValue(false);
					pinFirst.setText("");
					pinSecond.setText("");
					pinThird.setText("");
					pinFourth.setText("");
					pinFirst.requestFocus();
                    onOkClicked();
				} else {
					if (isFirstTime && !isResume) {
						// First of two entries: the value is stored and the boxes are emptied for
						// re-entry.
						setFirstPinValue(true);
						isFirstTime = !isFirstTime;
						pinFirst.requestFocus();
						tvPasscode.setText(R.string.SecurityPIN_Lbl_ReenterPIN);
					} else {
						// Second entry: it is read before the boxes are cleared, then compared in
						// onOkClicked.
						setSecondPinValue();
						pinFirst.setText("");
						pinSecond.setText("");
						pinThird.setText("");
						pinFourth.setText("");
						pinFirst.requestFocus();
                        onOkClicked();
					}
				}
			}
		}

		/**
		 * Left empty; only afterTextChanged acts.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int
            count) {
		}
	}

	/**
	 * On a delete key-down in an empty box, it calls the backspace listener and consumes the key.
	 * Otherwise it returns false so the box handles the key itself. For a box holding 5, the first
	 * delete removes the digit and the second moves focus to the previous box.
	 */
	public class KeyListener implements View.OnKeyListener {

		private BackSpaceListener backSpaceListener = null;

		@Override
		public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
			EditText editText = (EditText) view;
			String value = editText.getText().toString();
			if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				if ((keyCode == KeyEvent.KEYCODE_DEL) && (value.length() == 0)) {
					if (null != backSpaceListener) {
						backSpaceListener.onBackSpace(view);
						return true;
					}
				}
			}
			return false;
		}

		public void setBackSpaceListener(BackSpaceListener listener) {
			backSpaceListener = listener;
		}
	}

	/**
	 * Callback run when delete is pressed in an empty box.
	 */
	public interface BackSpaceListener {
		void onBackSpace(View view);
	}
}
