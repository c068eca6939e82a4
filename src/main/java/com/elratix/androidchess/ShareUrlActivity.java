/*
 * Screen that inflates the share-URL layout and otherwise leaves setup to the base activity's init
 * steps; it also offers a static lookup of the app's version name.
 */
package com.elratix.androidchess;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

public class ShareUrlActivity extends BaseActivity {

    View mainView;

    @Override
    protected void preInit(Bundle savedInstanceState) {
        super.preInit(savedInstanceState);
    }

    @Override
    protected View initContentView(Bundle savedInstanceState) {
        mainView = View.inflate(this, R.layout.activity_share_url, null);
        return mainView;
    }

    @Override
    protected void postInit(Bundle savedInstanceState) {
        super.postInit(savedInstanceState);
    }

    /**
     * Looks up this package's version name; a null or empty name yields an empty string, and any
     * exception during the lookup, such as the package not being found, leaves the initial single
     * space.
     */
    public static String getAppVersionName(Context context) {
        String versionName = " ";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    "com.elratix.androidchess", 0);
            versionName = pi.versionName;
            if (TextUtils.isEmpty(versionName)) {
                versionName = "";
            }
        } catch (Exception e) {
        }

        return versionName;
    }
}
