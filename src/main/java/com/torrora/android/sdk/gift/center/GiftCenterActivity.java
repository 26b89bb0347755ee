/*
 * Runs the role's gift center. onCreate builds a tab bar and a fragment container, subscribes to
 * four broadcast results and asks for the gift list with sendFbActInit. Each successful result
 * replaces gifts with the JSON array it carries and redraws the current tab through showTab.
 * showTab swaps in either a like-list fragment or a share-page fragment. Row taps return through
 * onItemClick and lead to a like, a claim or the share tab. claiming links a claim request to its
 * result.
 */
package com.torrora.android.sdk.gift.center;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.R;
import com.torrora.android.sdk.base.BaseFragment;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.gift.center.data.LikeGiftInfo;
import com.torrora.android.sdk.gift.fragment.InfoDialogFragment;
import com.torrora.android.sdk.gift.fragment.LikeGiftFragment;
import com.torrora.android.sdk.gift.fragment.ShareGiftFragment;
import com.torrora.android.sdk.resetpassword.view.ToastUtils;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.account.FacebookBinder;
import com.torrora.android.sdk.session.UserSession;
import com.torrora.android.sdk.usercenter.UserCenterActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The gift center of the logged-in role: the like gifts, which a like finishes and a tap then
 * claims, and the share gift's page, which a share finishes.
 */
public class GiftCenterActivity extends FragmentActivity implements LikeGiftFragment.OnLikeItemClickListener {
    public static final String EXTRA_TAB = "tab";
    public static final String TAB_LIKE = "like";
    public static final String TAB_SHARE = "share";
    public static final String FB_ACT_INIT = "com.torrora.android.sdk.FB_ACT_INIT";
    public static final String FB_LIKE_EVENT = "com.torrora.android.sdk.FB_LIKE_EVENT";
    public static final String FB_SHARE_EVENT = "com.torrora.android.sdk.FB_SHARE_EVENT";
    public static final String FB_USER_CLAIM_EVENT = "com.torrora.android.sdk.FB_USER_CLAIM_EVENT";

    /**
     * Holds the gift activities in the order the backend last sent them; like-list row positions
     * index into this list.
     */
    public final List<LikeGiftInfo> gifts = new ArrayList<>();
    public int containerId;
    /**
     * Starts as the intent's tab extra, which may be null. showTab treats anything other than
     * TAB_SHARE as the like tab.
     */
    public String tab;
    public BaseFragment current;
    public Button shareButton;
    /** The gift whose claim is on its way, to show what it grants. */
    public LikeGiftInfo claiming;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(this);
        tabs.addView(UserCenterActivity.button(this, "按讚禮包", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TAB_LIKE);
            }
        }));
        tabs.addView(UserCenterActivity.button(this, "分享禮包", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TAB_SHARE);
            }
        }));
        shareButton = UserCenterActivity.button(this, "分享", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share uses the first gift of type share; with no such gift the button does
                // nothing.
                LikeGiftInfo share = shareGift();
                if (share != null) {
                    facebookBinder().sendFbShareEvent(serverInfo(), roleInfo(), share.fbUrl, "1");
                }
            }
        });
        tabs.addView(shareButton);
        tabs.addView(UserCenterActivity.button(this, "關閉", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }));
        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        root.addView(tabs);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Nothing is shown until the first broadcast arrives, because showTab is only called from
        // the tab buttons and the receiver.
        tab = getIntent().getStringExtra(EXTRA_TAB);
        // The receiver is registered before sendFbActInit, so it is in place for that request's
        // result; onDestroy unregisters it.
        QuickGameManager.register(this, receiver, FB_ACT_INIT, FB_LIKE_EVENT, FB_SHARE_EVENT, FB_USER_CLAIM_EVENT);
        facebookBinder().sendFbActInit(serverInfo(), roleInfo());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    public final FacebookBinder facebookBinder() {
        return QuickGameManager.getInstance().facebookBinder;
    }

    public final String serverInfo() {
        QGRoleInfo role = UserSession.getInstance().getRoleInfo();
        // Without a role in the session, both this method and roleInfo send an empty string.
        return role == null ? "" : role.getServerId();
    }

    public final String roleInfo() {
        QGRoleInfo role = UserSession.getInstance().getRoleInfo();
        return role == null ? "" : role.getRoleId();
    }

    public final LikeGiftInfo shareGift() {
        for (LikeGiftInfo info : gifts) {
            // Returns the first gift whose type equals TYPE_SHARE, or null if there is none, as
            // before the first result arrives.
            if (LikeGiftInfo.TYPE_SHARE.equals(info.type)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Shows the tab anew from the gifts as they stand.
     */
    public void showTab(String tab) {
        this.tab = tab;
        shareButton.setVisibility(TAB_SHARE.equals(tab) ? View.VISIBLE : View.GONE);
        // Every call builds a new fragment and fills it from gifts, so redrawing after each result
        // shows the list as it now stands.
        if (TAB_SHARE.equals(tab)) {
            ShareGiftFragment fragment = ShareGiftFragment.newInstance();
            replace(fragment);
            LikeGiftInfo share = shareGift();
            if (share != null) {
                fragment.loadUrl(share.fbUrl);
            }
        } else {
            LikeGiftFragment fragment = LikeGiftFragment.newInstance();
            replace(fragment);
            // Rows are added in the order of gifts, which keeps row positions equal to indexes
            // into gifts for onItemClick.
            for (LikeGiftInfo info : gifts) {
                fragment.addItem(info);
            }
            fragment.refresh();
        }
    }

    public final void replace(BaseFragment fragment) {
        current = fragment;
        // commitNow performs the replacement before returning, so the fragment is already added
        // when showTab calls loadUrl, addItem or refresh on it.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitNow();
    }

    @Override
    public void onItemClick(View v, int position) {
        LikeGiftInfo info = gifts.get(position);
        // A tap on a claimed gift is ignored. A finished gift is claimed, an unfinished share gift
        // opens the share tab, and any other unfinished gift sends a like for its page.
        if (info.isClaimed()) {
            return;
        }
        if (info.isFinished()) {
            // Remembered so the claim result can name the reward. It is cleared when that result
            // is shown or when any failure arrives.
            claiming = info;
            facebookBinder().sendFbClaimEvent(serverInfo(), roleInfo(), info.actId, "1");
        } else if (LikeGiftInfo.TYPE_SHARE.equals(info.type)) {
            showTab(TAB_SHARE);
        } else {
            facebookBinder().sendFbLikeEvent(serverInfo(), roleInfo(), info.edgeType, info.fbUrl);
        }
    }

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra(QuickGameSdkService.EXTRA_DATA);
            try {
                // A failed result of any of the four actions shows the error text and drops a
                // pending claim, so a later success shows no stale reward.
                if (!intent.getBooleanExtra(QuickGameSdkService.EXTRA_SUCCESS, false)) {
                    ToastUtils.showError(GiftCenterActivity.this, data);
                    claiming = null;
                    return;
                }
                JSONArray array = new JSONArray(data);
                // The list is replaced, not merged. If an entry fails to parse, gifts holds only
                // the entries read before it and the tab is not redrawn.
                gifts.clear();
                for (int i = 0; i < array.length(); i++) {
                    gifts.add(LikeGiftInfo.fromJson(array.getJSONObject(i)));
                }
                if (FB_USER_CLAIM_EVENT.equals(intent.getAction()) && claiming != null) {
                    InfoDialogFragment.newInstance("已領取：" + claiming.reward).show(getSupportFragmentManager(), "info");
                    claiming = null;
                }
                // After a share, the like tab is shown so the share gift's new state appears in
                // the list. Any other result keeps the current tab; for example, a claim while tab
                // is still null redraws the like tab.
                showTab(FB_SHARE_EVENT.equals(intent.getAction()) ? TAB_LIKE : tab);
            } catch (JSONException e) {
                ToastUtils.show(GiftCenterActivity.this, getString(R.string.qg_err_connect_service));
            }
        }
    };
}
