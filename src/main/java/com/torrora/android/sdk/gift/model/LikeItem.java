package com.torrora.android.sdk.gift.model;

import androidx.annotation.NonNull;

/**
 * A value class model of a Like Item
 **/
public class LikeItem {

    /**
     * Gift info
     **/
    public String title;
    public String subtitle;
    /**
     * Gift icon resource
     **/
    public int praise;
    /**
     * Icon resource for the state of the gift
     **/
    public int unfini;

    /**
     * Argument order follows the fields: the fixed gift icon comes before the state icon, as
     * LikeGiftFragment.toLikeItem passes them.
     */
    public LikeItem(String title, String subtitle, int praise, int unfini) {
        this.title = title;
        this.subtitle = subtitle;
        this.praise = praise;
        this.unfini = unfini;
    }

    public String getTitle() {
        return title;
    }

    public int getPraise() {
        return praise;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getUnfini() {
        return unfini;
    }

    @NonNull
    @Override
    public String toString() {
        // The labels differ from the field names: title prints as main and subtitle as sub.
        return "LikeItem{" +
                "main='" + title + '\'' +
                ", sub='" + subtitle + '\'' +
                ", praise=" + praise +
                ", unfini=" + unfini +
                '}';
    }


}
