/*
 * Builds and runs the account-login dialog. setAccountLogin inflates the layout, binds the views,
 * fills in the most recent saved account from BRSQLite, and then styles the register buttons,
 * protocol text and quick-login button. All clicks go through onClick, which compares view ids.
 * Each secondary screen (area-code picker, register, web page, authorize, exit) is an anonymous
 * dialog subclass that hides this dialog while it is up and shows it again when closed. The
 * protocol checkbox must be ticked for login and for every register path. The saved-account
 * dropdown is built lazily and attached to the root view only while it is open.
 */
package com.weltania.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import com.weltania.android.core.BRLifecycle;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.core.DataKeeper;
import com.weltania.android.data.BRAreaCode;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRSQLite;
import com.weltania.android.utils.BRShared;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 登录界(有记录)
 */
public class BRUILogin extends BRLogin implements View.OnFocusChangeListener, View.OnLongClickListener {

    private EditText account, password;
    private ImageView record;
    protected ImageView logo;
    private TextView regAccount, regPhone, regQuick;
    private TextView proAdult;
    private CheckBox protocol;
    private LinearLayout tooltip;
    private ListView records;
    protected TextView library;

    public static BRUILogin channel(String openId) {
        return new BRUILogin(openId);
    }

    /**
     * Returns the platform chooser when the init result has a non-empty platform map, otherwise
     * this login dialog; autoLogin is passed through unchanged in both cases.
     */
    public static BRDialog account(boolean autoLogin) {
        if (BRUtils.isNotEmpty(getPlatforms())) {
            return new BRUIPlatforms(autoLogin);
        }
        return new BRUILogin(autoLogin);
    }

    BRUILogin(boolean autoLogin) {
        super(autoLogin);
    }

    private BRUILogin(String openId) {
        super(openId);
    }

    @Override
    void setAccountLogin() {
        super.setAccountLogin();
        // The layout must be set before any findViewById below, and every view must be bound
        // before the setUI methods and setAuthLogin, which read those fields.
        setContentView(ResourceUtils.getLayoutIdByName("weltania_login"));

        logo = findViewById(ResourceUtils.getViewIdByName("brLogo"));
        library = findViewById(ResourceUtils.getViewIdByName("brLibrary"));

        account = findViewById(ResourceUtils.getViewIdByName("brAccount"));
        password = findViewById(ResourceUtils.getViewIdByName("brPassword"));
        record = findViewById(ResourceUtils.getViewIdByName("brRecord"));

        View forgot = findViewById(ResourceUtils.getViewIdByName("brForgot"));
        View submit = findViewById(ResourceUtils.getViewIdByName("brSubmit"));

        regPhone = findViewById(ResourceUtils.getViewIdByName("brRegPhone"));
        regAccount = findViewById(ResourceUtils.getViewIdByName("brRegAccount"));
        regQuick = findViewById(ResourceUtils.getViewIdByName("brRegQuick"));

        // With platforms configured, the quick button is relabelled; setAuthLogin runs later and
        // can replace this label again when the auth package is installed.
        if (BRUtils.isNotEmpty(getPlatforms())) {
            regQuick.setText(ResourceUtils.getStringIdByName("weltania_login_quick"));
        }

        proAdult = findViewById(ResourceUtils.getViewIdByName("brProAdult"));
        protocol = findViewById(ResourceUtils.getViewIdByName("brProtocol"));

        account.setOnFocusChangeListener(this);
        account.addTextChangedListener(onAccountChange());
        logo.setOnLongClickListener(this);

        record.setOnClickListener(this);

        BRUtils.setOnClick(forgot, this);
        BRUtils.setOnClick(submit, this);

        BRUtils.setOnClick(regPhone, this);
        BRUtils.setOnClick(regAccount, this);
        BRUtils.setOnClick(regQuick, this);

        // When there is no recent record, both fields are left blank.
        BRSQLite.Account recent = BRSQLite.lastRecent();
        // The account is set before the password on purpose: the watcher from onAccountChange
        // clears the password on every account change, so swapping these two lines would wipe the
        // restored password.
        account.setText(BRUtils.isEmpty(recent) ? "" : recent.account);
        password.setText(BRUtils.isEmpty(recent) ? "" : BRNative.d(recent.password));

        setUIPlatform();
        setUILogoView();
        setUIViewState();
        // setAuthLogin runs last so its label and tag on regQuick win over the earlier text set
        // above.
        setAuthLogin();
    }

    /**
     * getIdentifier returns 0 when the app package has no "weltania_logo_" drawable. In that case
     * the title falls back to the app name; otherwise it uses the SDK title from the init result.
     */
    void setUIPlatform() {
        String packageName = getAppContext().getPackageName();
        int logoId = getAppContext().getResources().getIdentifier("weltania_logo_", "drawable", packageName);
        if (logoId != 0) {
            library.setText(WeltaNiaData.getInitResult().getSdkTitle());
        } else {
            library.setText(BRUtils.getAppName());
        }
    }

    void setUILogoView() {
        String packageName = getAppContext().getPackageName();
        int logoId = getAppContext().getResources().getIdentifier("weltania_logo_", "drawable", packageName);
        // Uses the same drawable lookup as setUIPlatform, so the custom logo and the SDK title
        // always appear together.
        if (logoId != 0) {
            logo.setImageResource(logoId);
        } else {
            // The fallback crops the app icon into a circle. If the icon is not a BitmapDrawable
            // the cast throws, and so does any other failure; the catch then hides the logo
            // entirely.
            try {
                Drawable icon = BRUtils.getAppIcon();
                Bitmap source = ((BitmapDrawable) icon).getBitmap();
                CircleDrawable circle = new CircleDrawable(getAppContext(), source);
                logo.setImageDrawable(circle);
            } catch (Exception ignored) {
                logo.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private TextWatcher onAccountChange() {
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // An empty field that still has focus is ignored, so clearing the text does not
                // open the area-code picker.
                if (BRUtils.isEmpty(s) && account.hasFocus()) {
                    return;
                }
                // Outside zh_CN, the picker opens only when the whole text is exactly "+"; "+4" or
                // a leading "+" with more digits does not trigger it.
                if (!WeltaNiaData.isZh_CN() && TextUtils.equals(String.valueOf(s), "+")) {
                    onGetAreaCode();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs on programmatic setText as well as typing, which is why callers set the account
            // before the password.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                password.setText("");
            }
        };
    }

    /**
     * Opens the area-code picker over this dialog. Selecting a code fills the account field; for
     * example, code "44" becomes "+44" with the cursor at index 3. Dismissing shows this dialog
     * again and refocuses the account field.
     */
    private void onGetAreaCode() {
        new BRUIAreaCode() {
            @Override
            public void onShow(DialogInterface dialog) {
                BRUILogin.this.hide();
                super.onShow(dialog);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                BRUILogin.this.show();
                BRUILogin.this.account.requestFocus();
            }

            @Override
            protected void onAreaCodeSelected(BRAreaCode areaCode) {
                super.onAreaCodeSelected(areaCode);
                if (BRUtils.isNotEmpty(areaCode.getCode())) {
                    BRUILogin.this.account.setText(String.format("+%s", areaCode.getCode()));
                    BRUILogin.this.account.setSelection(BRUILogin.this.account.getText().length());
                }
            }
        }.show();
    }

    @SuppressLint("SetTextI18n")
    private void setAuthLogin() {
        // The tag is cleared first so that a failed lookup leaves it null, which onClick reads as
        // "generate a quick account". If the package named by authBox is installed, its label and
        // 16dp icon replace the button text and top drawable, and the tag is set to the package
        // name. getApplicationInfo throws when the package is missing; that failure is only
        // logged.
        String authBox = WeltaNiaData.getInitResult().getAuthBox();
        try {
            regQuick.setTag(null);
            PackageManager packageManager = getAppContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(authBox, PackageManager.GET_META_DATA);
            regQuick.setText(packageManager.getApplicationLabel(applicationInfo).toString());
            int size = BRUtils.dp2px(16F);
            Drawable[] drawables = regQuick.getCompoundDrawables();
            // getCompoundDrawables returns left, top, right, bottom, so index 1 places the app
            // icon above the label.
            drawables[1] = packageManager.getApplicationIcon(applicationInfo);
            drawables[1].setBounds(0, 0, size, size);
            regQuick.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
            regQuick.setTag(authBox);
        } catch (Throwable throwable) {
            BRLogger.w(throwable, "Query [%s] failed.", authBox);
        }
    }

    @Override
    public void onShow() {
        // Logs out before showing, so the session is reset every time this login dialog appears.
        WeltaNiaData.getInstance().onLogout();
        super.onShow();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // After the dialog is shown: if the protocol checkbox text wraps past one line and the
        // stored min-screen value is 0, the auto-scale dialog opens. On its dismiss,
        // BRUILogin.super.show() is called, which skips this class's show override and so does not
        // repeat onLogout.
        super.onShow(dialog);
        int minScreen = BRShared.getInstance().getMinScreen();
        if (BRUtils.isNotEmpty(protocol) && protocol.getLineCount() > 1 && minScreen == 0) {
            new BRUIAutoScale() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    super.onDismiss(dialog);
                    BRUILogin.super.show();
                }
            }.onShow();
        }
    }

    @Override
    public void show() {
        // Same logout-before-show rule as onShow(); both entry points must keep it.
        WeltaNiaData.getInstance().onLogout();
        super.show();
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first, then the keyboard is hidden for every click before
        // branching on the resolved view id.
        super.onClick(v);

        BRUtils.hideKeyboard(v);

        if (v.getId() == ResourceUtils.getViewIdByName("brRecord")) {
            account.clearFocus();
            // Passes the opposite of the button's current selected state, so each tap opens or
            // closes the dropdown.
            toggleRecords(!v.isSelected());
        } else if (v.getId() == ResourceUtils.getViewIdByName("brForgot")) {
            onFindPassword();
        } else if (v.getId() == ResourceUtils.getViewIdByName("brSubmit")) {
            onSubmitLogin();
        } else if (v.getId() == ResourceUtils.getViewIdByName("brRegPhone")) {
            onPhoneRegister();
        } else if (v.getId() == ResourceUtils.getViewIdByName("brRegAccount")) {
            if (!protocol.isChecked()) {
                BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_protocol_notify")));
            } else {
                onAccountRegister();
            }
        } else if (v.getId() == ResourceUtils.getViewIdByName("brRegQuick")) {
            // When platforms are configured, the quick button opens the platform chooser without
            // checking the protocol box.
            if (BRUtils.isNotEmpty(getPlatforms())) {
                // 第三方平台登录
                new BRUIPlatforms(false).onShow();
                return;
            }
            if (!protocol.isChecked()) {
                BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_protocol_notify")));
            } else {
                // A null tag means setAuthLogin found no auth package, so a new account is
                // generated from the register dialog. Otherwise the tag holds the package name to
                // authorize against.
                if (BRUtils.isEmpty(v.getTag())) {
                    onAccountRegister().onGeneration();
                } else {
                    onAccountAuthorize(String.valueOf(v.getTag()));
                }
            }
        } else if (v.getId() == ResourceUtils.getViewIdByName("brProAdult")) {
            // Both protocol views pass their tag text as the web page title; the login-protocol
            // span sets that tag just before routing the click here.
            onShowProtocol(String.valueOf(v.getTag()));
        } else if (v.getId() == ResourceUtils.getViewIdByName("brProtocol")) {
            onShowProtocol(String.valueOf(v.getTag()));
        }
    }

    /**
     * Opens the authorize dialog for the given package. A successful authorization hands the
     * account and password to onTokenLogin; dismissal shows this dialog again.
     */
    private void onAccountAuthorize(String packageName) {
        new BRUIAuthorize(getString(ResourceUtils.getStringIdByName("weltania_login_hint"))) {
            @Override
            public void onShow(DialogInterface dialog) {
                BRUILogin.this.hide();
                super.onShow(dialog);
            }

            @Override
            void onAuthSuccess(String account, String password) {
                super.onAuthSuccess(account, password);
                BRUILogin.this.onTokenLogin(account, password);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                BRUILogin.this.show();
            }
        }.setPackage(packageName).onShow();
    }

    /**
     * The protocol check comes first. Only cancel, not dismiss, re-shows this dialog.
     */
    private void onPhoneRegister() {
        if (!protocol.isChecked()) {
            BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_protocol_notify")));
            return;
        }

        new BRUIRegPhone() {
            @Override
            public void onShow(DialogInterface dialog) {
                BRUILogin.this.hide();
                super.onShow(dialog);
            }

            @Override
            void onRegisterSuccess(JSONObject data, String account, String password)
                    throws JSONException {
                super.onRegisterSuccess(data, account, password);
                // The response is marked with REGISTER=true before it is passed to
                // onSubmitLoginSuccess, together with the new credentials.
                data.put(REGISTER, true);
                BRUILogin.this.onSubmitLoginSuccess(data, account, password);
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);
                BRUILogin.this.show();
            }
        }.onShow();
    }

    /**
     * Returns the register dialog after showing it so the quick-login path can call onGeneration
     * on it. Success and cancel are handled as in the phone flow.
     */
    private BRUIRegAccount onAccountRegister() {
        BRUIRegAccount register = new BRUIRegAccount() {
            @Override
            public void onShow(DialogInterface dialog) {
                BRUILogin.this.hide();
                super.onShow(dialog);
            }

            @Override
            void onRegisterSuccess(JSONObject data, String account, String password)
                    throws JSONException {
                super.onRegisterSuccess(data, account, password);
                data.put(REGISTER, true);
                BRUILogin.this.onSubmitLoginSuccess(data, account, password);
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);
                BRUILogin.this.show();
            }
        };
        register.onShow();
        return register;
    }

    /**
     * The title comes from the span tag, and the page is always the FCM URL from the init result.
     */
    private void onShowProtocol(String title) {
        new BRUIWebView(title) {
            @Override
            public void onShow(DialogInterface dialog) {
                BRUILogin.this.hide();
                super.onShow(dialog);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                BRUILogin.this.show();
            }
        }.loadUrl(WeltaNiaData.getInitResult().getFcmUrl()).onShow();
    }

    /**
     * Every "+" is removed from the account, so "+44 123" is submitted as "44 123". The checks run
     * in order: protocol, account, password, and only the first failing one shows a toast.
     */
    private void onSubmitLogin() {
        final String rawAccount = String.valueOf(account.getText());
        final String pwd = String.valueOf(password.getText());
        final String act = rawAccount.replace("+", "");
        if (!protocol.isChecked()) {
            BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_protocol_notify")));
        } else if (BRUtils.isEmpty(act)) {
            BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_account_hint")));
        } else if (BRUtils.isEmpty(pwd)) {
            BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_password_hint")));
        } else {
            // When verification is required, the login is submitted only from the verify callback,
            // with the data returned by the web page. close does nothing, so closing the page
            // leaves the user on this dialog without submitting.
            if(DataKeeper.getInstance().isShowVerify()){
                verifyWebView = new WebContainerDialog(BRLifecycle.getTopActivity(), "3", "验证码");
                verifyWebView.setVerifyCallback(new WebContainerDialog.VerifyCallback(){
                    @Override
                    public void verify(String data) {
                        onSubmitLogin(act, pwd, data);
                    }
                    @Override
                    public void close() {
                    }
                });
                verifyWebView.show();
            }else{
                onSubmitLogin(act, pwd, "");
            }
        }
    }

    /**
     * Opens the find-password page from the init result, with the same hide/show pairing as the
     * other web pages.
     */
    private void onFindPassword() {
        new BRUIWebView(getString(ResourceUtils.getStringIdByName("weltania_find_password"))) {
            @Override
            public void onShow(DialogInterface dialog) {
                BRUILogin.this.hide();
                super.onShow(dialog);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                BRUILogin.this.show();
            }
        }.loadUrl(WeltaNiaData.getInitResult().getFindPwd()).onShow();
    }

    /**
     * Sizes the three register buttons' drawables to 16dp and tints them with the theme color.
     * setCompoundDrawables is called again so the new bounds take effect.
     */
    private void setUIViewState() {
        int size = BRUtils.dp2px(16F);
        Resources resources = getAppContext().getResources();
        int theme = resources.getColor(ResourceUtils.getColorIdByName("weltania_theme"));
        for (TextView item : Arrays.asList(regPhone, regAccount, regQuick)) {
            Drawable[] drawables = item.getCompoundDrawables();
            for (Drawable drawable : drawables) {
                if (BRUtils.isNotEmpty(drawable)) {
                    drawable.setBounds(0, 0, size, size);
                    drawable.setTint(theme);
                }
            }
            item.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        }
        String loginProtocol = getString(ResourceUtils.getStringIdByName("weltania_login_protocol"));
        // Only the first 《…》 pair of the login protocol becomes clickable. For "x《Terms》", start=1
        // and end=8, and the tag set on click is "Terms" (the text between the brackets).
        if (loginProtocol.contains("《") && loginProtocol.contains("》")) {
            final int start = loginProtocol.indexOf("《");
            final int end = loginProtocol.indexOf("》") + 1;
            SpannableString span = new SpannableString(loginProtocol);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Cancels input events still queued on the view, so a tap on the span is not
                    // also handled as a plain click on the TextView.
                    widget.cancelPendingInputEvents();
                    widget.setTag(loginProtocol.substring(start + 1, end - 1));
                    // The click is routed to the dialog's onClick, whose brProAdult branch reads
                    // the tag just set as the page title.
                    BRUILogin.this.onClick(widget);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.setAntiAlias(true);
                }
            };
            span.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(theme), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod is required for ClickableSpan taps to be delivered; the
            // transparent highlight hides the press background.
            proAdult.setMovementMethod(LinkMovementMethod.getInstance());
            proAdult.setHighlightColor(Color.TRANSPARENT);
            proAdult.setText(span);
        }
        int size12 = BRUtils.dp2px(12F);
        String regProtocol = getString(ResourceUtils.getStringIdByName("weltania_reg_protocol"));
        // Every 《…》 pair in the register protocol becomes a ClickSpan. The first pair gets the xy
        // URL, the second the ys URL, and any later pair an empty URL. For "《A》and《B》" the spans
        // are 0–3 and 6–9; the next search for 《 returns -1 and the loop ends.
        if (regProtocol.contains("《") && regProtocol.contains("》")) {
            SpannableString span = new SpannableString(regProtocol);
            int start = regProtocol.indexOf("《");
            int end = regProtocol.indexOf("》", start) + 1;
            Iterator<String> iterator = Arrays.asList(WeltaNiaData.getInitResult().getXyUrl(),
                    WeltaNiaData.getInitResult().getYsUrl()).iterator();
            // If a 《 has no later 》, indexOf returns -1, end becomes 0, and the loop stops.
            while (start >= 0 && end > start) {
                String title = regProtocol.substring(start + 1, end - 1);
                span.setSpan(new ClickSpan(title, iterator.hasNext() ? iterator.next() : ""),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(theme), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = regProtocol.indexOf("《", start + 1);
                end = regProtocol.indexOf("》", start) + 1;
            }
            protocol.setMovementMethod(LinkMovementMethod.getInstance());
            protocol.setHighlightColor(Color.TRANSPARENT);
            protocol.setText(span);
            // The checkbox drawables are shrunk to 12dp to match its smaller text.
            Drawable[] cds = protocol.getCompoundDrawablesRelative();
            for (Drawable drawable : cds) {
                if (BRUtils.isNotEmpty(drawable)) {
                    drawable.setBounds(0, 0, size12, size12);
                }
            }
            protocol.setCompoundDrawables(cds[0], cds[1], cds[2], cds[3]);
        }
    }

    /**
     * The record button's selected state mirrors whether the dropdown is attached. On the first
     * open the list is built and placed using current view positions, so the dialog must already
     * be laid out. Each open reloads all accounts from BRSQLite.
     */
    private void toggleRecords(boolean selected) {
        if (BRUtils.isEmpty(record)) {
            return;
        }
        record.setSelected(selected);
        if (record.isSelected()) {
            if (BRUtils.isEmpty(records)) {
                ViewGroup root = getRoot();
                View child = root.getChildAt(0);
                View edit = (View) account.getParent();
                // The top sits just under the account row. For example, bottom 200, height 48,
                // padding 16 and 1dp=3px give top=267. The height runs down to 4dp above the
                // protocol's bottom.
                int top = edit.getBottom() + edit.getHeight() + child.getPaddingTop() + BRUtils.dp2px(1F);
                int bottom = protocol.getBottom() - BRUtils.dp2px(4F);
                records = new ListView(getAppContext());
                records.setBackgroundColor(Color.WHITE);
                records.setDivider(new ColorDrawable(Color.parseColor("#DDDDDD")));
                records.setDividerHeight(BRUtils.dp2px(0.5F));
                recordAdapter = new RecordAdapter();
                records.setAdapter(recordAdapter);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(edit.getWidth(), bottom - top);
                params.leftMargin = edit.getLeft() + child.getPaddingLeft();
                params.topMargin = top;
                records.setLayoutParams(params);
            }
            // The list is detached from any earlier parent first, because addView rejects a child
            // that already has one.
            if (BRUtils.isNotEmpty(records.getParent())) {
                ((ViewGroup) records.getParent()).removeView(records);
            }
            getRoot().addView(records);
            recordAdapter.setAccounts(BRSQLite.findAll());
        } else {
            // Closing only detaches the list; the ListView and adapter are kept for the next open.
            if (BRUtils.isNotEmpty(records) && BRUtils.isNotEmpty(records.getParent())) {
                ((ViewGroup) records.getParent()).removeView(records);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void onSelect(BRSQLite.Account item) {
        this.account.setText(item.account);
        this.password.setText(BRNative.d(item.password));

        toggleRecords(false);
    }

    /**
     * Deletes the record and reloads the adapter, so the dropdown stays open with the row gone.
     */
    private void onDelete(BRSQLite.Account item) {
        BRSQLite.delete(item);
        recordAdapter.setAccounts(BRSQLite.findAll());
    }

    /**
     * Shared by the static account() factory and the instance paths; a non-empty map switches the
     * quick and back actions to the platform chooser.
     */
    static Map<String, String> getPlatforms() {
        return WeltaNiaData.getInitResult().getPlatforms();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focusing the account field closes the dropdown.
        if (hasFocus) {
            toggleRecords(false);
            BRUtils.isEmpty(account.getText());
        }
    }

    @SuppressLint("SetTextI18n")
    private void onShowTooltip() {
        if (!WeltaNiaData.isZh_CN()) {
            if (BRUtils.isEmpty(tooltip)) {
                tooltip = (LinearLayout) View.inflate(getAppContext(), ResourceUtils.getLayoutIdByName("weltania_login_tooltip"), null);
                TextView tooltipText = tooltip.findViewById(ResourceUtils.getViewIdByName("brTooltip"));
                tooltipText.setText(ResourceUtils.getStringIdByName("weltania_areacode_hint"));
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                View child = getRoot().getChildAt(0);
                View edit = (View) account.getParent();
                layoutParams.leftMargin = edit.getLeft() + child.getPaddingLeft();
                layoutParams.topMargin = edit.getBottom() + edit.getHeight() + child.getPaddingTop() - BRUtils.dp2px(14F);
                tooltip.setLayoutParams(layoutParams);
                getRoot().addView(tooltip);
            }
            tooltip.setVisibility(View.VISIBLE);
        }
    }

    private void onHideTooltip() {
        if (!WeltaNiaData.isZh_CN() && BRUtils.isNotEmpty(tooltip)) {
            tooltip.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch delivered to the dialog closes the dropdown before the normal handling runs.
        toggleRecords(false);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open dropdown. Otherwise it opens the platform chooser or the exit
        // confirmation. super.onKeyDown still runs afterwards in every case and its result is
        // returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (BRUtils.isNotEmpty(records) && BRUtils.isNotEmpty(records.getParent())) {
                toggleRecords(false);
            } else {
                if (BRUtils.isNotEmpty(getPlatforms())) {
                    new BRUIPlatforms(false).onShow();
                } else {
                    onExitConfirm();
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides this dialog after the exit dialog appears and shows it again when the exit dialog is
     * dismissed.
     */
    void onExitConfirm() {
        new BRUIExit() {
            @Override
            public void onShow(DialogInterface dialog) {
                super.onShow(dialog);
                BRUILogin.this.hide();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                BRUILogin.this.show();
            }
        }.onShow();
    }

    /**
     * Draws the bitmap clipped to a circle by filling a circle with a CLAMP BitmapShader. The
     * radius is half the shorter side minus 4px; a 96x96 icon gives a radius of 44 centred at
     * (48,48), in bitmap pixel coordinates.
     */
    private static class CircleDrawable extends BitmapDrawable {
        private Paint paint;

        CircleDrawable(Context context, Bitmap bitmap) {
            super(context.getResources(), bitmap);
            paint = new Paint();
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }

        @Override
        public void draw(Canvas canvas) {
            int w = getBitmap().getWidth();
            int h = getBitmap().getHeight();
            int size = Math.min(w, h);
            int radius = size / 2 - 4;

            canvas.drawCircle(w / 2, h / 2, radius, paint);
        }
    }

    /**
     * Overload used by ClickSpan, so each register-protocol link opens its own URL instead of the
     * FCM page.
     */
    private void onShowProtocol(String title, String url) {
        new BRUIWebView(title) {
            @Override
            public void onShow(DialogInterface dialog) {
                BRUILogin.this.hide();
                super.onShow(dialog);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                BRUILogin.this.show();
            }
        }.loadUrl(url).onShow();
    }

    /**
     * A link span holding one title and URL pair. A click cancels the view's pending input and
     * opens the matching web page without an underline.
     */
    public class ClickSpan extends ClickableSpan {
        private final String title;
        private final String url;

        ClickSpan(String title, String url) {
            this.title = title;
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            widget.cancelPendingInputEvents();
            BRUILogin.this.onShowProtocol(title, url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setAntiAlias(true);
        }
    }

    /**
     * Created together with the dropdown list in toggleRecords. onDelete uses it and is reached
     * only from rows of that list.
     */
    private RecordAdapter recordAdapter;

    @SuppressLint("SetTextI18n")
    private final class RecordAdapter extends BaseAdapter {

        final List<BRSQLite.Account> accounts;

        RecordAdapter() {
            this.accounts = new ArrayList<BRSQLite.Account>();
        }

        public void setAccounts(List<BRSQLite.Account> accounts) {
            this.accounts.clear();
            this.accounts.addAll(accounts);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; the listener is rebuilt on every bind so it captures the
            // record at the current position, not a stale one.
            if (BRUtils.isEmpty(convertView)) {
                convertView = LayoutInflater.from(BRDialog.getAppContext()).inflate(
                        ResourceUtils.getLayoutIdByName("weltania_item_account"), parent, false);
            }

            final BRSQLite.Account item = (BRSQLite.Account) getItem(position);

            TextView name = convertView.findViewById(ResourceUtils.getViewIdByName("brAccount"));
            name.setText(item.account);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A single listener serves both row views: tapping the name selects the
                    // account, and tapping delete removes it.
                    if (v.getId() == ResourceUtils.getViewIdByName("brAccount")) {
                        onSelect(item);
                    } else if (v.getId() == ResourceUtils.getViewIdByName("brDelete")) {
                        onDelete(item);
                    }
                }
            };

            View account = convertView.findViewById(ResourceUtils.getViewIdByName("brAccount"));
            BRUtils.setOnClick(account, listener);
            View delete = convertView.findViewById(ResourceUtils.getViewIdByName("brDelete"));
            BRUtils.setOnClick(delete, listener);

            return convertView;
        }
    }

    /**
     * A long press on the logo copies the device OAID to the clipboard. Returning false reports
     * the long click as not consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == ResourceUtils.getViewIdByName("brLogo")) {
            String oaid = WeltaNiaData.getDeviceOAID();
            BRUtils.setClipboard(oaid);
        }
        return false;
    }
}
