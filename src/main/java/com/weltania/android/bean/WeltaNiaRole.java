/*
 * Role data as strings, each starting at a placeholder: "0" for numeric fields and "无" for text
 * fields. Gender and upload event are enums, and each carries a fixed integer code.
 */
package com.weltania.android.bean;

/**
 * Role data uploaded to /game_role. The fields are copied by name into a WeltaNiaPay
 * (BRUIPayment.joinRoleInfoToPay), so each needs a non-null default; a pay field still at "0" or
 * "无" takes the role's value.
 */
public class WeltaNiaRole {

    /**
     * value() gives the code 0, 1 or 2. Here it happens to equal ordinal().
     */
    public enum Gender {
        unknown(0), male(1), female(2);

        private final int value;

        Gender(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /** Sent as uploadType. */
    public enum Event {
        /**
         * value() is one more than ordinal(): create is ordinal 0 but value 1. Codes must come
         * from value().
         */
        create(1), login(2), upgrade(3), other(4);

        private final int value;

        Event(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * No setter is declared here, so these defaults stay in place unless something outside these
     * methods writes the fields.
     */
    private Gender gender = Gender.unknown;
    private String roleId = "0";
    private String roleName = "无";
    private String roleLevel = "0";
    private String vipLevel = "0";
    private String serverId = "0";
    private String serverName = "无";
    private String balance = "0";
    private String rolePower = "0";
    private String partyId = "0";
    private String partyName = "无";
    private String reincarnation = "0";
    private String profession = "无";
    private String createTime = "0";
    /**
     * Defaults to other, so a role built without an event goes out with uploadType 4.
     */
    private Event roleEvent = Event.other;

    public Gender getGender() {
        return gender;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getBalance() {
        return balance;
    }

    public String getRolePower() {
        return rolePower;
    }

    public String getPartyId() {
        return partyId;
    }

    public String getPartyName() {
        return partyName;
    }

    public String getReincarnation() {
        return reincarnation;
    }

    public String getProfession() {
        return profession;
    }

    public String getCreateTime() {
        return createTime;
    }

    public Event getRoleEvent() {
        return roleEvent;
    }
}
