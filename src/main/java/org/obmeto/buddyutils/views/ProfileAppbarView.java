/*
 * Shows an app bar that switches between a signed-in profile, with photo and name, and a sign-in
 * button, based on the current Firebase user. The constructor inflates the layout, builds a Google
 * Sign-In client that requests an ID token for the default web client id plus the email, wires the
 * button to launch that client's intent, and calls refresh once. The sign-in result goes to the
 * hosting activity through startActivityForResult with BaseApplication.GOOGLE_SIGN_IN. This view
 * never reads that result, so callers must call refresh after sign-in or sign-out to update the
 * display.
 */
package org.obmeto.buddyutils.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.obmeto.buddyutils.BaseApplication;
import org.obmeto.buddyutils.R;

public class ProfileAppbarView extends AppBarLayout {

    /**
     * Built once in the constructor and reused for every click.
     */
    private final GoogleSignInClient mGoogleSignInClient;

    private final ImageView profileImage;
    private final TextView profileName;
    private final View signInButton;
    private final View profileContainer;

    public ProfileAppbarView(Context context) {
        this(context, null);
    }

    public ProfileAppbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            //noinspection ConstantConditions
            inflater.inflate(R.layout.view_profile_appbar, this, true);
        }

        profileImage = findViewById(R.id.profile_image);
        profileName = findViewById(R.id.profile_name);
        signInButton = findViewById(R.id.sign_in_button);
        profileContainer = findViewById(R.id.profile_container);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(context, gso);

        signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // instead of stacking a new one on repeated taps.
                signInIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The view may sit under a context chain with no Activity; then the click does
                // nothing.
                if (getActivity() != null) {
                    getActivity().startActivityForResult(signInIntent, BaseApplication.GOOGLE_SIGN_IN);
                }
            }
        });
        refresh();
    }

    public void refresh() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A null user means signed out; only the visibility swaps then, and the previous photo and
        // name stay set in the hidden container.
        if (user != null) {
            Glide.with(profileImage.getContext().getApplicationContext())
                    .load(user.getPhotoUrl())
                    .placeholder(R.drawable.loading_animation)
                    .error(R.drawable.ic_person_gray_24dp)
                    .into(profileImage);
            profileName.setText(BaseApplication.cleanString(user.getDisplayName()));
            profileContainer.setVisibility(VISIBLE);
            signInButton.setVisibility(GONE);
        } else {
            profileContainer.setVisibility(GONE);
            signInButton.setVisibility(VISIBLE);
        }
    }
    /**
     * Walks the ContextWrapper chain inward from the view's context until an Activity turns up,
     * since a view inflated under a wrapper does not receive the activity directly; returns null
     * if the chain ends without one.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
}
