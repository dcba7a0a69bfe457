/*
 * Adds a mutable remark to the token it inherits. One object therefore serves both as the
 * sub-account and as the user handed to the game.
 */
package com.weltania.android.data;

import com.weltania.android.bean.WeltaNiaUser;

/**
 * A sub-account of the logged-in user; trumpetToken is inherited from WeltaNiaUser.
 */
public class BRTrumpet extends WeltaNiaUser {

    private String remark;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
