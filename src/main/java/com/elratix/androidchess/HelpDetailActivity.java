/*
 * Shows one of thirteen help pages, chosen by the "helpdetailid" extra, in a tablet or phone
 * layout. preInit reads the extra into tagid, and initContentView uses tagid - 1 as an index into
 * the layout array. The page shown therefore follows the extra only when preInit has already run;
 * otherwise the default of 1 selects the first page.
 */
package com.elratix.androidchess;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elratix.androidchess.utils.Global;

public class HelpDetailActivity  extends BaseActivity {

    View mainView;
    /**
     * 1-based page number; valid values run from 1 to 13, the length of each layout array.
     */
    int tagid = 1;
    @Override
    protected View initContentView(Bundle bundle){

        if(Global.getgInstance().screenType== Global.DeviceScreenType.EDevicePad)
        {
            // Both arrays list the pages in the same order, so a given tagid picks the same page
            // in either form. Example: tagid 4 reads index 3, the fourth layout.
            int RESID[]={R.layout.pad_activity_help_detail_1,R.layout.pad_activity_help_detail_2,R.layout.pad_activity_help_detail_3,
            R.layout.pad_activity_help_detail_4,R.layout.pad_activity_help_detail_5,R.layout.pad_activity_help_detail_6,
            R.layout.pad_activity_help_detail_7,R.layout.pad_activity_help_detail_8,R.layout.pad_activity_help_detail_9,R.layout.pad_activity_help_detail_10
            ,R.layout.pad_activity_help_detail_11,R.layout.pad_activity_help_detail_12,R.layout.pad_activity_help_detail_13};
            mainView = View.inflate(this, RESID[tagid-1], null);
        }
        else
        {
            int RESID[]={R.layout.activity_help_detail_1,R.layout.activity_help_detail_2,R.layout.activity_help_detail_3,
                    R.layout.activity_help_detail_4,R.layout.activity_help_detail_5,R.layout.activity_help_detail_6,
                    R.layout.activity_help_detail_7,R.layout.activity_help_detail_8,R.layout.activity_help_detail_9,R.layout.activity_help_detail_10
                    ,R.layout.activity_help_detail_11,R.layout.activity_help_detail_12,R.layout.activity_help_detail_13};
            mainView = View.inflate(this, RESID[tagid-1], null);
        }

        return mainView;
    }
    @Override
    protected void preInit(Bundle savedInstanceState) {
        super.preInit(savedInstanceState);

        Intent myintent = getIntent();
        // A missing extra falls back to page 1.
        tagid = myintent.getIntExtra("helpdetailid",1);
    }



    @Override
    protected void postInit(Bundle savedInstanceState) {
        super.postInit(savedInstanceState);

        setLeftBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if(!Global.needReturn(v))
                goback();
            }}
        );
        hideRightBtn();
        setHeaderTitle(getString(R.string.COMMON_HELP));

    }
}
