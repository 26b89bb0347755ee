/*
 * Draggable floating button kept in its own window through WindowManager. setParams must supply
 * the window layout params before any touch, because dragging and snapping write their x and y and
 * push them with updateViewLayout. On press, the pending slide-out is cancelled. Moves farther
 * than 30 px from the press point drag the window. On release, the view snaps to the nearer side,
 * stores that side in FloatManager.isOnLeft, rearms the 3000 ms timer and reports a click if the
 * finger stayed near the press point. When the timer fires, the icon slides out toward its side
 * and FloatManager replaces this view with the hidden view.
 */
package com.torrora.android.sdk.floatview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.torrora.android.sdk.R;
import com.torrora.android.sdk.manager.FloatManager;

/**
 * The floating button.
 * <p>
 * It can be dragged within the screen height, snaps to the nearer horizontal edge when released
 * and slides out 3 seconds after the last touch. A click is forwarded to {@link FloatManager}.
 */
public class NormalView extends RelativeLayout {

    public Context context;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public View iconView;

    /**
     * Latest raw screen position of the pointer, from move and up events.
     */
    public float rawX;
    public float rawY;
    /**
     * Press position, the origin for the 30 px drag and click distance.
     */
    public float downRawX;
    public float downRawY;
    /**
     * Position at the previous move event; moveWindow applies rawX - lastRawX as the step.
     */
    public float lastRawX;
    public float lastRawY;
    /**
     * View size, captured at the first layout; it stays 0 until then, so the height clamp first
     * uses the full screen height.
     */
    public int width;
    public int height;

    public NormalView(Context context) {
        super(context);
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.qg_layout_floating_view, this);
        iconView = findViewById(R.id.icon);
    }

    /**
     * 流程控制
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Actions other than down, move and up fall through and are still consumed by the return
        // below.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Cancels the queued slide-out so the button cannot hide while it is being held.
                handler.removeMessages(1);
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // Resets the previous position so the first move step is measured from the press
                // point.
                lastRawX = downRawX;
                lastRawY = downRawY;
                break;
            case MotionEvent.ACTION_MOVE:
                rawX = event.getRawX();
                rawY = event.getRawY();
                float distanceX = Math.abs(downRawX - rawX);
                float distanceY = Math.abs(downRawY - rawY);
                // Euclidean distance from the press point, for example dx 18 and dy 24 give
                // exactly 30 and the window moves.
                if (Math.sqrt(distanceX * distanceX + distanceY * distanceY) >= 30) {
                    moveWindow();
                }
                // Updated on every move, even below the threshold, so only motion after the finger
                // leaves the 30 px circle moves the window.
                lastRawX = rawX;
                lastRawY = rawY;
                break;
            case MotionEvent.ACTION_UP:
                rawX = event.getRawX();
                rawY = event.getRawY();
                snapToEdge();
                // Rearmed before the click check, so a click also restarts the 3000 ms countdown.
                scheduleHide();
                distanceX = Math.abs(downRawX - rawX);
                distanceY = Math.abs(downRawY - rawY);
                // A small jitter still counts as a click, for example dx 3 and dy 4 give 5.
                if (Math.sqrt(distanceX * distanceX + distanceY * distanceY) <= 30) {
                    FloatManager.getInstance().onNormalViewClicked(this);
                }
                break;
        }
        // super.dispatchTouchEvent is never called, so child views get no touch events and this
        // view handles all of them.
        return true;
    }

    /**
     * 移动窗口
     */
    public final void moveWindow() {
        float distanceX = rawX - lastRawX;
        float distanceY = rawY - lastRawY;
        // The step is rounded per event, for example a step of 2.6 px moves the window 3 px.
        int layoutX = layoutParams.x + Math.round(distanceX);
        int layoutY = layoutParams.y + Math.round(distanceY);
        // Only y is clamped, to 0 through screenHeight - height, for example 1800 becomes 1770
        // with a screen 1920 high and a view 150 high; x is left to snapToEdge on release.
        if (layoutY < 0) {
            layoutY = 0;
        }
        if (layoutY > FloatManager.screenHeight - height) {
            layoutY = FloatManager.screenHeight - height;
        }
        layoutParams.x = layoutX;
        layoutParams.y = layoutY;
        windowManager.updateViewLayout(this, layoutParams);
    }

    // Remember the view size once it is known
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A width of 0 marks "not measured yet"; later size changes are not picked up.
        if (0 == width) {
            width = getWidth();
            height = getHeight();
        }
    }

    /**
     * 初始化吸附动画
     */
    public ValueAnimator animator;

    public final void snapToEdge() {
        int aimX;
        // Compares the window's left x, not its centre, with half the screen width; on a 1080 px
        // screen, x 539 goes left and x 540 goes right to 1080 - width.
        if (layoutParams.x < FloatManager.screenWidth / 2) {
            aimX = 0;
            // Set before the early return, so the side is stored even when no animation is needed;
            // HideView and MenuView read it to choose their layout.
            FloatManager.isOnLeft = true;
            if (layoutParams.x == aimX) {
                return;
            }
            // Each release builds a new animator; the field keeps only the latest so cancelPending
            // can stop it.
            animator = ValueAnimator.ofInt(layoutParams.x, aimX);
        } else {
            aimX = FloatManager.screenWidth - width;
            FloatManager.isOnLeft = false;
            if (layoutParams.x == aimX) {
                return;
            }
            animator = ValueAnimator.ofInt(layoutParams.x, aimX);
        }

        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame over the 200 ms writes the animated x into the shared params and
                // pushes them to the window.
                layoutParams.x = (int) valueAnimator.getAnimatedValue();
                windowManager.updateViewLayout(NormalView.this, layoutParams);
            }
        });
        animator.start();
    }

    /**
     * The stored object is the one moveWindow and snapToEdge later change in place.
     */
    public void setParams(WindowManager.LayoutParams params) {
        this.layoutParams = params;
    }

    /**
     * INVISIBLE leaves the timer and animations as they are; GONE stops all of them.
     */
    public void setVisibilityState(int state) {
        iconView.setVisibility(state);
        if (state == View.VISIBLE) {
            scheduleHide();
        } else if (state == View.GONE) {
            cancelPending();
        }
    }

    /**
     * 初始化定时滑出
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                slideOutAndHide();
            }
        }
    };

    /**
     * Each call queues one more message; a press or cancelPending removes every queued one.
     */
    public void scheduleHide() {
        Message msg = new Message();
        msg.what = 1;
        handler.sendMessageDelayed(msg, 3000);
    }

    /**
     * Animates only iconView inside the window; the window itself stays where it is until it is
     * removed.
     */
    public void slideOutAndHide() {
        Animation slideOutAnim;
        if (FloatManager.isOnLeft) {
            slideOutAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
        } else {
            slideOutAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
        }
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posted so the removal and swap run after the animation callback has returned
                // instead of inside it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        FloatManager.getInstance().removeNormalView(context);
                        FloatManager.getInstance().showHideView();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        iconView.startAnimation(slideOutAnim);
    }

    /**
     * Clears the queued timer, the icon's slide-out animation and the latest snap animator.
     */
    public void cancelPending() {
        if (handler != null) {
            handler.removeMessages(1);
        }
        if (iconView != null) {
            iconView.clearAnimation();
        }
        if (animator != null) {
            animator.cancel();
        }
    }
}
