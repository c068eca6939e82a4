/*
 * Shows the help index. postInit turns thirteen text views into underlined links tagged 1 to 13. A
 * click on any of them starts HelpDetailActivity with that tag as the "helpdetailid" extra. A
 * shared listener ignores clicks that arrive within one second of the last accepted one, so a
 * quick double tap opens only one detail screen.
 */
package com.elratix.androidchess;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elratix.androidchess.utils.Global;

public class HelpActivity  extends BaseActivity {

    View mainView;
    @Override
    protected View initContentView(Bundle bundle){

        // Tablets get the pad layout; either layout must contain the thirteen item views looked up
        // in postInit.
        if(Global.getgInstance().screenType== Global.DeviceScreenType.EDevicePad)
        {
            mainView = View.inflate(this, R.layout.pad_activity_help, null);
        }
        else
        {
            mainView = View.inflate(this, R.layout.activity_help, null);
        }

        return mainView;
    }
    @Override
    protected void preInit(Bundle savedInstanceState) {
        super.preInit(savedInstanceState);
    }

    /**
     * Time of the last accepted click; because it starts at 0, the first click always passes.
     */
    long lasttime = 0;
    View.OnClickListener help_item_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignore clicks within one second of the last accepted one
            long curtime = System.currentTimeMillis();
            // Rejected clicks do not move lasttime. With an accepted click at 10,000 ms, clicks at
            // 10,400 and 10,999 are dropped and a click at 11,000 is accepted.
            if(System.currentTimeMillis()-lasttime>=1*1000)
            {
                lasttime=curtime;
            }
            else
            {
                return;
            }

            TextView tv = (TextView)v;
            // The tag is the 1-based item number set in postInit and is passed on unchanged.
            int tag = (Integer)tv.getTag();

            Intent myintent = new Intent(HelpActivity.this,HelpDetailActivity.class);
            myintent.putExtra("helpdetailid",tag);
            HelpActivity.this.startActivity(myintent);

        }
    };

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



        // The array order sets each item's number: tvId[i] gets tag i + 1, which picks the
        // matching detail layout.
        int[] tvId = {
          R.id.tv_item1 ,R.id.tv_item2 ,R.id.tv_item3,R.id.tv_item4,
          R.id.tv_item5,R.id.tv_item6,R.id.tv_item7,R.id.tv_item8,
          R.id.tv_item9,R.id.tv_item10,R.id.tv_item11,R.id.tv_item12,
         R.id.tv_item13
        };
        for(int i =0 ; i<tvId.length;i++)
        {
            TextView tv = (TextView)mainView.findViewById(tvId[i]);
            tv.setClickable(true);
            tv.setTag(new Integer(i+1));
            tv.setOnClickListener(help_item_click_listener);
            // setFlags replaces all paint flags with underline alone, so anti-aliasing has to be
            // switched back on by the next line.
            tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            tv.getPaint().setAntiAlias(true);
        }




    }
}
