package com.torrora.android.sdk.base;

import androidx.fragment.app.Fragment;

/**
 * A screen of the SDK's activities: onBackPressed answers whether it took the back key itself,
 * isCloseable whether the back key may close it.
 */
public class BaseFragment extends Fragment {
    public boolean onBackPressed() {
        return false;
    }

    public boolean isCloseable() {
        return true;
    }
}
