/*
 * Reads the application's manifest meta-data and gives an empty bundle when there is none, so
 * lookups fall back to their defaults.
 */
package com.weltaria.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.weltaria.common.UserApp;

public class AdsContantReader {
    public static Bundle getMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : Bundle.EMPTY;
        } catch (PackageManager.NameNotFoundException e) {
            return Bundle.EMPTY;
        }
    }

    public static int getAdsContantValueInt(String key, int def) {
        // UserApp.onCreate must have run first, since curApp is null before it; a missing key or a
        // value that is not an int yields def.
        return getMetaData(UserApp.curApp()).getInt(key, def);
    }
}
