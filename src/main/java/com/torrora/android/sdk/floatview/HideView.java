/*
 * Shows the collapsed float icon. The left or right layout is picked from FloatManager.isOnLeft
 * once, when the view is built. A click on the icon removes the current float views and then asks
 * FloatManager to show the menu view.
 */
package com.torrora.android.sdk.floatview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrora.android.sdk.R;
import com.torrora.android.sdk.manager.FloatManager;

/**
 * Float view of the hidden state; a click on its icon is forwarded to {@link FloatManager}.
 */
public class HideView extends RelativeLayout {
    public Context context;
    public ImageView icon;

    public HideView(Context context) {
        super(context);
        this.context = context;
        // The side is read only here, so a later change of isOnLeft has no effect until a new
        // HideView is built.
        if (FloatManager.isOnLeft) {
            LayoutInflater.from(context).inflate(R.layout.qg_layout_hide_float_left, this);
        } else {
            LayoutInflater.from(context).inflate(R.layout.qg_layout_hide_float_right, this);
        }
        this.icon = findViewById(R.id.hide_float_iv);
        bindClickListener();
    }

    /**
     * Takes a View visibility constant and applies it to the icon only, not to this layout.
     */
    public void setVisibilityState(int state) {
        icon.setVisibility(state);
    }

    public final void bindClickListener() {
        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatManager.getInstance().removeFloatViews(context);
                FloatManager.getInstance().showMenuView();
            }
        });
    }
}
