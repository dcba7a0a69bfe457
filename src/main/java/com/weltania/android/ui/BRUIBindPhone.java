/*
 * Bottom-sheet dialog that binds a phone number in two steps: request a code, then submit the
 * phone and code. Each step checks the fields, hides the dialog while its HTTP post runs, and
 * shows it again on failure. A successful code request stores a new code time and starts a
 * countdown on the request button that re-runs each second. A successful submit closes the dialog.
 * It cannot be cancelled when the login result forces phone binding.
 */
package com.weltania.android.ui;

import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.data.BRResponse;
import com.weltania.android.event.BRHttpListener;
import com.weltania.android.utils.BRHashMap;
import com.weltania.android.utils.BRShared;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

/**
 * 绑定手机号对话框
 */
public class BRUIBindPhone extends BRDialog {
    private EditText phone, code;
    private TextView request, submit;

    public BRUIBindPhone() {
        setContentView(ResourceUtils.getLayoutIdByName("weltania_bind_phone"));
        // Back and outside touches can close the dialog only when binding is not forced; outside
        // touches never close it.
        this.setCancelable(!WeltaNiaData.getLoginResult().forceBindPhone());
        this.setCanceledOnTouchOutside(false);
        this.setTitle(this.getString(ResourceUtils.getStringIdByName("weltania_bind_phone")));
    }

    /**
     * Caches the input and button views and routes both buttons to onClick; the constructor calls
     * this override, so the fields are set before any click.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.phone = findViewById(ResourceUtils.getViewIdByName("brAccount"));
        this.code = findViewById(ResourceUtils.getViewIdByName("brSafety"));
        this.request = findViewById(ResourceUtils.getViewIdByName("brRequest"));
        this.submit = findViewById(ResourceUtils.getViewIdByName("brSubmit"));
        BRUtils.setOnClick(this.request, this);
        BRUtils.setOnClick(this.submit, this);
    }

    @Override
    protected void setWindowAttrs(WindowManager.LayoutParams lp) {
        super.setWindowAttrs(lp);
        lp.windowAnimations = ResourceUtils.getStyleIdByName("weltania_bottom_in_out");
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = getMaxSize();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Buttons are matched by resolved view id; an empty phone field blocks both actions, and
        // submit also needs a code.
        if (v.getId() == ResourceUtils.getViewIdByName("brRequest")) {
            if (BRUtils.isEmpty(phone.getText())) {
                BRUtils.shortToast(this.getString(ResourceUtils.getStringIdByName("weltania_input_phone")));
            } else {
                onRequestSafety();
            }
        } else if (v.getId() == ResourceUtils.getViewIdByName("brSubmit")) {
            if (BRUtils.isEmpty(phone.getText())) {
                BRUtils.shortToast(this.getString(ResourceUtils.getStringIdByName("weltania_input_phone")));
            } else if (BRUtils.isEmpty(code.getText())) {
                BRUtils.shortToast(this.getString(ResourceUtils.getStringIdByName("weltania_safety_code")));
            } else {
                onSubmitPhone();
            }
        }
    }

    /**
     * 请求安全码
     */
    private void onRequestSafety() {
        // The request button stays disabled until the call fails or the countdown ends, which
        // blocks repeated requests.
        this.hide();
        this.request.setEnabled(false);

        String url = WeltaNiaData.getUserApi("/info/phone_bind/get_code");
        BRHashMap data = new BRHashMap("phone", this.phone.getText().toString());

        String message = this.getString(ResourceUtils.getStringIdByName("weltania_send_code"));
        BRUtils.httpPost(url, data, new BRHttpListener(message) {
            @Override
            protected void onFailure(Throwable throwable, String message) {
                super.onFailure(throwable, message);
                request.setEnabled(true);
                BRUIBindPhone.this.show();
            }

            @Override
            protected void onSuccess(String body) throws Throwable {
                // The toast uses the message from the parsed response, and the countdown starts
                // only after refreshCodeTime has stored the new time.
                BRResponse result = checkSuccess(body);
                BRShared.getInstance().refreshCodeTime();
                BRUtils.shortToast(result.getMsg());
                onSendCodeCountdown();
                BRUIBindPhone.this.show();
            }
        });

    }

    /**
     * 重新发送验证码倒计时
     */
    private void onSendCodeCountdown() {
        // Both values are in seconds. Example: codeTime 1060, now 1000: the button is disabled,
        // its label is formatted with 60, and the check runs again one second later until now
        // reaches 1060.
        long codeTime = BRShared.getInstance().getPhoneCodeTime();
        long currTime = System.currentTimeMillis() / 1000;
        this.request.setEnabled(currTime >= codeTime);
        if (!this.request.isEnabled()) {
            this.request.setText(this.getString(ResourceUtils.getStringIdByName("weltania_resend_code"), codeTime - currTime));
            // Posting on the button's own view ties each tick to that view; a tick recomputes from
            // the stored time rather than counting down a local value.
            this.request.postDelayed(new BRUtils.Worker() {
                @Override
                protected void onRunning() throws Throwable {
                    onSendCodeCountdown();
                }
            }, 1000);
        } else {
            this.request.setText(ResourceUtils.getStringIdByName("weltania_send_code"));
        }
    }

    /**
     * 验证安全码
     */
    private void onSubmitPhone() {
        // The dialog is hidden during the call and shown again only on failure; on success it is
        // dismissed instead.
        this.hide();
        String url = WeltaNiaData.getUserApi("/info/phone_bind/auth_code");
        String phone = this.phone.getText().toString();
        BRHashMap data =
                new BRHashMap("phone", phone)
                        .put("phoneCode", this.code.getText().toString());
        String message = getString(ResourceUtils.getStringIdByName("weltania_send_code"));
        BRUtils.httpPost(url, data, new BRHttpListener(message) {
            @Override
            protected void onFailure(Throwable throwable, String message) {
                super.onFailure(throwable, message);
                BRUIBindPhone.this.show();
            }

            @Override
            protected void onSuccess(String body) throws Throwable {
                BRResponse result = checkSuccess(body);
                BRUtils.shortToast(result.getMsg());
                BRUIBindPhone.this.dismiss();
            }
        });
    }
}
