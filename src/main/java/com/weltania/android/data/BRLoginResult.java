/*
 * Fields of a login reply. Integer flags become booleans through fixed comparisons. Nested classes
 * hold the user with the sub-account chosen for them, the cover, notices, control-centre tabs and
 * guide images.
 */
package com.weltania.android.data;

import java.util.List;

/**
 * Data of the login calls. The bind flags are 0 none, 1 offered, 2 required; other flags count
 * only when 1.
 */
public class BRLoginResult {
    private User user;
    /**
     * For example, 2 makes both shouldBindIdentify and mustBindIdentify true, while 1 makes only
     * shouldBindIdentify true. bindPhone maps the same way onto showBindPhone and forceBindPhone.
     */
    private int bindIdentify;
    private int bindPhone;
    /**
     * Only 1 shows the list; 0 and 2 both read as false.
     */
    private int showTrumpets;
    private int showCover;
    private CoverData cover;
    private List<Notice> notices;
    private List<FloatItem> floatItems;
    private ControlGuide controlGuide;

    public User getUser() {
        return user;
    }

    public boolean shouldBindIdentify() {
        return bindIdentify > 0;
    }

    public boolean mustBindIdentify() {
        return bindIdentify == 2;
    }

    public boolean forceBindPhone() {
        return bindPhone == 2;
    }

    public boolean showBindPhone() {
        return bindPhone > 0;
    }

    /**
     * When false the user's own trumpet is used without showing the list.
     */
    public boolean showUserTrumpets() {
        return showTrumpets == 1;
    }

    public boolean shouldShowCover() {
        return showCover == 1;
    }

    public CoverData getCover() {
        return cover;
    }

    public List<Notice> getNotices() {
        return notices;
    }

    public List<FloatItem> getFloatItems() {
        return floatItems;
    }

    public ControlGuide getControlGuide() {
        return controlGuide;
    }

    /**
     * The trumpet has a setter, so the sub-account chosen after login can be stored back on the
     * user. Because BRTrumpet is a WeltaNiaUser, it can be handed to the game as the logged-in
     * user.
     */
    public static class User {
        private String userId;
        private String userToken;
        private String gameToken;
        private String account;
        private BRTrumpet trumpet;

        public String getUserId() {
            return userId;
        }

        public String getUserToken() {
            return userToken;
        }

        /**
         * Base64 of the password that is saved for auto login.
         */
        public String getGameToken() {
            return gameToken;
        }

        public String getAccount() {
            return account;
        }

        public BRTrumpet getTrumpet() {
            return trumpet;
        }

        public void setTrumpet(BRTrumpet trumpet) {
            this.trumpet = trumpet;
        }
    }

    /**
     * One notice, identified by id, with the address of its content.
     */
    public static class Notice {
        private String id;
        private String url;

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class CoverData {
        private String cover;
        /**
         * Only 1 enables the tap action; any other value leaves the cover inert.
         */
        private int event;
        private String url;

        /**
         * Image address; one containing ".gif" is played as a GIF.
         */
        public String getCover() {
            return cover;
        }

        /**
         * Whether a tap on the cover opens url in the browser.
         */
        public boolean hasEvent() {
            return event == 1;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * A tab of the control centre: normal and active are icon addresses.
     */
    public static class FloatItem {
        private String name;
        private String normal;
        private String active;
        private String url;

        public String getName() {
            return name;
        }

        public String getNormal() {
            return normal;
        }

        public String getActive() {
            return active;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Guide images shown once per welfareTips.key before the control centre opens.
     */
    public static class ControlGuide {
        /**
         * Public fields with no getters; callers read them directly.
         */
        public WelfareTips welfareTips;

        public static class WelfareTips {
            public String key;
            public List<GuideImage> list;
        }

        public static class GuideImage {
            public String portPic;
            public String landPic;
        }
    }
}
