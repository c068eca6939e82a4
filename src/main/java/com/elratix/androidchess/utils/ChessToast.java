/*
 * Shows a short message over a given RelativeLayout. It inflates a pad or phone layout, spans it
 * across the container's width at the vertical centre, fades it in over 800 ms, holds it for 1000
 * ms, fades it out over 800 ms and then detaches it, about 2.6 s in all. Each stage starts from
 * the end callback of the one before, through nested animator listeners and a Handler post. All
 * calls share one instance and its Handler but each builds its own view, so overlapping calls
 * stack separate views in the container.
 */
package com.elratix.androidchess.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elratix.androidchess.MyApplication;
import com.elratix.androidchess.R;

public class ChessToast {
    private static ChessToast ourInstance = new ChessToast();
    /**
     * Built with no Looper argument, so it posts to the Looper of the thread that first loads this
     * class and creates the shared instance.
     */
    Handler handler = new Handler();
    /**
     * Cleared whenever a fade ends or is cancelled.
     */
    boolean isShowing = false;

    public static ChessToast getInstance() {
        return ourInstance;
    }

    private ChessToast() {
    }

    public void initView() {


    }


    /**
     * container must not be null, because the view is added to it without a check.
     */
    public  void show(RelativeLayout container, String msg) {
        TextView inforTextView = null;
        final View toastView;
        View tempView = null;

        Context c = MyApplication.getAppContext();
        if (c != null) {
            if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
                tempView = View.inflate(MyApplication.getAppContext(), R.layout.pad_dialog_error_toast, null);
                inforTextView = tempView.findViewById(R.id.inforTextView);
            } else {
                tempView = View.inflate(MyApplication.getAppContext(), R.layout.dialog_error_toast, null);
                inforTextView = tempView.findViewById(R.id.inforTextView);
            }
        }

        // Copied into a final local so that the anonymous listeners and the Runnable below can
        // capture it.
        toastView = tempView;

        // MATCH_PARENT width, WRAP_CONTENT height and CENTER_VERTICAL make a horizontal strip
        // across the middle of the container.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,   RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        container.addView(toastView, params);

        inforTextView.setText(msg);

        ObjectAnimator animStart = ObjectAnimator.ofFloat(toastView, "alpha", new float[]{0f, 1f});
        animStart.setDuration(800);
        animStart.addListener(new Animator.AnimatorListener() {
                                  @Override
                                  public void onAnimationStart(Animator animation) {

                                  }

                                  @Override
                                  public void onAnimationEnd(Animator animation) {
                                      // Holds the fully visible message for 1000 ms before the
                                      // fade-out begins.
                                      handler.postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              ObjectAnimator animEnd = ObjectAnimator.ofFloat(toastView, "alpha", new float[]{1f, 0f});
                                              animEnd.setDuration(800);
                                              animEnd.addListener(new Animator.AnimatorListener() {
                                                  @Override
                                                  public void onAnimationStart(Animator animation) {

                                                  }


                                                  @Override
                                                  public void onAnimationEnd(Animator animation) {
                                                      // The end and cancel paths of the fade-out both
                                                      // clear the flag and detach the view, so a cancelled
                                                      // fade leaves nothing behind.
                                                      isShowing = false;
                                                      removeSelf(toastView);
                                                  }

                                                  @Override
                                                  public void onAnimationCancel(Animator animation) {
                                                      isShowing = false;
                                                      removeSelf(toastView);
                                                  }

                                                  @Override
                                                  public void onAnimationRepeat(Animator animation) {

                                                  }
                                              });
                                              animEnd.start();
                                          }
                                      }, 1000);


                                  }

                                  @Override
                                  public void onAnimationCancel(Animator animation) {
                                      // If the fade-in is cancelled, the view is removed at once.
                                      isShowing = false;
                                      removeSelf(toastView);
                                  }

                                  @Override
                                  public void onAnimationRepeat(Animator animation) {

                                  }
                              }
        );

        animStart.start();
    }

    /**
     * Reads the parent at call time and skips a view that is already detached, so repeated calls
     * for the same view do no harm.
     */
    void removeSelf(View toastView) {
        if (toastView != null) {
            ViewGroup parent = (ViewGroup)toastView.getParent();
            if (parent != null) {
               parent.removeView(toastView);
            }
        }
    }
}
