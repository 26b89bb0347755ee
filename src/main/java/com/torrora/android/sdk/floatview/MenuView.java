/*
 * Shows the expanded float menu for the left or right edge, chosen from FloatManager.isOnLeft. The
 * four item rows and the icon share one click handler. A delayed main-thread message with what 1
 * switches back to the normal view after 3000 ms. setVisibilityState arms that timer on VISIBLE
 * and cancels it on GONE. Any click cancels the timer, posts the same switch, and reports a menu
 * row as item 1 to 4.
 */
package com.torrora.android.sdk.floatview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrora.android.sdk.R;
import com.torrora.android.sdk.manager.FloatManager;

/**
 * Float menu with four items. Clicks on the items are forwarded to {@link FloatManager}.
 * <p>
 * A click on an item or the icon, or 3 seconds after being shown
 * (see {@link MenuView#setVisibilityState(int)}), switches back to the normal float view.
 */
public class MenuView extends RelativeLayout implements View.OnClickListener {

    public Context context;
    public ImageView icon;

    public MenuView(Context context) {
        super(context);
        this.context = context;
        if (FloatManager.isOnLeft) {
            LayoutInflater.from(context).inflate(R.layout.qg_layout_menu_float_left, this);
        } else {
            LayoutInflater.from(context).inflate(R.layout.qg_layout_menu_float_right, this);
        }
        icon = findViewById(R.id.icon);
        findViewById(R.id.ll_menu1).setOnClickListener(this);
        findViewById(R.id.ll_menu2).setOnClickListener(this);
        findViewById(R.id.ll_menu3).setOnClickListener(this);
        findViewById(R.id.ll_menu4).setOnClickListener(this);
        bindIconClick();
    }

    /**
     * Close this view when clicked.
     */
    public final void bindIconClick() {
        icon.setOnClickListener(this);
    }

    /**
     * Bound to the main looper, so the switch runs on the UI thread whoever sent the message;
     * messages other than what 1 are ignored.
     */
    public Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                FloatManager.getInstance().removeFloatViews(context);
                FloatManager.getInstance().showNormalView();
            }
        }
    };

    /**
     * Each call queues one more message, so two calls without a cancel in between would run the
     * switch twice.
     */
    public void scheduleHide() {
        Message msg = new Message();
        msg.what = 1;
        handler.sendMessageDelayed(msg, 3000);
    }

    public void cancelHide() {
        handler.removeMessages(1);
    }

    @Override
    public void onClick(View v) {
        // Drops the pending timeout so it cannot fire again after this click has already switched
        // views.
        handler.removeMessages(1);
        // Posted to the view's queue, so the switch runs after this method returns, after
        // onMenuItemClicked below has received v.
        v.post(new Runnable() {
            @Override
            public void run() {
                FloatManager.getInstance().removeFloatViews(context);
                FloatManager.getInstance().showNormalView();
            }
        });
        // The icon's id matches none of these, so an icon click only switches back and reports no
        // item.
        if (v.getId() == R.id.ll_menu1) {
            FloatManager.getInstance().onMenuItemClicked(v, 1);
        } else if (v.getId() ==R.id.ll_menu2) {
            FloatManager.getInstance().onMenuItemClicked(v, 2);
        } else if (v.getId() == R.id.ll_menu3) {
            FloatManager.getInstance().onMenuItemClicked(v, 3);
        } else if (v.getId() == R.id.ll_menu4) {
            FloatManager.getInstance().onMenuItemClicked(v, 4);
        }
    }

    /**
     * INVISIBLE neither schedules nor cancels the timer; only VISIBLE and GONE touch it.
     */
    public void setVisibilityState(int state) {
        icon.setVisibility(state);
        this.setVisibility(state);
        if (state == View.VISIBLE) {
            scheduleHide();
        } else if (state == View.GONE) {
            cancelHide();
        }
    }
}
