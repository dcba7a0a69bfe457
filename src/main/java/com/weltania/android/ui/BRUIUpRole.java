/*
 * Uploads a game role when the dialog is shown. onShow skips super.onShow(), stores the role in
 * WeltaNiaData and posts its fields to /game_role. The result goes to the channel's doUpRole with
 * the same role on both paths: a success state with the server message, or an error state with the
 * failure message.
 */
package com.weltania.android.ui;

import com.weltania.android.bean.WeltaNiaRole;
import com.weltania.android.bean.WeltaNiaState;
import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.data.BRResponse;
import com.weltania.android.event.BRHttpListener;
import com.weltania.android.utils.BRHashMap;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRUtils;

// 上传角色数据的对话框
public class BRUIUpRole extends BRDialog {

    /**
     * Final, so both result callbacks report the role that was uploaded.
     */
    private final WeltaNiaRole sdkRole;

    public BRUIUpRole(WeltaNiaRole roleData) {
        sdkRole = roleData;
    }

    @Override
    public void onShow() {
        WeltaNiaData.getInstance().setSdkRole(sdkRole);
        onUploadRole(sdkRole);
    }

    /**
     * Gender and role event are sent as their value(); all other fields are sent as their getters
     * return them.
     */
    private void onUploadRole(final WeltaNiaRole role) {
        String url = WeltaNiaData.getUserPhone("/game_role");
        BRUtils.httpPost(url, new BRHashMap()
                .put("sex", role.getGender().value())
                .put("roleId", role.getRoleId())
                .put("roleName", role.getRoleName())
                .put("roleLevel", role.getRoleLevel())
                .put("roleVip", role.getVipLevel())
                .put("serverId", role.getServerId())
                .put("serverName", role.getServerName())
                .put("balance", role.getBalance())//角色余额，金额值
                .put("fightingCapacity", role.getRolePower())
                .put("partyId", role.getPartyId())
                .put("partyName", role.getPartyName())
                .put("reincarnation", role.getReincarnation())
                .put("profession", role.getProfession())
                .put("createTime", role.getCreateTime())
                .put("uploadType", role.getRoleEvent().value())
        , new BRHttpListener() {
            // Logs instead of calling super.onFailure, then reports the error to the channel.
            @Override
            protected void onFailure(Throwable error, String message) {
                BRLogger.e(error, message);
                onUploadFailure(message);
            }

            // The response returned by checkSuccess supplies the message passed on to the channel.
            @Override
            protected void onSuccess(String response) throws Throwable {
                onUploadSuccess(checkSuccess(response));
            }
        });
    }

    private void onUploadFailure(String message) {
        BRLogger.d("%s", message);
        WeltaNiaCore.getChannel().doUpRole(WeltaNiaState.error(message), sdkRole);
    }

    private void onUploadSuccess(BRResponse response) {
        BRLogger.d("%s", response.getMsg());
        WeltaNiaCore.getChannel().doUpRole(WeltaNiaState.success(response.getMsg()), sdkRole);
    }
}
