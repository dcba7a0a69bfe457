/*
 * Drives account-and-password registration. onClick checks the form in a fixed order.
 * onSubmitRegister then hides the dialog and, when DataKeeper asks for it, collects a captcha
 * through a WebContainerDialog. After that, reqRegister posts to /reg/user_name. A quick-register
 * path (onGeneration) fills the form with random credentials. After a successful registration with
 * those credentials, the form is shown again, captured as a bitmap and written as a PNG under
 * DCIM/Screenshots before onRegisterSuccess runs. The register button stays disabled for the whole
 * round trip. It is re-enabled, with the dialog shown again, only on failure or when the captcha
 * dialog is closed.
 */
package com.weltania.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.weltania.android.core.BRLifecycle;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.core.DataKeeper;
import com.weltania.android.data.BRResponse;
import com.weltania.android.event.BRHttpListener;
import com.weltania.android.utils.BRHashMap;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class BRUIRegAccount extends BRRegister {
    /**
     * Set only by onGeneration and null otherwise; reqRegister compares the submitted values
     * against them to decide whether a screenshot is saved.
     */
    private String genAccount, genPassword;
    private EditText password, password2;
    private WebContainerDialog verifyWebView;

    BRUIRegAccount() {
        setContentView(ResourceUtils.getLayoutIdByName("weltania_reg_account"));
        setTitle(getString(ResourceUtils.getStringIdByName("weltania_reg_account")));
    }

    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);
        password = findViewById(ResourceUtils.getViewIdByName("brPassword"));
        password2 = findViewById(ResourceUtils.getViewIdByName("brPassword2"));
    }

    /**
     * Fills the form for quick registration: the account is "br" followed by randStr(6) and the
     * password is randStr(8), and both are remembered in the gen fields. Copying the password into
     * the confirm field lets the match check in onClick pass without typing.
     */
    BRUIRegAccount onGeneration() {
        setTitle(getString(ResourceUtils.getStringIdByName("weltania_reg_quick")));
        account.setText(genAccount = "br" + BRUtils.randStr(6));
        password.setText(genPassword = BRUtils.randStr(8));
        password2.setText(password.getText());
        switch_.performClick();
        return this;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Checks run in the order protocol, account, password, confirmation, equality; the first
        // that fails shows its toast and nothing is sent.
        if (v.getId() == ResourceUtils.getViewIdByName("brRegister")) {
            if (!protocol.isChecked()) {
                BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_protocol_notify")));
            } else if (BRUtils.isEmpty(account.getText())) {
                BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_input_account")));
            } else if (BRUtils.isEmpty(password.getText())) {
                BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_password_hint")));
            } else if (BRUtils.isEmpty(password2.getText())) {
                BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_password_affirm")));
            } else if (!TextUtils.equals(password.getText(), password2.getText())) {
                BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_password_diff")));
            } else {
                onSubmitRegister();
            }
        }
    }

    private void onSubmitRegister() {
        hide();
        // Disabled before any request so a second tap cannot start a parallel registration; the
        // failure and captcha-close paths re-enable it.
        register.setEnabled(false);
        // 判断是否显示数图
        if (DataKeeper.getInstance().isShowVerify()) {
            verifyWebView = new WebContainerDialog(BRLifecycle.getTopActivity(), "2", "验证码");
            verifyWebView.setVerifyCallback(new WebContainerDialog.VerifyCallback() {
                @Override
                public void verify(String code) {
                    reqRegister(code);
                }

                @Override
                public void close() {
                    // Closing the captcha dialog without verifying restores the form so the user
                    // can try again.
                    register.setEnabled(true);
                    show();
                }
            });
            verifyWebView.show();
        } else {
            // Without a captcha step an empty string is passed, which reqRegister treats as no
            // captcha.
            reqRegister("");
        }
    }


    private void reqRegister(String captcha) {
        String url = WeltaNiaData.getUserPhone("/reg/user_name");
        // Read once at send time so the callbacks compare and report exactly what was posted;
        // these locals shadow the fields of the same names.
        final String account = this.account.getText().toString();
        final String password = this.password.getText().toString();
        // With an empty captcha the body holds only userName and userTemp; otherwise
        // captchaVerifyParam is added with the code from the dialog.
        BRUtils.httpPost(url,
                (TextUtils.isEmpty(captcha) ? new BRHashMap("userName", account).put("userTemp", password) : new BRHashMap("userName", account).put("userTemp", password).put("captchaVerifyParam", captcha)),
                new BRHttpListener(getString(ResourceUtils.getStringIdByName("weltania_register_text"))) {

                    @Override
                    protected void onFailure(Throwable e, String msg) {
                        super.onFailure(e, msg);
                        register.setEnabled(true);
                        show();
                    }

                    @Override
                    protected void onSuccess(String result) throws Throwable {
                        BRResponse data = checkSuccess(result);
                        // A screenshot is taken when either submitted value still equals a
                        // generated one. If onGeneration was never called, both gen fields are
                        // null, TextUtils.equals with the non-null inputs is false, and none is
                        // saved.
                        if (TextUtils.equals(account, genAccount) || TextUtils.equals(password, genPassword))
                            saveScreenShot();
                        onRegisterSuccess(data.getData(), account, password);
                    }
                });
    }

    @Override
    void onRegisterSuccess(JSONObject data, String account, String password) throws JSONException {
        super.onRegisterSuccess(data, account, password);
    }

    /**
     * Shows the form again and makes sure switch_ is selected before capture, so the saved image
     * reflects that state; the toast appears only when the file was written.
     */
    private void saveScreenShot() {
        show();//返回注册界面
        if (!switch_.isSelected())
            switch_.performClick();
        if (saveBitmap(getBitmap()))
            BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_account_saved")));
    }

    private Bitmap getBitmap() {
        // 获取窗口截图
        getContent().setDrawingCacheEnabled(true);
        // The bitmap is created from the drawing cache while it is enabled, before the cache is
        // turned off again.
        Bitmap bitmap = Bitmap.createBitmap(getContent().getDrawingCache());
        getContent().setDrawingCacheEnabled(false);
        return bitmap;
    }

    private boolean saveBitmap(Bitmap bitmap) {
        try {
            // 创建文件
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH.mm", Locale.getDefault());
            // The name is the app name plus the current time to the minute, so two saves within
            // the same minute use the same path and the second overwrites the first.
            String fileName = BRUtils.getAppName() + " " + sdf.format(new Date()) + ".png";
            File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Screenshots/" + fileName);
            // A missing folder that cannot be created raises an IOException carrying its path,
            // which the catch below turns into a false result.
            if (!file.getParentFile().exists()) {
                if (!file.getParentFile().mkdirs()) {
                    throw new IOException(file.getParent());
                }
            }
            // 保存文件
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 80 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                out.flush();
            }
            // 通知相册更新
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // The media scanner broadcast lets the gallery pick up the new file.
            intent.setData(Uri.fromFile(file));
            getAppContext().sendBroadcast(intent);
            return true;
        } catch (Throwable e) {
            // Any failure, such as a folder that cannot be created or a write error, is only
            // logged; saveScreenShot then shows no toast.
            BRLogger.e(e, "Failed to save screenshot");
            return false;
        }
    }
}
