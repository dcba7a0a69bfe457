/*
 * Result of a payment status query. isSuccess and needUpload each report true only when their int
 * field equals 1, and the amounts are kept as the raw ints received.
 */
package com.weltania.android.data;

public class BRPayQuery {
    private int payStatus;
    private int adType;
    private String orderNumber;
    private String finalOrderNumber;
    private int adMoneyFen;
    private int payMoneyFen;
    private int orderMoneyFen;

    public boolean isSuccess() {
        return payStatus == 1;
    }

    public boolean needUpload() {
        return adType == 1; // 上报类型
    }

    public int getAdMoney() {
        // Returns the raw adMoneyFen value with no unit conversion.
        return adMoneyFen;
    }

    public String getFinalOrderNumber() {
        return finalOrderNumber;
    }

    @Override
    public String toString() {
        return "BRPayQuery{" + "payStatus=" + payStatus + ", adType=" + adType + ", orderNumber='" + orderNumber + '\'' + ", finalOrderNumber='" + finalOrderNumber + '\'' + ", adMoneyFen=" + adMoneyFen + ", payMoneyFen=" + payMoneyFen + ", orderMoneyFen=" + orderMoneyFen + '}';
    }

}
