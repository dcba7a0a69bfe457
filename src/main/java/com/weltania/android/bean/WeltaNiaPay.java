/*
 * Purchase data passed to WeltaNiaApi.onPay. Inheriting WeltaNiaRole gives it every role field
 * with its placeholder default. Of its own fields only orderNum has a setter; the others are
 * read-only here.
 */
package com.weltania.android.bean;

import com.weltania.android.data.BRPayQuery;

/**
 * A purchase request. It carries the role fields too, which BRUIPayment fills from the current
 * role. productPrice is in fen, as an integer string; productPrice, orderNum and payQuery are set
 * by reflection from the server's order and query results.
 */
public class WeltaNiaPay extends WeltaNiaRole {

    private String extInfo;
    private String productName;
    private String productId;
    private String productPrice;
    private String orderNum;
    /**
     * The result of a payment query, attached to this purchase rather than kept apart from it.
     */
    private BRPayQuery payQuery;

    public String getExtInfo() {
        return extInfo;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }
}
