/*
 * Fields of an order reply. payType chooses between two checks, and a third case is neither of
 * them.
 */
package com.weltania.android.data;

/**
 * Data of /game/init. orderMoneyFen is a String, unlike BRPayQuery's, because BRUIPayment copies it
 * into WeltaNiaPay.productPrice.
 */
public class BROrderResult {
    private String orderMoneyFen;
    /**
     * This class has no getter for it.
     */
    private String orderNum;
    /** 1 channel payment, 2 Google Play, anything else the web page at paymentUrl. */
    private int payType;
    private String paymentUrl;

    /**
     * For example, payType 0 or 3 makes both checks false, so the web page at paymentUrl is the
     * route.
     */
    public boolean isChannelPayment() {
        return payType == 1;
    }

    public boolean isGooglePayment() {
        return payType == 2;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }
}
