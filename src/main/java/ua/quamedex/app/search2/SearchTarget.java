package ua.quamedex.app.search2;

import android.widget.LinearLayout;

/** The card list of an AI answer on screen: the merged titles of its request go there. */
public final class SearchTarget {
    public final LinearLayout cards;

    public SearchTarget(LinearLayout cards) {
        this.cards = cards;
    }
}
