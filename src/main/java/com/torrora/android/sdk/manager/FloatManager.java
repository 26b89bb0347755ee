/*
 * Keeps one floating control over the game's activity window, added through that activity's
 * WindowManager as a normal view, a hide view or a menu view. show records the activity and screen
 * size and adds the normal view; clicking it removes every form and adds the menu, and hide takes
 * all forms down and forgets the activity. Each form is placed by add from the static isOnLeft,
 * the screen size and the saved height y, so a replacing form appears at the same spot. The show
 * methods do nothing while no activity is set.
 */
package com.torrora.android.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.floatview.HideView;
import com.torrora.android.sdk.floatview.MenuView;
import com.torrora.android.sdk.floatview.NormalView;
import com.torrora.android.sdk.gift.center.GiftCenterActivity;

/**
 * The float button on the game's window while a user is logged in: the normal button, its
 * slid-out hidden form and the menu, one at a time.
 */
public class FloatManager {
    /**
     * Read by add at each placement: true puts a form flush with the left edge, false flush with
     * the right.
     */
    public static boolean isOnLeft = true;
    public static int screenWidth;
    public static int screenHeight;
    public static final FloatManager instance = new FloatManager();

    public Activity activity;
    public NormalView normalView;
    public HideView hideView;
    public MenuView menuView;
    /** The button's height on the screen, kept while it changes form. */
    public int y = -1;

    public static FloatManager getInstance() {
        return instance;
    }

    public void show(Activity activity) {
        // Runs before the field is replaced, so views added through the previous activity's window
        // manager are removed through that same manager.
        removeFloatViews(activity);
        this.activity = activity;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Only a show made while y still holds -1 picks a height: a 1920-pixel-high screen gives
        // 640, and later shows keep the height saved from the last normal view.
        if (y < 0) {
            y = screenHeight / 3;
        }
        showNormalView();
    }

    public void hide() {
        removeFloatViews(activity);
        activity = null;
    }

    public final WindowManager.LayoutParams add(View view) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y plain offsets from the window's top-left corner.
        params.gravity = Gravity.START | Gravity.TOP;
        // Measuring before attaching gives the width that right-side placement needs.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Example: a 1080-pixel-wide screen and a 120-pixel-wide view give x 960 on the right
        // side, 0 on the left.
        params.x = isOnLeft ? 0 : screenWidth - view.getMeasuredWidth();
        params.y = y;
        activity.getWindowManager().addView(view, params);
        return params;
    }

    public void showNormalView() {
        if (activity == null) {
            return;
        }
        normalView = new NormalView(activity);
        normalView.setParams(add(normalView));
        normalView.setVisibilityState(View.VISIBLE);
    }

    public void showHideView() {
        if (activity == null) {
            return;
        }
        hideView = new HideView(activity);
        add(hideView);
    }

    public void showMenuView() {
        if (activity == null) {
            return;
        }
        menuView = new MenuView(activity);
        add(menuView);
        menuView.setVisibilityState(View.VISIBLE);
    }

    public void removeNormalView(Context context) {
        if (normalView != null) {
            // Saves the normal view's current height so the menu or the next normal view opens at
            // the same place.
            y = normalView.layoutParams.y;
            normalView.cancelPending();
            activity.getWindowManager().removeViewImmediate(normalView);
            normalView = null;
        }
    }

    public void removeFloatViews(Context context) {
        removeNormalView(context);
        if (hideView != null) {
            activity.getWindowManager().removeViewImmediate(hideView);
            hideView = null;
        }
        if (menuView != null) {
            menuView.cancelHide();
            activity.getWindowManager().removeViewImmediate(menuView);
            menuView = null;
        }
    }

    public void onNormalViewClicked(View view) {
        removeFloatViews(activity);
        showMenuView();
    }

    /**
     * 1 the user center, 2 the like gifts, 3 the share gift, 4 switch account.
     */
    public void onMenuItemClicked(View view, int item) {
        Activity game = activity;
        if (item == 1) {
            QuickGameManager.getInstance().enterUserCenter(game);
        } else if (item == 2 || item == 3) {
            game.startActivity(new Intent(game, GiftCenterActivity.class)
                    .putExtra(GiftCenterActivity.EXTRA_TAB, item == 2 ? GiftCenterActivity.TAB_LIKE : GiftCenterActivity.TAB_SHARE));
        } else if (item == 4) {
            QuickGameManager.getInstance().logout(game);
        }
    }
}
