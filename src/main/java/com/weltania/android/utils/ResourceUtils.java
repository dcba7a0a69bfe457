/*
 * Resolves resource ids by name through getIdentifier on the app's own package, with every typed
 * lookup going through one private helper that picks the context to use.
 */
package com.weltania.android.utils;

import android.content.Context;

import com.weltania.android.core.WeltaNiaCore;

/**
 * Looks up resource ids by name in the app package, which holds the merged SDK resources. Each
 * method returns 0 when no such resource exists.
 */
public class ResourceUtils {

    public static int getViewIdByName(String name) {
        return getIdByName(name, "id");
    }

    public static int getStringIdByName(String name) {
        return getIdByName(name, "string");
    }

    public static int getLayoutIdByName(String name) {
        return getIdByName(name, "layout");
    }

    public static int getStyleIdByName(String name) {
        return getIdByName(name, "style");
    }

    public static int getColorIdByName(String name) {
        return getIdByName(name, "color");
    }

    public static int getDrawableIdByName(String name) {
        return getIdByName(name, "drawable");
    }

    private static int getIdByName(String name, String type) {
        Context context = WeltaNiaCore.getContext();
        if (context == null) {
            // When WeltaNiaCore holds no context yet, the context from BRUtils.invokeApp is used,
            // so lookups still work then.
            context = BRUtils.invokeApp();
        }
        // For example, getViewIdByName("brSubmit") asks for type "id" named brSubmit in the
        // context's own package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
