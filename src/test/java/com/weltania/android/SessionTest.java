/*
 * Exercises the SDK's session calls against the test server from SdkTestCase: uploading the
 * current role, logging out, and the exit confirmation. Each test registers an account on the
 * server, calls initSdk, and where needed logs in through the logIn helper before calling
 * WeltaNiaApi. It then waits for the event strings the SDK reports and checks the form fields the
 * server recorded for each endpoint.
 */
package com.weltania.android;

import static org.junit.Assert.*;

import android.app.Dialog;

import com.weltania.android.bean.WeltaNiaRole;
import com.weltania.android.core.WeltaNiaApi;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.ui.BRUIFloating;
import com.weltania.android.utils.BRJson;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class SessionTest extends SdkTestCase {

    /**
     * Fills a new WeltaNiaRole from a JSON literal through BRJson. The literals in these tests use
     * single quotes and unquoted keys, which the lenient org.json parser accepts.
     */
    static WeltaNiaRole role(String json) throws Exception {
        return BRJson.toBean(new JSONObject(json), new WeltaNiaRole());
    }

    @Test
    public void roleUploadSendsTheRoleOnlyWhileLoggedIn() throws Exception {
        server.addAccount("hero01", "secret1");
        initSdk();
        WeltaNiaRole role = role("{roleId:'r-77', roleName:'Aria', roleLevel:'35', vipLevel:'2', serverId:'s3',"
                + " serverName:'Dawn', rolePower:'9100', partyName:'Owls', gender:'female', roleEvent:'create'}");
        WeltaNiaApi.getInstance().onUpRole(role);
        // Before login, the upload is refused locally: the not-logged-in toast appears and nothing
        // reaches /game_role.
        await("not logged in", () -> string("weltania_not_login").equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.lastRequest("/game_role"));

        logIn("hero01", "secret1");
        WeltaNiaApi.getInstance().onUpRole(role);
        awaitEvent("role:success");
        Map<String, String> sent = server.lastRequest("/game_role");
        assertEquals("r-77", sent.get("roleId"));
        assertEquals("Aria", sent.get("roleName"));
        assertEquals("35", sent.get("roleLevel"));
        // Some server field names differ from the bean's: vipLevel is sent as roleVip, and
        // rolePower as fightingCapacity.
        assertEquals("2", sent.get("roleVip"));
        assertEquals("Dawn", sent.get("serverName"));
        assertEquals("9100", sent.get("fightingCapacity"));
        assertEquals("Owls", sent.get("partyName"));
        // Values are mapped as well as renamed: gender 'female' is sent as sex '2', and roleEvent
        // 'create' as uploadType '1'.
        assertEquals("2", sent.get("sex"));
        assertEquals("1", sent.get("uploadType"));
        // The very bean that was uploaded, not an equal copy, becomes the SDK's current role.
        assertSame(role, WeltaNiaData.getSdkRole());
    }

    @Test
    public void refusedRoleIsReportedAsErrorYetBecomesTheCurrentRole() throws Exception {
        server.addAccount("hero01", "secret1");
        initSdk();
        logIn("hero01", "secret1");
        // With an empty roleId the upload ends in role:error and never in role:success, yet
        // getSdkRole still returns this instance.
        WeltaNiaRole role = role("{roleId:'', roleName:'Aria'}");
        WeltaNiaApi.getInstance().onUpRole(role);
        awaitEvent("role:error");
        assertFalse(events.contains("role:success"));
        assertSame(role, WeltaNiaData.getSdkRole());
    }

    @Test
    public void logoutClearsTheLoginAndExitAsksFirst() {
        server.addAccount("hero01", "secret1");
        initSdk();
        logIn("hero01", "secret1");
        // Waits until the floating ball is attached, so the later check that logout detaches it
        // has something to prove.
        await("ball", () -> BRUIFloating.getInstance().getParent() != null);
        WeltaNiaApi.getInstance().onLogout();
        awaitEvent("logout:success");
        assertFalse(WeltaNiaData.isLogged());
        assertNull(WeltaNiaData.getLoginResult());
        await("ball hidden", () -> BRUIFloating.getInstance().getParent() == null);

        WeltaNiaApi.getInstance().onExit();
        // In the exit dialog the positive button is the cancel choice and keeps the game running,
        // while the negative button confirms the exit.
        Dialog exit = awaitDialog("brNegative");
        assertEquals(string("weltania_exit_message"), text(exit, "brMessage"));
        assertEquals(string("weltania_exit_cancel"), text(exit, "brPositive"));
        tap(exit, "brPositive");
        awaitEvent("exit:cancel");
        assertFalse(exit.isShowing());
        assertFalse(activity().isFinishing());

        WeltaNiaApi.getInstance().onExit();
        Dialog again = awaitDialog("brNegative");
        // A second onExit builds a new dialog rather than reshowing the dismissed one.
        assertNotSame(exit, again);
        assertEquals(string("weltania_exit_define"), text(again, "brNegative"));
        tap(again, "brNegative");
        awaitEvent("exit:success");
        await("game closed", () -> activity().isFinishing());
        // Confirming must not report a second cancel alongside exit:success.
        assertEquals(1, events.stream().filter("exit:cancel"::equals).count());
    }
}
