// Stand-in for a Google account: the id token is a local, unsigned query string carrying
// email, name and photo, read back by FirebaseAuth. It is no secret.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;
    private final String photoUrl;

    GoogleSignInAccount(String email, String displayName, String photoUrl) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null || photoUrl.isEmpty() ? null : Uri.parse(photoUrl);
    }

    /**
     * Always a value here; the library's is null unless requested.
     */
    public String getIdToken() {
        Uri.Builder b = new Uri.Builder().appendQueryParameter("email", email);
        if (displayName != null) {
            b.appendQueryParameter("name", displayName);
        }
        if (photoUrl != null) {
            b.appendQueryParameter("photo", photoUrl);
        }
        return b.build().getEncodedQuery();
    }
}
