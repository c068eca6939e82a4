/*
 * Builds a modal dialog view in one of two modes, chosen by which constructor runs: confirm mode
 * shows a message with one button, and save mode adds a name input field. The constructor stores
 * the mode's single callback, inflates a layout picked by screen type and size, and wires three
 * buttons. The caller sets texts, then shows the view either inside a given RelativeLayout or in a
 * full-screen PopupWindow. The popupWindow and container fields record how the dialog is shown, so
 * every close path null-checks each one, tears down whichever is set, and clears the callbacks.
 */
package com.elratix.androidchess.utils;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elratix.androidchess.MyApplication;
import com.elratix.androidchess.R;

public class CommonDlg {
	/**
	 * Decides which widgets initView hides and what btn1 does on click.
	 */
	private enum CommonDlgType {
		ECommonDlgConfirm,	// 只显示内容和按钮1，该类型的对话框只提供确认的回调
		ECommonDlgSave,	// 显示输入框，按钮只有按钮1，该类型对话框只提供保存回调
	};
	
	CommonDlgType dlgType;
	public View rootView;
	RelativeLayout container;
	View titleContainer;
	TextView titleTextView;
	TextView contentTextViewSmall;
	TextView contentTextViewBig;
	View inputContainer;
	TextView inputHintTextView;
	EditText inputEditText;
	Button btn1;
	Button btn2;
	Button closeBtn;
	
	PopupWindow popupWindow;
	
	/**
	 * Only the callback matching dlgType is set; close paths null both so a closed dialog drops
	 * its delegate.
	 */
	ConfirmDlgDelegate confirmCallback;
	SaveDlgDelegate saveCallback;

	private void clearAllCallback() {
		confirmCallback = null;
		saveCallback = null;
	}
	
	/**
	 * dlgType must be set before initView, because initView branches on it.
	 */
	public CommonDlg(ConfirmDlgDelegate confirmDelegate) {
		dlgType = CommonDlgType.ECommonDlgConfirm;
		confirmCallback = confirmDelegate;
		initView();
	}
	
	public CommonDlg(SaveDlgDelegate saveDelegate) {
		dlgType = CommonDlgType.ECommonDlgSave;
		saveCallback = saveDelegate;
		initView();
	}
	
	/**
	 * True while rootView has a parent, as after show(RelativeLayout) adds it.
	 */
	public boolean isShownInParent() {
		if (rootView != null && rootView.getParent() != null)
			return true;
		
		return false;
	}
	
	/**
	 * Runs the close button's teardown, passing null as the clicked view.
	 */
	public void closeSelf() {
		this.closeBtnListener.onClick(null);
	}
	
	/**
	 * The container is remembered so the button listeners can remove rootView later. rootView must
	 * not already have a parent, or addView throws.
	 */
	public void show(RelativeLayout container) {

		this.container = container;
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.container.addView(rootView, params);
	}
	
	public void show(View anchor) {
		
		// Focusable full-screen popup; the reference is kept so the listeners can dismiss it.
		popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		
		popupWindow.setTouchable(true);

		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
		    	return false;
		    	// 这里如果返回true的话，touch事件将被拦截
		    	// 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
		    }

		});
		// PopupWindow reacts to outside touches only when it has a background, so an empty
		// drawable is set.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		
		// Placed at the top-left with no offset; the anchor supplies the window to attach to.
		popupWindow.showAtLocation(anchor, Gravity.LEFT|Gravity.TOP, 0, 0);

	}
	
	/**
	 * Closes without calling any delegate, clearing the callbacks first.
	 */
	View.OnClickListener closeBtnListener = new View.OnClickListener () {
		public void onClick(View button) {
			if (!Global.needReturn(button)) {
				// 窗口如何关闭
				clearAllCallback();
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				
				if (container != null) {
					container.removeView(rootView);
					container = null;
				}
			}
		}
	};
	
	
	/**
	 * In confirm mode it dismisses and calls didFinishConfirm; in save mode it validates the typed
	 * name before closing.
	 */
	View.OnClickListener btn1Listener = new View.OnClickListener () {
		public void onClick(View button) {
			if (!Global.needReturn(button)) {
				// 如果是保存，需要先确认是否文件已经存在
				if (dlgType == CommonDlgType.ECommonDlgConfirm) {
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
					}
					if (confirmCallback != null) {
						confirmCallback.didFinishConfirm();
					}
					
					if (container != null) {
						container.removeView(rootView);
						container = null;
					}
				}
				else if (dlgType == CommonDlgType.ECommonDlgSave) {
					String filename = inputEditText.getText().toString();
					// On an empty name the dialog stays open with its callbacks kept, so the user
					// can type and press again.
					if (filename == null || filename.length() <= 0) {
						// 保存名称为空，直接返回
						return;
					}
					
					// A name the delegate reports as existing keeps the dialog open; with no
					// delegate the check is skipped and the dialog closes without saving.
					if (saveCallback != null && saveCallback.fileExist(filename)) {
						// 文件已经存在，不保存
						return;
					}
					else {
						// The popup is dismissed before saveWithName runs, while the container
						// view is removed only after it.
						if (popupWindow != null) {
							popupWindow.dismiss();
							popupWindow = null;
						}

						if (saveCallback != null) {
							saveCallback.saveWithName(filename);
						}

						if (container != null) {
							container.removeView(rootView);
							container = null;
						}
					}
				}
				
				// Reached only after a confirm or a completed save; the early returns skip it.
				clearAllCallback();
			}
		}
	};
	
	/**
	 * Closes like the close button; initView hides this button in both modes.
	 */
	View.OnClickListener btn2Listener = new View.OnClickListener () {
		public void onClick(View button) {
			if (!Global.needReturn(button)) {
				// 窗口如何关闭
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				
				if (container != null) {
					container.removeView(rootView);
					container = null;
				}
				clearAllCallback();
			}
		}
	};
	
	/**
	 * Pad devices get the pad layout; otherwise screenInch above 4 picks the regular layout, so 4
	 * exactly picks popup_dialog_common_small.
	 */
	void initView() {
		// 根据dlg的类型，决定显示哪些内容
		if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
			rootView = View.inflate(MyApplication.getAppContext(), R.layout.pad_popup_dialog_common, null);
		}
		else {
			if (Global.getgInstance().screenInch > 4) {
				rootView = View.inflate(MyApplication.getAppContext(), R.layout.popup_dialog_common, null);
			}
			else {
				rootView = View.inflate(MyApplication.getAppContext(), R.layout.popup_dialog_common_small, null);
			}
		}

        // Returning true consumes touches that reach the root, so they don't fall through to views
        // beneath the dialog.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }

        });
		
		titleContainer = rootView.findViewById(R.id.commonDlgTitleContainer);
		titleTextView = (TextView)rootView.findViewById(R.id.commonDlgTitle);
		
		contentTextViewSmall = (TextView)rootView.findViewById(R.id.commonDlgTextSmall);
		contentTextViewBig = (TextView)rootView.findViewById(R.id.commonDlgTextBig);
		
		inputContainer = rootView.findViewById(R.id.inputContainer);
		inputHintTextView = (TextView)rootView.findViewById(R.id.inputHintText);
		inputEditText = (EditText)rootView.findViewById(R.id.inputEditBox);
		
		btn1 = (Button)rootView.findViewById(R.id.commonDlgBtn1);
		btn2 = (Button)rootView.findViewById(R.id.commonDlgBtn2);
		btn1.setTypeface(ChessUtils.getInstance().getChessFont());
		btn2.setTypeface(ChessUtils.getInstance().getChessFont());
		titleTextView.setTypeface(ChessUtils.getInstance().getChessFont());
		closeBtn = (Button)rootView.findViewById(R.id.commonDlgCloseBtn);
		closeBtn.setOnClickListener(closeBtnListener);
		btn1.setOnClickListener(btn1Listener);
		btn2.setOnClickListener(btn2Listener);
		
		// Confirm mode shows only the big text and btn1.
		if (dlgType == CommonDlgType.ECommonDlgConfirm) {
			titleContainer.setVisibility(View.GONE);
			inputContainer.setVisibility(View.GONE);
			btn2.setVisibility(View.GONE);
			contentTextViewSmall.setVisibility(View.GONE);
			contentTextViewBig.setVisibility(View.VISIBLE);
			
			// Margins of 13, 15 and 10 dip on the left, top and right; the text view's parent must
			// be a FrameLayout for these params to apply.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(contentTextViewBig.getLayoutParams());
			params.setMargins(Global.dip2px(13), Global.dip2px(15), Global.dip2px(10), 0);
			contentTextViewBig.setLayoutParams(params);
		}
		else if (dlgType == CommonDlgType.ECommonDlgSave) {
			// Save mode leaves the title and input container as the layout defines them.
			contentTextViewSmall.setVisibility(View.VISIBLE);
			contentTextViewBig.setVisibility(View.GONE);
			btn2.setVisibility(View.GONE);
		}
		else {
			Global.DAssert(false);
		}
	}

	public void setTitle(String title) {
		if (titleTextView != null)
			titleTextView.setText(title);
	}
	
	/**
	 * Both text views are set; initView leaves only one of them visible.
	 */
	public void setContent(String content) {
		if (contentTextViewBig != null)
			contentTextViewBig.setText(content);
		if (contentTextViewSmall != null)
		    contentTextViewSmall.setText(content);
	}
	
	public void setInputHintText(String text) {
		if (inputHintTextView != null)
			inputHintTextView.setText(text);
	}
	
	public void setInputText(String text) {
		if (inputEditText != null)
			inputEditText.setText(text);
	}

	public void setBtn1Title(String title) {
		if (null != btn1) {
			btn1.setText(title);
		}
	}
	
	public void setBtn2Title(String title) {
		if (null != btn2) {
			btn2.setText(title);
		}
	}

}
