/*
 * Seven callbacks, one for each action on WeltaNiaApi, and each receives a WeltaNiaState. The role
 * and pay callbacks also receive the WeltaNiaRole or WeltaNiaPay involved. A listener that drives
 * the next step should check isSuccess first, as GameExample does.
 */
package com.weltania.android.event;

import com.weltania.android.bean.WeltaNiaPay;
import com.weltania.android.bean.WeltaNiaRole;
import com.weltania.android.bean.WeltaNiaState;
import com.weltania.android.bean.WeltaNiaUser;

/**
 * The game's listener for SDK results, registered through WeltaNiaApi.setOnEvent. Every callback
 * arrives on the main thread.
 */
public interface BREventListener {

    /**
     * Reports the result of onProtocol. Success is the point at which GameExample calls onInit.
     */
    void onProtocolEnd(WeltaNiaState state);

    void onInitFinished(WeltaNiaState state);

    /**
     * user is null unless the state is success.
     */
    void onLoginFinished(WeltaNiaState state, WeltaNiaUser user);

    void onUpRoleFinished(WeltaNiaState state, WeltaNiaRole role);

    void onPayFinished(WeltaNiaState state, WeltaNiaPay pay);

    void onLogoutFinished(WeltaNiaState state);

    void onExitFinished(WeltaNiaState state);
}
