/*
 * Singleton holding an auto-login parameter and a verification URL, and answering two feature
 * switches from WeltaNiaData's init result.
 */
package com.weltania.android.core;

public class DataKeeper {
    private static final DataKeeper instance = new DataKeeper();

    public static DataKeeper getInstance() {
        return instance;
    }

    public String autoLoginParam = "";
    public String verifyUrl = "https://verify.example/verify/verify_sy.html";

    private DataKeeper() {}

    public boolean isShowVerify() {
        // Both switches stay false until an init result is stored, then need their flag to equal
        // 1.
        return WeltaNiaData.getInitResult() != null && WeltaNiaData.getInitResult().getIsShowApp() == 1;
    }

    public boolean isCloseProvider() {
        if (WeltaNiaData.getInitResult() != null) {
            return WeltaNiaData.getInitResult().getIsCloseProvider() == 1;
        }
        return false;
    }
}
