// Stand-in for a Firebase Auth credential: the (local) Google id token it carries.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
