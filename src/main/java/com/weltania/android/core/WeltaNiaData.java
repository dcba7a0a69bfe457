/*
 * Keeps the SDK's process-wide state in one singleton: three key-value maps (SDK config, channel
 * config, device environment), the parsed init, login, real-name and role results, and the phone
 * area-code list. Setters fill the maps from JSON strings or single values and turn server JSON
 * into result beans. Static getters read that state back with a default value, so callers never
 * touch the instance directly. Each JSON setter catches any Throwable and only logs it, leaving
 * earlier state in place. Server URLs are built by joining a configured host, or a WeltaNiaConfig
 * default, with a request path.
 */
package com.weltania.android.core;

import android.text.TextUtils;

import com.brplug.brgame.BRNative;
import com.brplug.encrypt.BRRSA;
import com.weltania.android.bean.WeltaNiaRole;
import com.weltania.android.data.BRAreaCode;
import com.weltania.android.data.BRConstant;
import com.weltania.android.data.BRIDResult;
import com.weltania.android.data.BRInitResult;
import com.weltania.android.data.BRLoginResult;
import com.weltania.android.data.WeltaNiaConfig;
import com.weltania.android.platform.WeltaNiaPlatform;
import com.weltania.android.utils.BRHashMap;
import com.weltania.android.utils.BRJson;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// sdk的数据保存（账号信息，sdk配置等）
public class WeltaNiaData {
	/**
	 * Created eagerly at class load. The private constructor keeps it the only instance, and every
	 * static getter reaches it through getInstance().
	 */
	private static WeltaNiaData instance = new WeltaNiaData();

	public static WeltaNiaData getInstance() {
		return instance;
	}

	private WeltaNiaData() {
	}

	/** sdk配置 */
	private BRHashMap _sdkConfig = new BRHashMap();
	/** 渠道包携带的sdk配置 */
	private BRHashMap _sdkChannel = new BRHashMap();
	/** 移动设备的变化数据 */
	private BRHashMap _environment = new BRHashMap();

	/** 最后一次角色信息 */
	private WeltaNiaRole _sdkRole;
	/** 用于sdk的初始化的结果集 */
	private BRInitResult _sdkInit;
	/** 用于sdk的登录的结果集 */
	private BRLoginResult _sdkLogin;
	/** 用于sdk的实名制的结果集 */
	private BRIDResult _sdkIdentify;

	/** 手机区号列表 */
	private List<BRAreaCode> _areaCode = new ArrayList<>();
	/**
	 * Returns true unconditionally, so the raw-input debug logging in setSdkSign, setSdkConfig and
	 * setSdkChannel always runs.
	 */
	public static boolean isDebug() {
        return true;
    }

	// ================================ Set ================================
	// ================================ Set ================================

	public void setSdkSign(String sdkSign) {
		// Loads in two stages. The outer JSON is merged into the config map first so its "Sign"
		// value can be read back, RSA-decrypted with BRConstant.rsaPublicKey, and merged into the
		// same map. If decryption throws, the outer entries stay but "ddd" is not stored.
		try {
			if (isDebug())
				BRLogger.d("%s", sdkSign);

			BRJson.toBRMap(sdkSign, _sdkConfig);
			String value = WeltaNiaData.getSdkConfig("Sign", "");
			String json = new BRRSA(BRConstant.rsaPublicKey).decryptByPublic(value);
			BRJson.toBRMap(json, _sdkConfig);
			// ddd 返回值
			_sdkConfig.put("ddd", BRNative.ddd());
			BRLogger.d("%s", _sdkConfig);
		} catch (Throwable t) {
			BRLogger.e(t, "Sign config failed", sdkSign);
		}
	}

	public void setSdkConfig(String sdkConfig) {
		try {
			if (isDebug())
				BRLogger.d("%s", sdkConfig);

			// Merges into the same map that setSdkSign fills, so both feed getSdkConfig.
			BRJson.toBRMap(sdkConfig, _sdkConfig);
		} catch (Throwable t) {
			BRLogger.e(t, "Configuration failed", sdkConfig);
		}
	}

	public void setSdkChannel(String sdkChannel) {
		try {
			if (isDebug())
				BRLogger.d("%s", sdkChannel);

			// Kept apart from the SDK config; only getSdkChannel, and getChannel through it, read
			// this map.
			BRJson.toBRMap(sdkChannel, _sdkChannel);
		} catch (Throwable t) {
			BRLogger.w(t, "Configuration failed: %s", sdkChannel);
		}
	}

	public void setAppId(String appId) {
		// Stored under the key name "AppId" taken from BRConstant, which is the same key getAppId
		// reads.
		_sdkConfig.put(BRConstant.appId, appId);
	}

	public void setAppKey(String appKey) {
		_sdkConfig.put(BRConstant.appKey, appKey);
	}

	public void setLanguage(String language) {
		// Passed through BRUtils.fmtNull before storing; getLanguage supplies "zh-CN" as its
		// default.
		_sdkConfig.put("Language", BRUtils.fmtNull(language));
	}

	public void setChannelCode(String channelCode) {
		_environment.put("channelCode", channelCode);
	}

	public void setDeviceOAID(String deviceOAID) {
		_environment.put("deviceOAID", deviceOAID);
	}

	public void setSplashShown(boolean splashShown) {
		// Unlike the other device flags, this goes into the SDK config map, which is where
		// isSplashShown reads it.
		_sdkConfig.put("splashShown", splashShown);
	}

	public void setSdkPlatform(String sdkPlatform) {
		_environment.put("sdkPlatform", sdkPlatform);
	}

	public void setPaymentCode(String paymentCode) {
		_environment.put("paymentCode", paymentCode);
	}

	public void setInstallId(String installId) {
		_environment.put("installId", installId);
	}

	public void setMacAddress(String macAddress) {
		_environment.put("macAddress", macAddress);
	}

	public void setAndroidId(String androidId) {
		_environment.put("androidId", androidId);
	}

	public void setAndroidIMEI(String androidIMEI) {
		_environment.put("androidIMEI", androidIMEI);
	}

	public void setFontScale(float fontScale) {
		// Stored under "sysFontScale"; getFontScale passes 1.0f as its default.
		_environment.put("sysFontScale", fontScale);
	}

	public void setFloatShowing(boolean floatShowing) {
		_environment.put("floatState", floatShowing);
	}

	public void setSingleWeltaNia(boolean isSingle) {
		_environment.put("singleWeltania", isSingle);
	}

	public void setInitResult(JSONObject jsInit) {
		try {
			BRLogger.d("%s", jsInit);
			// A fresh bean is built on each call. If parsing throws, the assignment is skipped and
			// _sdkInit keeps its previous value, which DataKeeper's switches then read.
			_sdkInit = BRJson.toBean(jsInit, new BRInitResult());
			BRLogger.d("InitResult: %s", _sdkInit);
		} catch (Throwable t) {
			BRLogger.e(t, "Initialization parsing failed");
		}
	}

	public void setAreaCode(JSONArray jsArray) {
		try {
			BRLogger.d("%s", jsArray);
			// Replaces the existing list. A failure partway keeps the entries added before it.
			_areaCode.clear();
			for (int i = 0; i < jsArray.length(); i++) {
				JSONObject js = jsArray.optJSONObject(i);
				_areaCode.add(BRJson.toBean(js, new BRAreaCode()));
			}
			BRLogger.d("AreaCode: %s", _areaCode);
		} catch (Throwable t) {
			BRLogger.e(t, "Phone area code failed.");
		}
	}

	public void setLoginResult(JSONObject jsLogin) {
		try {
			BRLogger.d("%s", jsLogin);
			// On a parse failure the previous login result stays, so isLogged keeps its earlier
			// answer.
			_sdkLogin = BRJson.toBean(jsLogin, new BRLoginResult());
			BRLogger.d("LoginResult: %s", _sdkLogin);
		} catch (Throwable e) {
			BRLogger.e(e, "Login parsing failed");
		}
	}

	public void setSdkRole(WeltaNiaRole sdkRole) {
		_sdkRole = sdkRole;
	}

	/**
	 * Clears only the login result; the role, init and real-name results, the three maps and the
	 * area codes are kept.
	 */
	public void onLogout() {
		_sdkLogin = null;
	}

	public void setIDResult(JSONObject jsIdentify) {
		try {
			BRLogger.d("%s", jsIdentify);
			_sdkIdentify = BRJson.toBean(jsIdentify, new BRIDResult());
			BRLogger.d("IDResult: %s", _sdkIdentify);
		} catch (Throwable t) {
			BRLogger.e(t, "Real-name resolution failed");
		}
	}

	// ================================ Get ================================
	// ================================ Get ================================

	/** 获取Sdk的配置 */
	public static <T> T getSdkConfig(String key, T def) {
		// T is inferred from def, e.g. getSdkConfig("Sign", "") yields a String; def is the
		// fallback handed to BRHashMap.get.
		return getInstance()._sdkConfig.get(key, def);
	}

	/** 获取Channel的配置 */
	public static <T> T getSdkChannel(String key, T def) {
		return getInstance()._sdkChannel.get(key, def);
	}

	/** 获取移动设备的环境 */
	public static <T> T getEnvironment(String key, T def) {
		return getInstance()._environment.get(key, def);
	}

	// Sdk配置 ------------------------------------------------------------------------------------------
	// Sdk配置 ------------------------------------------------------------------------------------------

	public static String getPlatform() {
		return getInstance()._sdkConfig.get("Platform", "");
	}

	public static int getSplashShow() {
		// Passes 2 as the default for "Splash", while getSplashType passes 1 for "SplashType".
		return getInstance()._sdkConfig.get("Splash", 2);
	}

	public static int getSplashType() {
		return getInstance()._sdkConfig.get("SplashType", 1);
	}

	public static String getAppId() {
		return getSdkConfig(BRConstant.appId, "");
	}

	public static String getAppKey() {
		return getSdkConfig(BRConstant.appKey, "");
	}

	public static String getLanguage() {
		return getSdkConfig("Language", "zh-CN");
	}

	public static boolean isZh_CN() {
		// The match is exact and case-sensitive, so "zh-cn" or "zh" give false.
		return TextUtils.equals(getLanguage(), "zh-CN");
	}

	// Sdk渠道 -------------------------------------------------------------------------------------------
	// Sdk渠道 -------------------------------------------------------------------------------------------

	public static String getChannel() {
		// With no "brChannel" in the channel config, falls back to WeltaNiaPlatform's class name.
		return getSdkChannel("brChannel", WeltaNiaPlatform.class.getName());
	}

	public static String getUserPhone(String path) {
		// Uses the "UserPhone" config value, with WeltaNiaConfig.userPhone as its default, as the
		// host for path; getUserApi and getPayPhone follow the same pattern with their own keys.
		return BRUtils.fmtUrl(getSdkConfig("UserPhone", WeltaNiaConfig.userPhone), path);
	}

	public static String getUserApi(String path) {
		return BRUtils.fmtUrl(getSdkConfig("UserApi", WeltaNiaConfig.userApi), path);
	}

	public static String getPayPhone(String path) {
		return BRUtils.fmtUrl(getSdkConfig("PayPhone", WeltaNiaConfig.payPhone), path);
	}

	public static String getSdkWeb(String path) {
		String host = getSdkConfig("SDKWebHost", WeltaNiaConfig.sdkHost);
		// When both SDKWebHost and WeltaNiaConfig.sdkHost give an empty host, one is derived from
		// the user-phone URL built with an empty path, by replacing "user.phone" with "sdk". For
		// example, a host containing user.phone.example becomes sdk.example.
		if (BRUtils.isEmpty(host))
			host = getUserPhone("").replace("user.phone", "sdk");

		return BRUtils.fmtUrl(host, path);
	}

	// 移动设备环境 --------------------------------------------------------------------------------------
	// 移动设备环境 --------------------------------------------------------------------------------------

	public static String getDeviceOAID() {
		return getInstance()._environment.get("deviceOAID", "");
	}

	public static boolean isSplashShown() {
		return getInstance()._sdkConfig.get("splashShown", false);
	}

	public static String getChannelCode() {
		return getInstance()._environment.get("channelCode", "");
	}

	public static String getSdkPlatform() {
		// Falls back to BRConstant.sdkPlatform until setSdkPlatform stores a value; getPaymentCode
		// likewise falls back to BRConstant.paymentCode.
		return getInstance()._environment.get("sdkPlatform", BRConstant.sdkPlatform);
	}

	public static String getPaymentCode() {
		return getInstance()._environment.get("paymentCode", BRConstant.paymentCode);
	}

	public static String getInstallId() {
		return getInstance()._environment.get("installId", "");
	}

	public static String getMacAddress() {
		return getInstance()._environment.get("macAddress", "");
	}

	public static String getAndroidId() {
		return getInstance()._environment.get("androidId", "");
	}

	public static String getAndroidIMEI() {
		return getInstance()._environment.get("androidIMEI", "");
	}

	public static float getFontScale() {
		return getInstance()._environment.get("sysFontScale", 1.0f);
	}

	public static boolean getFloatShowing() {
		return getInstance()._environment.get("floatState", false);
	}

	public static boolean isSingleWeltaNia() {
		return getInstance()._environment.get("singleWeltania", false);
	}

	// 账号环境信息 --------------------------------------------------------------------------------------
	// 账号环境信息 --------------------------------------------------------------------------------------

	public static boolean isLogged() {
		// Login is judged by the trumpet token, not the user token, so a login result without a
		// trumpet counts as logged out.
		return BRUtils.isNotEmpty(getTrumpetToken());
	}

	public static String getUserToken() {
		return BRUtils.isNotEmpty(getLoginResult()) ? getLoginResult().getUser().getUserToken() : "";
	}

	public static String getTrumpetToken() {
		// Needs both a login result and its user's trumpet, each checked with BRUtils.isNotEmpty;
		// otherwise it returns an empty string.
		return BRUtils.isNotEmpty(getLoginResult()) && BRUtils.isNotEmpty(getLoginResult().getUser().getTrumpet())
				? getLoginResult().getUser().getTrumpet().getTrumpetToken()
				: "";
	}

	public static WeltaNiaRole getSdkRole() {
		return getInstance()._sdkRole;
	}

	public static BRInitResult getInitResult() {
		// Null until setInitResult first succeeds.
		return getInstance()._sdkInit;
	}

	public static List<BRAreaCode> getAreaCode() {
		// Returns the same list object that setAreaCode clears and refills, so callers see later
		// updates in place.
		return getInstance()._areaCode;
	}

	public static BRLoginResult getLoginResult() {
		// Null before the first successful setLoginResult and again after onLogout.
		return getInstance()._sdkLogin;
	}

}
