// Stand-in for a shortened dynamic link.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class ShortDynamicLink {
    public @interface Suffix {
        int UNGUESSABLE = 1;
        int SHORT = 2;
    }

    /**
     * Holds only the short link, with no preview link or warnings.
     */
    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }
}
