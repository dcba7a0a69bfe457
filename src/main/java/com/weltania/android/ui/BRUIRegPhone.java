/*
 * Registers by phone number in two calls. onRequestCode posts the number to /reg/get_phone and
 * starts a per-second countdown on the request button. onSubmitRegister then posts the number, the
 * received code and the password to /reg/auth_phone and hands the response to onRegisterSuccess.
 * The account field holds the number with a leading "+". Outside zh_CN, a focus listener and a
 * text watcher keep that prefix and open the area-code picker whenever the field is empty. The
 * dialog is hidden during each request and while the picker is open. It is shown again on failure,
 * on code success and when the picker closes.
 */
package com.weltania.android.ui;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.data.BRAreaCode;
import com.weltania.android.data.BRResponse;
import com.weltania.android.event.BRHttpListener;
import com.weltania.android.utils.BRHashMap;
import com.weltania.android.utils.BRShared;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

class BRUIRegPhone extends BRRegister {
	private TextView request;
	private EditText safety;

	BRUIRegPhone() {
		setContentView(ResourceUtils.getLayoutIdByName("weltania_reg_phone"));
		setTitle(getString(ResourceUtils.getStringIdByName("weltania_reg_phone")));
	}

	@Override
	public void setContentView(int resId) {
		super.setContentView(resId);
		request = findViewById(ResourceUtils.getViewIdByName("brRequest"));
		safety = findViewById(ResourceUtils.getViewIdByName("brSafety"));
		BRUtils.setOnClick(request, this);
		// The listeners are attached only outside zh_CN, so the watcher's call to
		// getOnFocusChangeListener always finds the one registered here.
		if (!WeltaNiaData.isZh_CN()) {
			account.setOnFocusChangeListener(onAccountFocus());
			account.addTextChangedListener(onAccountChange());
		}
	}

	private TextWatcher onAccountChange() {
		return new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Replays the focus check after every edit, so deleting all text puts "+" back and
				// reopens the picker. That setText fires the watcher again, but the field is then
				// non-empty, so it stops.
				account.getOnFocusChangeListener().onFocusChange(account, true);
			}
		};
	}

	private View.OnFocusChangeListener onAccountFocus() {
		// Acts only when focus arrives on an empty field, placing the cursor after the "+" it
		// inserts.
		return (v, hasFocus) -> {
			if (hasFocus
					&& BRUtils.isEmpty(String.valueOf(account.getText()))) {
				account.setText("+");
				account.setSelection(account.getText().length());
				onGetAreaCode();
			}
		};
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Requesting a code needs only the protocol and a number; registering also needs the code
		// and a password, and no confirmation field is checked here.
		if (v.getId() == ResourceUtils.getViewIdByName("brRequest")) {
			if (!protocol.isChecked()) {
				BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_protocol_notify")));
			} else if (BRUtils.isEmpty(account.getText())) {
				BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_input_phone")));
			} else {
				onRequestCode();
			}
		} else if (v.getId() == ResourceUtils.getViewIdByName("brRegister")) {
			if (!protocol.isChecked()) {
				BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_protocol_notify")));
			} else if (BRUtils.isEmpty(account.getText())) {
				BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_input_phone")));
			} else if (BRUtils.isEmpty(safety.getText())) {
				BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_safety_code")));
			} else if (BRUtils.isEmpty(password.getText())) {
				BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_password_hint")));
			} else {
				onSubmitRegister();
			}
		}
	}

	private void onGetAreaCode() {
		new BRUIAreaCode() {

			@Override
			public void onShow(DialogInterface dialog) {
				// The registration dialog stays hidden while the picker is up and comes back with
				// focus on the number when the picker is dismissed.
				BRUIRegPhone.this.hide();
				super.onShow(dialog);
			}

			@Override
			public void onDismiss(DialogInterface dialog) {
				super.onDismiss(dialog);
				BRUIRegPhone.this.show();
				account.requestFocus();
			}

			@Override
			protected void onAreaCodeSelected(BRAreaCode item) {
				super.onAreaCodeSelected(item);
				// Replaces the whole field, e.g. a code of 44 gives "+44", with the cursor moved
				// to the end for typing the number.
				account.setText(String.format("+%s", item.getCode()));
				account.setSelection(account.getText().length());
			}
		}.show();
	}

	private void onRequestCode() {
		hide();
		// Stays disabled until the request fails or the countdown enables it.
		request.setEnabled(false);
		// Every "+" is stripped before sending, so "+44123" is posted as "44123".
		final String phone = String.valueOf(account.getText()).replace("+", "");
		String url = WeltaNiaData.getUserPhone("/reg/get_phone");
		BRHttpListener listener = new BRHttpListener(getString(ResourceUtils.getStringIdByName("weltania_send_code"))) {
			@Override
			protected void onFailure(Throwable e, String msg) {
				super.onFailure(e, msg);
				request.setEnabled(true);
				show();
			}

			@Override
			protected void onSuccess(String result) throws Throwable {
				BRResponse data = checkSuccess(result);
				// The stored code time is refreshed before the countdown reads it.
				BRShared.getInstance().refreshCodeTime();
				BRUtils.shortToast(data.getMsg());
				onSendCodeCountdown();
				show();
			}
		};
		BRUtils.httpPost(url, new BRHashMap("phone", phone), listener);
	}

	private void onSendCodeCountdown() {
		// The stored time is in seconds, matching currTime; the button is enabled once now reaches
		// it.
		long codeTime = BRShared.getInstance().getPhoneCodeTime();
		long currTime = System.currentTimeMillis() / 1000;
		request.setEnabled(currTime >= codeTime);
		if (!request.isEnabled()) {
			// Shows the remaining seconds and re-runs itself after 1000 ms. With codeTime 60 s
			// ahead, the label goes 60, 59 and so on until the check enables the button and the
			// else branch restores the send label.
			request.setText(getString(ResourceUtils.getStringIdByName("weltania_resend_code"), codeTime - currTime));
			request.postDelayed(new BRUtils.Worker() {
				@Override
				protected void onRunning() throws Throwable {
					onSendCodeCountdown();
				}
			}, 1000);
		} else request.setText(ResourceUtils.getStringIdByName("weltania_send_code"));
	}

	private void onSubmitRegister() {
		hide();
		// Uses the same "+" stripping as onRequestCode, so both calls send the number in one form.
		final String phone = String.valueOf(account.getText()).
				replace("+", "");
		final String password = String.valueOf(this.password.getText());
		String url = WeltaNiaData.getUserPhone("/reg/auth_phone");
		BRHttpListener listener = new BRHttpListener(
				getString(ResourceUtils.getStringIdByName("weltania_send_code"))) {
			@Override
			protected void onFailure(Throwable e, String msg) {
				super.onFailure(e, msg);
				show();
			}

			@Override
			protected void onSuccess(String result) throws Throwable {
				BRResponse data = checkSuccess(result);
				onRegisterSuccess(data.getData(), phone, password);
			}
		};
		// The code is read from the safety field at send time; only the phone and password are
		// kept for onRegisterSuccess.
		BRUtils.httpPost(url, new BRHashMap("phone", phone).
				put("phoneCode", this.safety.getText().toString()).put("userTemp", password), listener);
	}
}
