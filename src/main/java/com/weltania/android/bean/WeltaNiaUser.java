/*
 * Holds one trumpetToken with a getter and no setter. BRTrumpet extends it.
 */
package com.weltania.android.bean;

/**
 * The logged-in user handed to onLoginFinished. The SDK passes a data.BRTrumpet, the sub-account
 * the player entered the game with.
 */
public class WeltaNiaUser {

    private String trumpetToken;

    public String getTrumpetToken() {
        return trumpetToken;
    }
}
