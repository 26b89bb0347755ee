/*
 * Fragment that lists like-gift entries in a ListView backed by LikeGiftAdapter. The hosting
 * context must implement OnLikeItemClickListener, because onAttach casts it. Row clicks go to that
 * listener with the row position until onDetach clears it. addItem turns each LikeGiftInfo into a
 * LikeItem with a fixed gift icon and a state icon. Both addItem and refresh need initList to have
 * built the adapter in onActivityCreated.
 */
package com.torrora.android.sdk.gift.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrora.android.sdk.R;
import com.torrora.android.sdk.base.BaseFragment;
import com.torrora.android.sdk.gift.adapter.LikeGiftAdapter;
import com.torrora.android.sdk.gift.center.data.LikeGiftInfo;
import com.torrora.android.sdk.gift.model.LikeItem;

public class LikeGiftFragment extends BaseFragment {

    public OnLikeItemClickListener listener;

    public ListView listView;
    public LikeGiftAdapter adapter;
    public View view;

    public static LikeGiftFragment newInstance() {
        Bundle args = new Bundle();
        LikeGiftFragment fragment = new LikeGiftFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Logs every converted entry. The gift icon is the same for all rows; only the state icon
     * comes from getIconRes.
     */
    public final LikeItem toLikeItem(LikeGiftInfo likeGiftInfo) {
        Log.d("LikeGiftFragment", likeGiftInfo.toLogString());
        String title = likeGiftInfo.getTitle();
        String subTitle = likeGiftInfo.getSubtitle();
        int icon = R.drawable.hw_like_gift;
        int sign = getIconRes(likeGiftInfo);
        return new LikeItem(title, subTitle, icon, sign);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initList(view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes this cast throw ClassCastException.
        this.listener = (OnLikeItemClickListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached here, because the fragment manager attaches the returned view.
        this.view = inflater.inflate(R.layout.hw_fragment_like_gift, container, false);
        return this.view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    public final void initList(View view) {
        listView = view.findViewById(R.id.hw_list_view_like_gift);
        listView.setVisibility(View.VISIBLE);
        adapter = new LikeGiftAdapter(getContext());
        adapter.setOnItemClickListener(new LikeGiftAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, View v, LikeGiftAdapter.ViewHolder holder) {
                // The listener is null after onDetach, so clicks arriving then are dropped.
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * Order decides the icon: an entry that is both claimed and finished gets the claimed icon,
     * because isClaimed is checked first.
     */
    public final Integer getIconRes(LikeGiftInfo likeGiftInfo) {
        if (likeGiftInfo.isClaimed()) {
            return R.drawable.hw_gift_claimed;

        } else if (likeGiftInfo.isFinished()) {
            return R.drawable.hw_btn_claim_selector;

        } else {
            return R.drawable.hw_unfini;
        }
    }

    /**
     * Requires initList to have run, since adapter is created there.
     */
    public void refresh() {
        adapter.refresh();
    }

    public void addItem(LikeGiftInfo info) {
        adapter.addItem(toLikeItem(info));
    }

    @Override
    public boolean isCloseable() {
        return false;
    }

    public interface OnLikeItemClickListener {
        void onItemClick(View v, int position);
    }
}
