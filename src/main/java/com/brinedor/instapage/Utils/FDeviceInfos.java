/*
 * Returns the app's version name through TCommUtil, or "" when the package lookup fails.
 */
package com.brinedor.instapage.Utils;

import android.content.Context;

public class FDeviceInfos {

    public static String getAppVer(Context context) {
        return TCommUtil.getVersion(context);
    }
}
