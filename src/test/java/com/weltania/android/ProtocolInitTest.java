package com.weltania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.weltania.android.core.WeltaNiaApi;

import org.junit.Test;

public class ProtocolInitTest extends SdkTestCase {

    @Test
    public void agreeingToTheProtocolReportsSuccessAndInitFollows() {
        WeltaNiaApi.getInstance().onProtocol();
        Dialog protocol = awaitDialog("brPositive");
        assertTrue(text(protocol, "brMessage").contains("《"));
        tap(protocol, "brPositive");
        awaitEvent("protocol:success");
        WeltaNiaApi.getInstance().onInit();
        awaitEvent("init:success");
        assertEquals(server.baseUrl().length() > 0, server.lastRequest("/init") != null);
    }
}
