package com.weltania.android.ui;

import com.weltania.android.bean.WeltaNiaPay;
import com.weltania.android.bean.WeltaNiaState;
import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.utils.ResourceUtils;

public class BRUIBilling extends BRUILoading {
    private WeltaNiaPay order;

    public BRUIBilling() {
        super(ResourceUtils.getStringIdByName("weltania_pay_request"));

    }

    public BRUIBilling onPayment(WeltaNiaPay order) {
        this.order = order;
        onShow();
        return this;
    }

    private void onPaymentFailure() {
        WeltaNiaCore.getInstance().onPayEnd(WeltaNiaState.error(""), order);
        dismiss();
    }

    private void onPaymentSuccess() {
        WeltaNiaCore.getInstance().onPayEnd(WeltaNiaState.success(""), order);
        dismiss();
    }


    public BRUIBilling onConsume() {
        return this;
    }
}
