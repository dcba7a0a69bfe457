/*
 * Runs a login dialog from first request to finished login. One constructor stores a prefixed
 * openId, which makes onShow post a platform login instead of showing the dialog. The other
 * constructor either starts an automatic login with the most recent saved account or falls back to
 * account login. A successful account login passes through identity binding, phone binding and the
 * trumpets dialog, then reports the login to the channel and checks the bulletin and cover. The
 * autoLogin, loginStart and autoDelay fields are shared by the constructor, onSubmitLogin and
 * onSubmitLoginSuccess so that the automatic-login screen stays up for at least 3 seconds. The
 * dialog hides while requests and follow-up dialogs run, and shows again after a failure or a
 * cancel.
 */
package com.weltania.android.ui;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import okhttp3.Call;
import com.weltania.android.bean.WeltaNiaState;
import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.core.DataKeeper;
import com.weltania.android.data.BRResponse;
import com.weltania.android.data.BRTrumpet;
import com.weltania.android.event.BRHttpListener;
import com.weltania.android.utils.BRHashMap;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRSQLite;
import com.weltania.android.utils.BRShared;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1.自动登录
 * Api对接api
 * 默认支持账号登录
 * 如需切换账号登录, 呼出切换Layout及模块
 * 切换之后账号登录恢复为主模块,不再显示切换Layout
 */

abstract class BRLogin extends BRDialog {

    /**
     * Boolean key read from the login response data; when it is present and true, the channel's
     * onRegister is called before identity binding is checked.
     */
    protected static final String REGISTER = "_register";

    public WebContainerDialog verifyWebView;
    /**
     * The request started by automatic login, kept so the switch button can cancel it.
     */
    private Call loginCall;
    /**
     * True only while the automatic-login screen is in use; it picks the window layout, suppresses
     * the request hint and is cleared on failure or once the delayed completion is queued.
     */
    private boolean autoLogin;
    private String openId;
    /**
     * Uptime in ms when the latest request began; onSubmitLoginSuccess measures the elapsed time
     * against it.
     */
    private long loginStart;
    /**
     * Queued completion of an automatic login; it sets itself to null when it runs, so a non-null
     * value means a completion is still waiting.
     */
    private Runnable autoDelay;

    /**
     * Channel entry: for platform "p" and id "42" this gives "p_42", and that non-empty openId
     * sends onShow down the platform-login path.
     */
    BRLogin(String openId) {
        this.openId = WeltaNiaData.getSdkPlatform() + "_" + openId;
    }

    /**
     * With autoLogin true and a saved recent account, this shows the automatic layout and submits
     * at once; otherwise it shows account login.
     */
    BRLogin(boolean autoLogin) { // 普通登录
        setCanceledOnTouchOutside(false); // 拦截用户关闭
        setCancelable(false); // 屏蔽系统返回键
        // 1.获取上次登录记录
        if(autoLogin){
            BRSQLite.Account account = BRSQLite.lastRecent();
            // 2.判断上次登录记录
            if (BRUtils.isNotEmpty(account)) {
                this.autoLogin = true;
                setContentView(ResourceUtils.getLayoutIdByName("weltania_automatic")); // 显示自动登录
                // The saved password goes through BRNative.d before it is submitted;
                // onSubmitLoginSuccess saves it back through BRNative.e.
                setAutoLogin(account.account, BRNative.d(account.password));
                // Returning here skips setAccountLogin, so the window keeps the top alignment set
                // by setAutoLogin.
                return;
            }
        }
        setAccountLogin();
    }

    /**
     * TOP picks the top slide animation and any other gravity picks the bottom one. On the
     * automatic screen the width wraps and the decor is padded 32dp at the sides and 16dp at top
     * and bottom; otherwise padding is 0 and the width is getMaxSize().
     */
    void setWindowGravity(int gravity) {
        Window window = Objects.requireNonNull(getWindow());
        WindowManager.LayoutParams attrs = window.getAttributes();
        if(gravity == Gravity.TOP){
            attrs.windowAnimations = ResourceUtils.getStyleIdByName("weltania_top_in_out");
        }else{
            attrs.windowAnimations = ResourceUtils.getStyleIdByName("weltania_bottom_in_out");
        }
        if (autoLogin) {
            int padding = BRUtils.dp2px(32);
            window.getDecorView().setPadding(padding, padding / 2, padding, padding / 2);
            attrs.width = WindowManager.LayoutParams.WRAP_CONTENT;
        } else {
            window.getDecorView().setPadding(0, 0, 0, 0);
            attrs.width = getMaxSize();
        }
        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attrs.gravity = gravity;
        window.setAttributes(attrs);
    }

    @Override public void show() {
        // Every show, including a re-show after a failure or cancel, starts from a logged-out
        // state.
        WeltaNiaData.getInstance().onLogout(); // 访问登陆, 清空用户信息
        super.show();
    }

    @Override public void onShow() {
        if (BRUtils.isNotEmpty(openId)) {
            onChannelLogin(openId);
        } else {
            super.onShow();
        }
    }

    @Override public void onClick(View v) {
        super.onClick(v);
        // Tapping the account on the automatic screen runs the queued completion at once, skipping
        // the rest of the wait; before the response arrives autoDelay is null and the tap does
        // nothing.
        if(v.getId() == ResourceUtils.getViewIdByName("brAccount")){
            if (BRUtils.isNotEmpty(autoDelay)) {
                getContent().removeCallbacks(autoDelay);
                autoDelay.run();
            }
        }else if(v.getId() == ResourceUtils.getViewIdByName("brSwitch")){
            getContent().removeCallbacks(autoDelay); // 清除自动登录Worker
            loginCall.cancel();
            show();
            setAccountLogin();
        }
    }

    /**
     * Centers the window; failure and cancel paths call it to leave the automatic layout.
     */
    void setAccountLogin(){
        setWindowGravity(Gravity.CENTER);
    }

    private void setAutoLogin(String account, String password) {
        setWindowGravity(Gravity.TOP);
        ((TextView)super.findViewById(ResourceUtils.getViewIdByName("brAccount"))).setText(account);
        BRUtils.setOnClick(findViewById(ResourceUtils.getViewIdByName("brSwitch")), this); // 切换账号登录
        BRUtils.setOnClick(findViewById(ResourceUtils.getViewIdByName("brAccount")), this); // 跳过自动登录等待
        // 自动登录延迟3S操作
        loginCall = onSubmitLogin(account, password, DataKeeper.getInstance().autoLoginParam);
        DataKeeper.getInstance().autoLoginParam = ""; // 清空自动登录参数
    }
    /**
     * 用户 Token 登录
     */
    Call onTokenLogin(String userId, String userToken) {
        // This body has no userName or userTemp, so the success path reads them with the ""
        // default and saves no credentials.
        return this.onSubmitLogin("/login/auth", new BRHashMap(
                "userId", userId).put("userToken", userToken));
    }

    /**
     * 用户登录-默认
     */
    Call onSubmitLogin(String account, String password, String autoParam) {
        // The captcha parameter is added only when autoParam is non-empty; for "" the body holds
        // just userName and userTemp.
        return this.onSubmitLogin("/login/user", TextUtils.isEmpty(autoParam)?new BRHashMap(
                "userName", account).put("userTemp", password):new BRHashMap(
                "userName", account).put("userTemp", password).put("captchaVerifyParam",autoParam));
    }

    Call onSubmitLogin(final String path, final BRHashMap body) {
        // The dialog stays hidden during the request; onFailure shows it again, and success moves
        // on to the follow-up dialogs.
        this.hide();
        this.loginStart = SystemClock.uptimeMillis();
        // Automatic login passes a null hint to the listener; account login passes the
        // weltania_login_hint string.
        final String hint = autoLogin ? null : this.getString(ResourceUtils.getStringIdByName("weltania_login_hint"));
        return BRUtils.httpPost(WeltaNiaData.getUserPhone(path), body, new BRHttpListener(hint) {
            @Override protected void onFailure(Throwable e, String msg) {
                super.onFailure(e, msg);
                // A failed automatic login switches to account layout before the re-show, so the
                // user can type credentials.
                if (autoLogin) { // 自动登录失败
                    autoLogin = false;
                    setAccountLogin(); // 显示账号密码登录
                }
                BRLogin.this.show();
            }

            @Override protected void onSuccess(String result) throws Throwable {
                BRResponse data = checkSuccess(result);
                // Account and password are read back from the request body, so what was sent is
                // what gets saved.
                String account = body.get("userName", "");
                String password = body.get("userTemp", "");
                onSubmitLoginSuccess(data.getData(), account, password);
            }
        });
    }

    /**
     * 登录-渠道
     */
    protected void onChannelLogin(final String userName) {
        this.loginStart = SystemClock.uptimeMillis(); // 自动登录验证时间
        BRHashMap body = new BRHashMap("openId", userName);
        BRUtils.httpPost(WeltaNiaData.getUserPhone("/login/platform"), body, new BRHttpListener() {
            @Override protected void onFailure(Throwable e, String msg) {
                super.onFailure(e, msg);
                // A failed platform login is ended through WeltaNiaCore with an error state, and
                // this dialog is not shown again.
                WeltaNiaState state = WeltaNiaState.error(msg);
                WeltaNiaCore.getInstance().onLoginEnd(state, null);
            }

            @Override protected void onSuccess(String result) throws Throwable {
                BRResponse data = checkSuccess(result);
                onChannelLoginSuccess(data, userName);
            }
        });
    }

    /**
     * 用户登录-参数-登录返回
     *  自动登录逻辑
     * @param userName 用户账号
     * @param password 用户密码
     */
    void onSubmitLoginSuccess(final JSONObject data, final String userName, final String password) throws JSONException {
        // Example: a reply after 1200 ms on the automatic screen clears autoLogin and queues a
        // rerun in 1800 ms; a reply after 3500 ms, or any account login, goes straight on.
        long elapsed = SystemClock.uptimeMillis() - loginStart; // 回调-跟开始登录耗时
        if (elapsed < 3000 && autoLogin) { // 未超时, 进入延时登录判断
            // Clearing the flag before queueing makes the rerun skip this branch instead of
            // waiting again.
            this.autoLogin = false;
            getContent().postDelayed(autoDelay = new BRUtils.Worker() {
                @Override protected void onFailure(Throwable e) {
                    super.onFailure(e);
                    // Errors thrown by the delayed completion are shown to the user as a short
                    // toast.
                    BRUtils.shortToast(BRUtils.fmtError(e));

                }

                @Override protected void onRunning() throws Throwable {
                    // Nulled first so a later tap on the account view cannot run the completion a
                    // second time.
                    autoDelay = null;
                    onSubmitLoginSuccess(data, userName, password);
                }
            }, 3000 - elapsed);
            return;
        }
        // The result must be stored first, because everything below and every later check reads
        // getLoginResult().
        WeltaNiaData.getInstance().setLoginResult(data);
        String userId = WeltaNiaData.getLoginResult().getUser().getUserId();
        // Credentials are saved only when both are non-empty, so token login saves nothing here.
        if (BRUtils.isNotEmpty(userName) && BRUtils.isNotEmpty(password)) {
            BRSQLite.save(userId, userName, BRNative.e(password));
        }
        if (data.has(BRLogin.REGISTER) && data.getBoolean(BRLogin.REGISTER)) {
            WeltaNiaCore.getChannel().onRegister(WeltaNiaData.getLoginResult());
        }
        // 判断绑定实名
        onCheckBindIdentify();
    }


    /**
     * 用户登录-绑定实名-判断弹出
     */

    private void onCheckBindIdentify() {
        // While the identity dialog shows, this dialog hides; cancel returns to account login and
        // success goes on to the phone check.
        if (WeltaNiaData.getLoginResult().shouldBindIdentify()) {
            new BRUIIdentify() {
                @Override public void onShow(DialogInterface dialog) {
                    super.onShow(dialog);
                    BRLogin.this.hide();
                }

                @Override public void onCancel(DialogInterface dialog) {
                    super.onCancel(dialog); // 取消绑定实名
                    BRLogin.this.show();
                    setAccountLogin(); // 显示账号密码登录
                }

                @Override protected void onSuccess(BRResponse res) throws JSONException {
                    super.onSuccess(res);
                    onCheckBindPhone();
                }
            }.onShow();
        } else {
            onCheckBindPhone();
        }
    }

    /**
     * 用户登录-获取验证-判断弹出
     */
    private void onCheckBindPhone() {
        // The phone dialog appears when the server forces it, or when the server allows it and the
        // local BRShared setting agrees; any dismiss moves on to trumpets.
        if (WeltaNiaData.getLoginResult().forceBindPhone() ||
                (WeltaNiaData.getLoginResult().showBindPhone() && BRShared.getInstance().showBindPhone())) {
            new BRUIBindPhone() {
                @Override public void onShow(DialogInterface dialog) {
                    super.onShow(dialog);
                    BRLogin.this.hide();
                }

                @Override public void dismiss() {
                    super.dismiss();
                    onCheckShowTrumpets();
                }
            }.onShow();
        } else {
            onCheckShowTrumpets();
        }
    }

    /**
     * 用户登录-判断显示Trumpets
     */
    private void onCheckShowTrumpets() {
        // Only a successful claim finishes the login; cancelling returns to account login.
        new BRUITrumpets() {


            @Override public void onShow(DialogInterface dialog) {
                super.onShow(dialog);
                BRLogin.this.hide();
            }

            @Override void onSuccess(BRTrumpet trumpet) {
                super.onSuccess(trumpet); // 领取成功
                BRLogin.this.onLoginSuccess();
            }

            @Override public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog); // 取消领取
                BRLogin.this.show();
                setAccountLogin(); // 显示账号密码登录
            }
        }.onShow();
    }

    /**
     * 用户登录-登录完成回调
     */
    private void onLoginSuccess() {
        // This dialog is dismissed before the channel hears of the login; the bulletin and cover
        // follow without it.
        this.dismiss();
        BRTrumpet trumpet = WeltaNiaData.getLoginResult().getUser().getTrumpet();
        WeltaNiaCore.getChannel().onLogin(WeltaNiaState.success(""), trumpet);
        this.onCheckBulletin();
    }



    /**
     * 用户登录-判断显示公告
     */
    private void onCheckBulletin() {
        // The cover check runs after the bulletin is dismissed, or at once when there are no
        // notices.
        if (BRUtils.isNotEmpty(WeltaNiaData.getLoginResult().getNotices())) {
            new BRUIBulletin() {
                @Override public void onDismiss(DialogInterface dialog) {
                    super.onDismiss(dialog);
                    onCheckShowCover();
                }
            }.onShow();
        } else {
            onCheckShowCover();
        }
    }

    /**
     * 用户登录-判断展示封面弹窗-登录完成-判断Cover
     */
    private void onCheckShowCover() {
        if (WeltaNiaData.getLoginResult().shouldShowCover()) {
            new BRUICover(WeltaNiaData.getLoginResult().getCover()).onShow();
        }
    }

    /**
     * 渠道登录-登录返回
     *  会经过回调-登录：保存信息
     * @param data 渠道登录返回数据
     * @param userName 渠道 openId
     */
    protected void onChannelLoginSuccess(BRResponse data, final String userName) throws JSONException {
        // Unlike account login, the channel path dismisses first, and a cancelled identity binding
        // still completes the login.
        this.dismiss();
        WeltaNiaData.getInstance().setLoginResult(data.getData());
        onCheckChannelIdentify(new BRUtils.Worker() { // 渠道登录-绑定实名判断
            @Override protected void onRunning() throws Throwable {
                BRTrumpet trumpet = WeltaNiaData.getLoginResult().getUser().getTrumpet();
                WeltaNiaCore.getChannel().onLogin(WeltaNiaState.success(""), trumpet);
                String gameToken = WeltaNiaData.getLoginResult().getUser().getGameToken();
                // The game token is Base64-decoded from its UTF-8 bytes with NO_WRAP, and the
                // decoded text is saved through BRNative.e with the user's account.
                byte[] base64Token = gameToken.getBytes(StandardCharsets.UTF_8);
                byte[] decodedToken = Base64.decode(base64Token, Base64.NO_WRAP);
                BRSQLite.save(WeltaNiaData.getLoginResult().getUser().getUserId(),
                        WeltaNiaData.getLoginResult().getUser().getAccount(), BRNative.e(new String(decodedToken)));
            }

            // Errors are logged and the login ends with the exception message as the error state.
            @Override protected void onFailure(Throwable e) {
                BRLogger.w(e);
                WeltaNiaState state = WeltaNiaState.error(e.getMessage());
                WeltaNiaCore.getInstance().onLoginEnd(state, null);
            }
        });
    }

    /**
     * 渠道登录-判断绑定实名
     */
    private void onCheckChannelIdentify(final BRUtils.Worker listener) {
        // The listener runs once: on cancel, on success, or at once when no binding is needed.
        if (WeltaNiaData.getLoginResult().shouldBindIdentify()) {
            new BRUIIdentify() {
                @Override public void onCancel(DialogInterface dialog) {
                    super.onCancel(dialog);
                    listener.run();
                }

                @Override protected void onSuccess(BRResponse res) throws JSONException {
                    super.onSuccess(res);
                    listener.run();
                }
            }.onShow();
        } else {
            listener.run();
        }
    }


}
