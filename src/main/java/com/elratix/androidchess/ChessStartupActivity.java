/*
 * Shows a splash image that fades in over two seconds and, during onCreate, sets up shared Global
 * state: the device screen type, the pixel size of the display, the board and hint assets, the
 * sound singleton and the popup menu. When the fade ends, the listener calls startExe. startExe
 * opens either the language picker or the main screen, depending on whether a language setting is
 * stored, then finishes this activity and frees the splash bitmap.
 */
package com.elratix.androidchess;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.PopupVariationMenu;
import com.elratix.androidchess.utils.PreferenceUtil;
import com.elratix.androidchess.utils.SoundUtil;
import com.umeng.analytics.MobclickAgent;

public class ChessStartupActivity extends Activity {

	ImageView image;
	Bitmap bm;
	ObjectAnimator animator;
	
	@Override
	protected void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View mainView = View.inflate(this, R.layout.activity_chess_startup, null);
		setContentView(mainView);
		
		image = (ImageView) mainView.findViewById(R.id.imageView);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        
        // The decode scale depends on total memory. A value of 3 or more keeps full size. Above
        // Global.KMemBigThr it uses 2, which halves width and height. At or below
        // Global.KMemMedThr it uses 4. Anything between those two thresholds gets 3.
        double mem = Global.getTotalMemory();        
        if(mem >= 3)
        {
        	opts.inSampleSize = 1;
        }
        else if(mem > Global.KMemBigThr)
        {
        	opts.inSampleSize = 2;
        }
        else if(mem <= Global.KMemMedThr)
        {
        	opts.inSampleSize = 4;
        }
        else
        {
        	opts.inSampleSize = 3;
        }
        
        bm = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.shanping, opts);
        image.setImageBitmap(bm);        
        
        // onCreate already runs on the UI thread, so runOnUiThread executes this block right away,
        // before onCreate returns, rather than queuing it.
        runOnUiThread(new Runnable() {
			public void run() {				
				if(Global.getOnlyInstance() == null)
				{
					Global.createInstance();
				}
				
				// getInt returns the default -100 only when the key has never been saved. So on
				// the first launch the value 1 is stored, and any value saved later is left alone.
				int backmusicvalue = -100;
				int backmusic = PreferenceUtil.getInt(ChessStartupActivity.this, 
						"KDisableBackgroundMusic", backmusicvalue);
				if(backmusic == backmusicvalue)
				{
					PreferenceUtil.saveInt(ChessStartupActivity.this, 
							"KDisableBackgroundMusic", 1);
				}
				
				boolean isPad1 = false;
				// Masking keeps only the size bits of screenLayout, so both large and xlarge
				// layouts count as a pad here.
				if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
			    >= Configuration.SCREENLAYOUT_SIZE_LARGE) 
				{
					isPad1 = true;
				}
				boolean isPad2 = isCurrentDevicePad();
				
				// The layout test and the physical-size test must agree. Both true gives Pad, both
				// false gives Phone, and a split result gives EdeviceNatural. For example, a large
				// layout on a 5.5-inch screen is Natural.
				if(isPad2 && isPad1)
				{
					Global.getgInstance().screenType = Global.DeviceScreenType.EDevicePad;
				}
				else if(!isPad1 && !isPad2)
				{
					Global.getgInstance().screenType = Global.DeviceScreenType.EDevicePhone;
				}
				else
				{
					Global.getgInstance().screenType = Global.DeviceScreenType.EdeviceNatural;
				}
				
		        animator = ObjectAnimator.ofFloat(image, "alpha", 0.f, 1.f);
		        animator.setDuration(2000);
		        // onAnimationEnd calls startExe, so navigation happens only after the fade ends;
		        // onDestroy removes the listener before it cancels the fade.
		        animator.addListener(listener);
		        animator.start();	
		        
		        /// get view size//
		        Point size = new Point();
				// The full default display size in pixels is kept in static Global fields.
				getWindowManager().getDefaultDisplay().getSize(size);
				Global.ScreenWidthInPixel = size.x;
				Global.ScreenHeightInPixel = size.y;
				
				Global.updateMainViewTopic();
				
				Global.updateBoard();		        
		    	Global.updatePieces();
		        Global.updateFrame();
		        
		        
		        Global.updateShowHintSpot();
		        Global.updateHintSpot();
		                                        
		        // Called only so the SoundUtil singleton exists; the returned instance is not
		        // used.
		        SoundUtil.getInstance();
		        
				PopupVariationMenu pMenu = PopupVariationMenu.getInstance();
				pMenu.initView(ChessStartupActivity.this);
			}	
        });            
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// animator is still null if onCreate's block never reached the point where the fade is
		// created.
		if(animator != null) {
			animator.removeListener(listener);
			animator.cancel();
		}
	}

	private void startExe()
	{
		boolean crashNow = false;
		// Any exception while reading the package info leaves crashNow false, so startup carries
		// on.
		try 
		{
			PackageInfo infor = getPackageManager().getPackageInfo("com.elratix.androidchess", PackageManager.GET_SIGNATURES);
            if (infor.signatures.length > 0)
            {
            	Signature msignature = infor.signatures[0];
            	msignature.hashCode();
            	if(msignature.hashCode() != -1255875782) 
            	{
            		 crashNow = true;               
                }
            }
        }catch (Exception e)
        {
        	
        }
 
		// deliberately crash when the signature does not match
		if(crashNow)
		{
			int a = 0;
			int b = 1;
			int c = b/a;
		}
		
		// A stored value of -1 or lower, including the default when the key is missing, means no
		// language has been chosen yet. In that case the language picker opens instead of the main
		// screen.
		int language = PreferenceUtil.getInt(this, "KSettingAppLanguageKey", -1);
		if(language < 0)
		{
			Intent navIntent = new Intent(this, LanguageSelect.class);
			
			startActivity(navIntent);
			// Both branches finish this activity, so pressing back from the next screen does not
			// return to the splash.
			this.finish();
		}
		else
		{		
			Intent navIntent = new Intent(this, ChessMainActivity.class);
			
			startActivity(navIntent);
			
			this.finish();
		}
		
		// The isRecycled check stops a second recycle of the same bitmap. The view lets go of it
		// first, so it never draws a recycled bitmap.
		if(bm!= null && !bm.isRecycled()){ 
			  image.setImageBitmap(null);
			  bm.recycle(); 
			  bm = null; 
		 } 
		// Only asks the runtime to collect; the bitmap was already released by recycle.
		System.gc(); 
	}

	/**
	 * Only onAnimationEnd acts; start, repeat and cancel do nothing.
	 */
	AnimatorListener listener = new AnimatorListener() { 
		
		@Override
		public void onAnimationStart(Animator animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animator animation) {
		}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			startExe();
		}
		
		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};	
	
	//判断当前设备是手机还是平板
	private boolean isCurrentDevicePad() {  
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);   
        Display display = wm.getDefaultDisplay();  
        DisplayMetrics dm = new DisplayMetrics();  
        display.getMetrics(dm);  
        // widthPixels is an int and xdpi a float, so this is float division giving inches. For
        // example, 1080×1920 pixels at 480 dpi gives 2.25 and 4 inches, a diagonal of about 4.59,
        // so the method returns false.
        double x = Math.pow(dm.widthPixels/dm.xdpi, 2);  
        double y = Math.pow(dm.heightPixels/dm.ydpi, 2);   
        double screenInches = Math.sqrt(x+y);
        
        // The rounded value is only stored in Global. The 6-inch test below uses the unrounded
        // diagonal, so a 5.7-inch screen is stored as 6 yet still returns false.
        int roundedInches = Math.round((float)screenInches);
        Global.getgInstance().screenInch = roundedInches;
        
        if (screenInches >= 6.0){  
            return true;  
        }  
        return false;  
    } 
}
