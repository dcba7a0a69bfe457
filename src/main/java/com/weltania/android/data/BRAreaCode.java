/*
 * A phone area-code entry with a display name and a code, built from server JSON by
 * WeltaNiaData.setAreaCode. It formats itself for display, can build a catch-all entry, and
 * matches search text.
 */
package com.weltania.android.data;

import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

/*****************************************************************************
 * 地区电话区号
 */
public class BRAreaCode {

    private String name;
    private String code;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // For example, name "X" with code "86" gives "X(+86)"; an empty code, as in other(), gives
        // just the name.
        return BRUtils.isNotEmpty(code) ? String.format("%s(+%s)", name, getCode()) : name;
    }

    public static BRAreaCode other() {
        BRAreaCode other = new BRAreaCode();
        // The name comes from the string resource weltania_area_other.
        other.name = WeltaNiaCore.getContext().getString(ResourceUtils.getStringIdByName("weltania_area_other"));
        other.code = "";
        return other;
    }

    /**
     * key must not be null. A code matches when it contains key, e.g. code "852" matches key "85".
     */
    public boolean isSearch(String key) {
        // Name and key are both lowercased, so either case matches. Codes are matched as a plain
        // substring.
        return BRUtils.fmtNull(name).toLowerCase().contains(key.toLowerCase()) ||  BRUtils.fmtNull(code).contains(key);
    }
}
