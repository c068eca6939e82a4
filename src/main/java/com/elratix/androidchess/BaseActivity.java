/*
 * Base for the app's screens. Each live instance is kept in the static mActivities list in
 * creation order, so the last entry is treated as the current screen, and the static helpers can
 * finish all screens, all but one, or the top few. onCreate first checks that the shared global
 * objects exist. If they do not, it restarts at the startup screen and skips setup. Otherwise it
 * runs preInit, builds the phone or pad title-bar layout, puts the subclass view from
 * initContentView into its content area, then runs postInit. While resumed, a screen holds a dim
 * wake lock and reports to the analytics agent.
 */
package com.elratix.androidchess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elratix.androidchess.utils.ChessUtils;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.SoundUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class BaseActivity extends Activity {
	/**
	 * Added in onCreate after the restart check and removed in onDestroy. The finishing helpers
	 * loop over a copy taken under the class lock, so later removals do not disturb the loop.
	 */
	public static final List<BaseActivity> mActivities = new LinkedList<BaseActivity>();
	public RelativeLayout mContentView;
	protected RelativeLayout rootLayout;
	protected View headBar;
	protected TextView headerTextView;
	/**
	 * Called once in onCreate, after the header is set up. The returned view must be non-null; it
	 * is stretched to fill mContentView.
	 */
	protected abstract View initContentView(Bundle savedInstanceState);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When a restart is started, this instance is not registered and no view is built, so its
		// view fields stay null.
		if(!checkNeedRestart()){
			mActivities.add(this);
			preInit(savedInstanceState);
			initView(savedInstanceState);
			postInit(savedInstanceState);
		}

	}

	public boolean checkNeedRestart(){
		boolean needRestart = false;
		// If either global object is missing, the app restarts at ChessStartupActivity. NEW_TASK
		// with CLEAR_TASK clears the current task, so the startup screen becomes its only
		// activity.
		if(Global.getOnlyInstance() == null || HttpHelper.getInstance()== null){
			needRestart = true;
			Intent myintent = new Intent(this, ChessStartupActivity.class);
			myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(myintent);
		}
		return needRestart;
	}

	@Override
	protected void onDestroy() {
		if(mActivities.contains(this)) {
			mActivities.remove(this);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); //umeng 统计 Resume 时间
		acquireWakeLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		releaseWakeLock();
	}

	private PowerManager.WakeLock boardWakeLock = null;
	private void acquireWakeLock() {
		// One lock is acquired per resume and released and nulled on pause, so the next resume
		// creates a new one. The tag is the subclass name, so each screen's lock gets its own
		// label.
		if(boardWakeLock == null) {
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			boardWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getCanonicalName());
			boardWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		// The isHeld check means release is called only on a lock that is still held.
		if (boardWakeLock != null && boardWakeLock.isHeld()) {
			boardWakeLock.release();
			boardWakeLock = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key. Back calls goback. The volume keys adjust the music
		// stream and show the system volume bar, but they are passed on unconsumed when the sound
		// helper has no AudioManager. Other keys are not consumed.
		boolean bRet = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				goback();
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				if(SoundUtil.getInstance().audio != null) {
					try {
						SoundUtil.getInstance().audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
								AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
					}
					catch (Exception e){
						//容错，防止有的手机无法展示
					}
				}
				else {
					bRet = false;
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if(SoundUtil.getInstance().audio != null) {
					try {
						SoundUtil.getInstance().audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
								AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
					}catch (Exception e){
						//容错，防止有的手机无法展示
					}
				}
				else {
					bRet = false;
				}
				break;
			default:
				bRet = false;
				break;
		}
		return bRet;
	}

	protected void preInit(Bundle savedInstanceState) {
	}
	protected void postInit(Bundle savedInstanceState) {
	}

	private void initView(Bundle savedInstanceState){

		// Pad devices use their own base layout; both layouts must provide the ids looked up
		// below.
		if(Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
			setContentView(R.layout.pad_activity_base_title);
		}else {
			setContentView(R.layout.activity_base_title);
		}
		mContentView = (RelativeLayout) findViewById(R.id.rlContentView);
		rootLayout = (RelativeLayout)findViewById(R.id.activity_root_layout_id);
		initHeader(savedInstanceState);
		View view = initContentView(savedInstanceState);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// MATCH_PARENT in both directions makes the subclass view fill the content area.
		view.setLayoutParams(params);
		mContentView.addView(view);
	}

	View leftBtn;
	View rightBtn;
	ImageView leftImage;
	ImageView rightImage;
	private void initHeader(Bundle savedInstanceState) {
		headBar = findViewById(R.id.activityHeadBar);
		headerTextView = (TextView) headBar.findViewById(R.id.headBarTitle);
		headerTextView.setTypeface(ChessUtils.getInstance().getChessFont());

		leftBtn = headBar.findViewById(R.id.headLeftBtnId);
		rightBtn = headBar.findViewById(R.id.headRightBtnId);
		leftImage = (ImageView)headBar.findViewById(R.id.leftImage);
		rightImage = (ImageView)headBar.findViewById(R.id.rightImage);

		// Default drawables for the two header buttons; setLeftBtnImage and setRightBtnImage
		// replace them.
		leftImageNormalId = R.drawable.ipad_back_small;
		leftImagePressId = R.drawable.ipad_back_small_press;
		rightImageNormalId = R.drawable.ipad_list;
		rightImagePressId = R.drawable.ipad_list_press;

		leftBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean bRet = true;

				// The click is raised on ACTION_UP only if ACTION_DOWN was seen on this button,
				// and the pressed image shows in between. CANCEL falls through to OUTSIDE, so both
				// restore the normal image and drop the pending click. Other actions, such as
				// MOVE, return false.
				switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						leftImage.setBackgroundResource(leftImagePressId);
						leftButtonDown = true;
						break;
					case MotionEvent.ACTION_UP:
						leftImage.setBackgroundResource(leftImageNormalId);
						if(leftButtonDown && leftListener != null) {
							leftListener.onClick(v);
						}
						leftButtonDown = false;
						break;
					case MotionEvent.ACTION_CANCEL:
						;
					case MotionEvent.ACTION_OUTSIDE:
						leftImage.setBackgroundResource(leftImageNormalId);
						leftButtonDown = false;
						break;
					default:
						bRet = false;
						break;
				}
				return bRet;
			}
		});

		// Same press and release handling as the left button, using the right image, flag and
		// listener.
		rightBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean bRet = true;

				switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						rightImage.setBackgroundResource(rightImagePressId);
						rightButtonDown = true;
						break;
					case MotionEvent.ACTION_UP:
						rightImage.setBackgroundResource(rightImageNormalId);
						if(rightButtonDown && rightListener != null) {
							rightListener.onClick(v);
						}
						rightButtonDown = false;
						break;
					case MotionEvent.ACTION_CANCEL:
						;
					case MotionEvent.ACTION_OUTSIDE:
						rightImage.setBackgroundResource(rightImageNormalId);
						rightButtonDown = false;
						break;
					default:
						bRet = false;
						break;
				}
				return bRet;
			}
		});
	}


	protected void showLeftButton(boolean show) {
		if (show) {
			leftBtn.setVisibility(View.VISIBLE);
		} else {
			leftBtn.setVisibility(View.INVISIBLE);
		}
	}

	protected void showRightButton(boolean show) {
		if (show) {
			rightBtn.setVisibility(View.VISIBLE);
		} else {
			rightBtn.setVisibility(View.INVISIBLE);
		}
	}

	int leftImageNormalId;
	int leftImagePressId;
	int rightImageNormalId;
	int rightImagePressId;
	boolean leftButtonDown = false;
	View.OnClickListener leftListener = null;
	boolean rightButtonDown = false;
	View.OnClickListener rightListener = null;

	/**
	 * The normal image takes effect at once; the pressed image is used on the next ACTION_DOWN.
	 */
	protected void setLeftBtnImage(int normalId, int pressId){
		leftImageNormalId = normalId;
		leftImagePressId = pressId;
		leftImage.setBackgroundResource(leftImageNormalId);

	}

	protected void setRightBtnImage(int normalId, int pressId){
		rightImageNormalId = normalId;
		rightImagePressId = pressId;
		rightImage.setBackgroundResource(rightImageNormalId);

	}

	protected void hideLeftBtn(){
		leftBtn.setVisibility(View.INVISIBLE);
	}
	protected void hideRightBtn(){
		rightImage.setVisibility(View.INVISIBLE);
		// With the listener cleared, releasing a touch on the right button raises no click.
		rightListener = null;
	}
	protected void setHeaderTitle(String title){
		headerTextView.setText(title);
	}
	protected void setHeaderFont(Typeface font){
		headerTextView.setTypeface(font);
	}
	protected void setHeaderTextSize(int size){
		headerTextView.setTextSize(size);
	}
	protected void setLeftBtnListener(View.OnClickListener listener){
		leftListener = listener;
	}
	protected void setRightBtnListener(View.OnClickListener listener){
		rightListener = listener;
		// Setting a listener also makes the right image visible again after hideRightBtn.
		rightImage.setVisibility(View.VISIBLE);
	}
	protected void hideHeadBar(){
		if(headBar!= null){
			headBar.setVisibility(View.GONE);
		}
	}

	protected void goback() {
		finish();
	}

	public static void finishAll() {
		synchronized (BaseActivity.class) {
			// Iterates over a copy, so the onDestroy removals from mActivities do not change the
			// list being looped over.
			List<BaseActivity> copy = new ArrayList<BaseActivity>(mActivities);
			for (BaseActivity activity : copy) {
				activity.finish();
			}
		}
	}

	public static void finishAll(String exceptActivity) {
		synchronized (BaseActivity.class) {
			List<BaseActivity> copy = new ArrayList<BaseActivity>(mActivities);
			for (BaseActivity activity : copy) {
				// Matches by simple class name, so every screen whose class has that name is kept.
				if (activity.getClass().getSimpleName().equals(exceptActivity)) {
					continue;
				}
				activity.finish();
			}
		}
	}

	public static BaseActivity getCurrentActivity() {
		synchronized (BaseActivity.class) {
			// The most recently added live screen, or null when none is registered.
			return mActivities.size() > 0 ? mActivities.get(mActivities.size() - 1) : null;
		}
	}

	public static RelativeLayout getCurrentContentLayout() {
		RelativeLayout layout = null;
		BaseActivity aActivity = getCurrentActivity();
		if (aActivity != null) {
			layout = aActivity.mContentView;
		}
		return layout;
	}

	public static boolean isAtyExists(String atyName) {
		boolean exist = false;
		for (BaseActivity aty : mActivities) {
			if (aty.getClass().getSimpleName().equals(atyName)) {
				exist = true;
				break;
			}
		}
		return exist;
	}

	protected void jumpBack2Activity(Class<?> cls) {
		int gap = 0;
		boolean found = false;
		String tarName = cls.getName();
		// Scans from the top down to index 0, counting the activities above the target. With
		// [A,B,C,D] and target B: D gives gap 1, C gives 2, B is found, and jumpBack(2) finishes D
		// and C.
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			Activity ac = mActivities.get(i);
			String tempname = ac.getClass().getName();
			if (tempname.compareTo(tarName) == 0) {
				found = true;
				break;
			}
			gap++;
		}
		// Nothing is finished when the target is absent or is already the top screen.
		if (found && gap > 0) {
			jumpBack(gap);
		}
	}

	protected void jump2Activity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}

	protected void jumpBack(int num) {
		synchronized (BaseActivity.class) {
			List<BaseActivity> activities = new ArrayList<BaseActivity>(mActivities);
			int layer = activities.size();
			// Caps num at size minus 1, so the bottom screen is never finished. For example, with
			// 5 screens and num 9, the top 4 are finished; a num of 0 or less finishes none.
			if (num >= layer) {
				num = layer - 1;
			}
			for (int i = 0, pos = activities.size() - 1; i < num; i++, pos--) {
				Activity activity = activities.get(pos);
				activity.finish();
			}
		}
	}

	protected void exitApp(){
		finishAll();
		// Kills the process right after asking each screen to finish, without waiting for their
		// onDestroy.
		Process.killProcess(Process.myPid());
	}

	protected void showViewWithId(int id, boolean bShow) {
		// Searches only inside the subclass content, not the header, and ignores an id it cannot
		// find. Hidden views keep their space (INVISIBLE).
		View view = mContentView.findViewById(id);
		if (view != null) {
			if (bShow) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
		}
	}
}
