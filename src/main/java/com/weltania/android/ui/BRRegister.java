/*
 * Provides the shared register dialog. Setting a layout binds the account, password, visibility
 * switch, register button and protocol checkbox, then styles the protocol text. Each 《…》 segment
 * of the protocol string becomes a colored link to the agreement URLs from the init result.
 * Tapping a link hides this dialog behind a web dialog and shows it again when that closes. A
 * registration success reports to the provider unless it is closed, then dismisses.
 */
package com.weltania.android.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.core.DataKeeper;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

abstract class  BRRegister extends BRDialog {

    protected EditText account;
    protected EditText password;

    protected ImageView switch_;
    protected TextView register;
    protected CheckBox protocol;

    BRRegister() {
        setCanceledOnTouchOutside(false); // 拦截用户关闭
        // Unlike the login dialog, the back key may close this one.
        setCancelable(true); // 允许用户返回
    }

    /**
     * Views are looked up again on every call, so the layout must contain these ids;
     * setUIViewState needs the protocol checkbox already bound.
     */
    @Override public void setContentView(int layoutId) {
        super.setContentView(layoutId);
        this.account = findViewById(ResourceUtils.getViewIdByName("brAccount"));
        this.password = findViewById(ResourceUtils.getViewIdByName("brPassword"));
        this.switch_ = findViewById(ResourceUtils.getViewIdByName("brSwitch"));
        this.register = findViewById(ResourceUtils.getViewIdByName("brRegister"));
        this.protocol = findViewById(ResourceUtils.getViewIdByName("brProtocol"));
        BRUtils.setOnClick(this.switch_, this);
        BRUtils.setOnClick(this.register, this);
        this.setUIViewState();
    }

    /**
     * The dialog slides from the bottom, wraps its height and takes getMaxSize() as its width.
     */
    @Override protected void setWindowAttrs(WindowManager.LayoutParams attrs) {
        super.setWindowAttrs(attrs);
        attrs.windowAnimations = ResourceUtils.getStyleIdByName("weltania_bottom_in_out");
        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attrs.width = this.getMaxSize();
    }

    protected void setUIViewState() { // 用户协议操作
        final String protocol = this.getString(ResourceUtils.getStringIdByName("weltania_reg_protocol"));

        // With neither bracket in the string, the checkbox keeps its text from the layout,
        // unstyled.
        if (!protocol.contains("《") && !protocol.contains("》")) return;
        final int color = this.getAppContext().getResources().getColor(ResourceUtils.getColorIdByName("weltania_theme"));
        SpannableString span = new SpannableString(protocol);
        final int size = BRUtils.dp2px(12);
        // 协议网址取自初始化结果
        int start = protocol.indexOf("《");
        int end = protocol.indexOf("》", start) + 1;
        // The first link gets the XyUrl and the second the YsUrl; any further pair gets "".
        Iterator<String> links = Arrays.asList(WeltaNiaData.getInitResult().getXyUrl(), WeltaNiaData.getInitResult().getYsUrl()).iterator();
        while (start >= 0 && end > start) {
            String title = protocol.substring(start + 1, end - 1);
            // Each span covers the brackets as well as the title.
            span.setSpan(new ClickSpan(title, links.hasNext() ? links.next() : ""), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = protocol.indexOf("《", start + 1);
            end = protocol.indexOf("》", start) + 1;
        }
        final CheckBox checkBox = this.protocol;
        // LinkMovementMethod is what makes the ClickableSpans respond to taps; the transparent
        // highlight hides the press color.
        checkBox.setMovementMethod(LinkMovementMethod.getInstance());
        checkBox.setHighlightColor(Color.TRANSPARENT);
        checkBox.setText(span);
        Drawable[] drawables = checkBox.getCompoundDrawablesRelative();
        for (Drawable drawable : drawables) {
            // Compound drawables need bounds before setCompoundDrawablesRelative; here each is
            // drawn 12dp square.
            if (BRUtils.isNotEmpty(drawable)) drawable.setBounds(0, 0, size, size);
        }
        // The relative getter returns start, top, end and bottom; setting them again applies the
        // new bounds.
        checkBox.setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    @Override public void onClick(View v) { super.onClick(v);
        BRUtils.hideKeyboard(v);
        if (v.getId() == ResourceUtils.getViewIdByName("brSwitch")) {
            // The selected state shows the password as plain text. The caret position is saved and
            // restored, clamped to the text length.
            v.setSelected(!v.isSelected());
            TransformationMethod method = v.isSelected() ?
                    HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance();
            int select = this.password.getSelectionStart();
            this.password.setTransformationMethod(method);
            this.password.setSelection(Math.min(this.password.length(), select));
        } else if (v.getId() == ResourceUtils.getViewIdByName("brRegister")) {
        }
    }

    /**
     * 注册成功
     */
    void onRegisterSuccess(final JSONObject data, final String account, final String password)
            throws JSONException {
        // When DataKeeper closes the provider, the dialog only dismisses.
        if (!DataKeeper.getInstance().isCloseProvider()) {
            WeltaNiaCore.getInstance().getProvider().feedRegister("register", account, true);
        }
        this.dismiss();
    }

    /**
     * This dialog hides while the web dialog is up and shows again on its dismiss.
     */
    private void onShowProtocol(String title, String url) {
        new BRUIWebView(title) {
            @Override public void onShow(DialogInterface dialog) {
                BRRegister.this.hide();
                super.onShow(dialog);
            }

            @Override public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                BRRegister.this.show();
            }
        }.loadUrl(url).onShow();
    }

    /**
     * Link span for one protocol title and its URL.
     */
    public class ClickSpan extends ClickableSpan {

        private final String title, url;

        ClickSpan(String title, String url) {
            this.title = title;
            this.url = url;
        }

        @Override public void onClick(View widget) {
            // Cancelling the pending click keeps a link tap from also toggling the checkbox.
            widget.cancelPendingInputEvents();
            onShowProtocol(title, url);
        }

        /**
         * The underline is removed; color comes only from the ForegroundColorSpan.
         */
        @Override public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setAntiAlias(true);
        }
    }

}
