package com.elratix.androidchess;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elratix.androidchess.utils.Global;

import java.util.Date;

public class AboutActivity extends BaseActivity {
    View mainView = null;

    @Override
    protected void preInit(Bundle savedInstanceState) {
        super.preInit(savedInstanceState);
    }

    @Override
    protected View initContentView(Bundle savedInstanceState) {
        if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
            this.mainView = View.inflate(this, R.layout.pad_activity_about, null);
        }
        else {
            this.mainView = View.inflate(this, R.layout.activity_about, null);
        }
        TextView tv = (TextView)this.mainView.findViewById(R.id.about_version);
        String version = getAppVersionName(this);
        String text = String.format(this.getString(R.string.ABOUT_VIEW_VERSION),version);
        tv.setText(text);

        TextView copyrightTv = (TextView)this.mainView.findViewById(R.id.about_copyright_id);
        Date d = new Date();
        String y = String.format("%d", d.getYear() + 1900);
        String t = String.format(getResources().getString(R.string.ABOUT_VIEW_COPYRIGHT), y);
        copyrightTv.setText(t);

        return this.mainView;
    }

    @Override
    protected void postInit(Bundle savedInstanceState) {
        super.postInit(savedInstanceState);
        setLeftBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goback runs only when Global.needReturn returns false for the clicked view.
                if (!Global.needReturn(v)) {
                    goback();
                }
            }
        });
        hideRightBtn();
        setHeaderTitle(getString(R.string.SETTING_ABOUT));
    }

    public static String getAppVersionName(Context context) {
        // Falls back to a single space when the package lookup throws, and to an empty string when
        // the package reports a null or empty name.
        String versionName = " ";
        try {
            PackageInfo pi=context.getPackageManager().getPackageInfo("com.elratix.androidchess", 0);
            versionName = pi.versionName;
            if (TextUtils.isEmpty(versionName)) {
                versionName = "";
            }
        } catch (Exception e) {
        }
        return versionName;
    }
}
