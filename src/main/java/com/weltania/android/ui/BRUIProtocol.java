/*
 * Shows the privacy-consent dialog with a note in which the privacy-policy and user-agreement
 * names are clickable links that open in the browser. Link targets come from SDK config and fall
 * back to generated web addresses when missing or not network URLs. Agreeing or denying reports to
 * the channel, and denying also exits the app. Only one instance is kept in a static field;
 * showing a new one closes the old one, and if consent is already stored the channel is told at
 * once without showing anything.
 */
package com.weltania.android.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRShared;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

import java.util.Arrays;

/**
 * <p>隐私协议</p>
 */
public class BRUIProtocol extends BRUIConfirm {

    /**
     * Last instance passed to onShow; used to close a still-visible earlier dialog before another
     * is shown.
     */
    private static BRUIProtocol protocol;

    public BRUIProtocol() {
        super(ResourceUtils.getStringIdByName("weltania_protocol_title"), null);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    public void setContentView(int layoutResId) {
        // Ignores the requested layout and always inflates the protocol layout, then wires the
        // agree and deny buttons.
        super.setContentView(ResourceUtils.getLayoutIdByName("weltania_protocol"));
        onPositive(ResourceUtils.getStringIdByName("weltania_protocol_agree"), confirm -> {
            WeltaNiaCore.getChannel().onProtocolEnd(true);
        }).onNegative(ResourceUtils.getStringIdByName("weltania_protocol_deny"), confirm -> {
            WeltaNiaCore.getChannel().onProtocolEnd(false);
            BRUtils.exitApp();
        });
    }

    @Override
    protected void setMessage(String message) {
        // The passed message is ignored; the text always comes from the protocol note string.
        String _message = getString(ResourceUtils.getStringIdByName("weltania_protocol_note"));
        String[] protocolNames = new String[]{
                getString(ResourceUtils.getStringIdByName("weltania_privacy_policy")),
                getString(ResourceUtils.getStringIdByName("weltania_user_agreement"))
        };
        String[] protocolUrls = buildProtocolUrls();
        BRLogger.d("%s", Arrays.toString(protocolUrls));
        SpannableString _spannable = new SpannableString(_message);
        // Always 2 here, since buildProtocolUrls returns two entries; index 0 pairs the privacy
        // policy, index 1 the user agreement.
        int maxSize = Math.min(2, protocolUrls.length);
        int themeColor = getAppContext().getResources().getColor(ResourceUtils.getColorIdByName("weltania_theme"));
        if (maxSize > 0) {
            for (int i = 0; i < maxSize; i++) {
                // Each name must appear in the note, since indexOf returns -1 otherwise and would
                // give an invalid span range.
                int start = _message.indexOf(protocolNames[i]);
                int end = start + protocolNames[i].length();
                _spannable.setSpan(new ProtocolSpan(protocolUrls[i]), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                _spannable.setSpan(new ForegroundColorSpan(themeColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                _spannable.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        TextView messageView = findViewById(ResourceUtils.getViewIdByName("brMessage"));
        // Without the link movement method the clickable spans would not respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(_spannable);
    }

    protected String[] buildProtocolUrls() {
        String[] protocolUrls = new String[]{
                WeltaNiaData.getSdkConfig("PriPolicy", ""),
                WeltaNiaData.getSdkConfig("UserAgree", "")
        };
        String appid = WeltaNiaData.getSdkConfig("AppId", "");
        // Config values are kept only if they are non-empty network URLs; otherwise a contract
        // page is built, type 2 for the privacy policy and type 1 for the user agreement.
        if (BRUtils.isEmpty(protocolUrls[0]) || !URLUtil.isNetworkUrl(protocolUrls[0])) {
            protocolUrls[0] = WeltaNiaData.getSdkWeb(String.format("contract?type=2&appId=%s", appid));
        }
        if (BRUtils.isEmpty(protocolUrls[1]) || !URLUtil.isNetworkUrl(protocolUrls[1])) {
            protocolUrls[1] = WeltaNiaData.getSdkWeb(String.format("contract?type=1&appId=%s", appid));
        }
        return protocolUrls;
    }

    @Override
    protected void setWindowAttrs(WindowManager.LayoutParams attrs) {
        attrs.width = BRUtils.dp2px(250f);
        // Fixed 250 dp width; the height comes from getMaxSize.
        attrs.height = getMaxSize();
    }

    @Override
    public void onShow() {
        if (BRUtils.isNotEmpty(protocol) && protocol.isShowing()) {
            protocol.dismiss();
        }
        protocol = this;
        // With consent already stored, the channel gets true and the dialog is never shown.
        if (BRShared.getInstance().isAgreeProtocol()) {
            WeltaNiaCore.getChannel().onProtocolEnd(true);
        } else {
            super.onShow();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }

    private class ProtocolSpan extends ClickableSpan {
        private final String url;

        private ProtocolSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            BRUtils.openBrowser(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Re-applies the theme color and removes the default link underline.
            ds.setColor(getAppContext().getResources().getColor(ResourceUtils.getColorIdByName("weltania_theme")));
            ds.setUnderlineText(false);
        }
    }
}
