/*
 * Loading dialog around one purchase. onPayment shows the dialog, calls PlayBilling.purchase with
 * the product id as a string, and posts the boolean result to the main thread. There it reports
 * success or error with the order to WeltaNiaCore.onPayEnd, then dismisses.
 */
package com.weltania.android.ui;

import com.weltania.android.bean.WeltaNiaPay;
import com.weltania.android.bean.WeltaNiaState;
import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

import standin.PlayBilling;

public class BRUIBilling extends BRUILoading {
    private WeltaNiaPay order;

    public BRUIBilling() {
        super(ResourceUtils.getStringIdByName("weltania_pay_request"));

    }

    public BRUIBilling onPayment(WeltaNiaPay order) {
        this.order = order;
        onShow();
        // order is stored before this call because the posted callbacks read the field; purchase
        // runs on the calling thread before anything is posted.
        boolean paid = PlayBilling.purchase(String.valueOf(order.getProductId()));
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                if (paid) onPaymentSuccess(); else onPaymentFailure();
            }
        });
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
