/*
 * Hosts the app's two-tab screen, a swipeable list of nearby users and a chats list, and keeps the
 * toolbar's "snaps" counter in step with the signed-in user's balance in the Firebase Realtime
 * Database. The base activity's hooks are overridden here: updateUI, successfulGoogleAuth,
 * handlePurchase and onDeepLink create a missing user record, grant credits and route profile
 * links. Every balance change goes through a transaction in addCreditsToServer on
 * User/<uid>/snaps, and the activity itself listens on that node, so onDataChange redraws the
 * counter. listenForSnaps keeps a single listener attached, and onDestroy removes it.
 */
package org.obmeto.mingle;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.obmeto.buddyutils.BaseApplication;
import org.obmeto.buddyutils.BaseMainActivity;
import org.obmeto.buddyutils.views.CustomViewPager;
import org.obmeto.buddyutils.views.ProfileAppbarView;
import org.obmeto.firechat.ChatsFragment;
import org.obmeto.firechat.models.Chat;
import org.obmeto.mingle.models.User;
import org.obmeto.mingle.repository.DataRepository;

/**
 * The activity itself implements three listener roles, so each is registered by passing this: chat
 * deletions from ChatsFragment, the profile header click and the snaps value listener.
 */
public class MainActivity extends BaseMainActivity implements ChatsFragment.ChatInteractionListener, View.OnClickListener, ValueEventListener {

    /**
     * Page indices shared by the pager adapter, the tab icon setup and the paging toggle; they
     * must match the order in which getItem returns fragments.
     */
    private static final int MAIN_PAGE = 0;
    private static final int MESSAGE_PAGE = 1;

    private CustomViewPager mViewPager;
    private ProfileAppbarView profileAppbarView;
    private TextView snaps;
    /**
     * Built once in onCreate and shown again from onDataChange each time the balance reads below
     * one.
     */
    private Snackbar snackbar;
    /**
     * The snaps node this activity currently observes, kept so that its listener can be removed
     * before it moves to another user and when the screen is destroyed.
     */
    private DatabaseReference snapsReference;
    /**
     * Purchasable product ids. handlePurchase maps each one to the number of snaps it credits, so
     * an id added here also needs a case there, or a consumed purchase of it adds nothing.
     */
    private final static String[] IN_APP_SKUS = {"snaps_1", "snaps_5", "snaps_10", "snaps_50", };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Setup the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        profileAppbarView = findViewById(R.id.appbar);
        // Clicks on the profile header go to this activity's onClick, which opens the user's own
        // profile.
        findViewById(R.id.profile_container).setOnClickListener(this);

        snaps = findViewById(R.id.credits);
        snaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBuyDialog();
            }
        });

        snackbar = Snackbar.make(findViewById(R.id.coordinator_layout), R.string.low_snaps, Snackbar.LENGTH_LONG).setAction(R.string.buddyutils_menu_buy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBuyDialog();
            }
        });

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.view_pager);
        mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        // Paging starts off to match MAIN_PAGE, the pager's first page. The listener below only
        // runs on later page changes.
        mViewPager.setPagingEnabled(false);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int i) {
                switch(i) {
                    case MAIN_PAGE:
                        // Disable swiping on main page
                        mViewPager.setPagingEnabled(false);
                        break;
                    case MESSAGE_PAGE:
                        // Enable swiping on message page
                        mViewPager.setPagingEnabled(true);
                        break;
                }
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        // The tabs are created from the adapter's count, so tabs 0 and 1 exist. requireNonNull
        // would throw if getCount ever returned fewer than two.
        tabLayout.setupWithViewPager(mViewPager);
        Objects.requireNonNull(tabLayout.getTabAt(MAIN_PAGE)).setIcon(R.drawable.ic_main_24dp);
        Objects.requireNonNull(tabLayout.getTabAt(MESSAGE_PAGE)).setIcon(R.drawable.ic_chat_24dp);

        MyApplication.deleteOldLikes();

        // Check for permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 103);
        }

        // When a user is already signed in, the balance appears at once. A later listenForSnaps
        // call from updateUI replaces this listener rather than adding a second one.
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid != null) {
            listenForSnaps(uid);
        }

    }

    /**
     * One snaps listener at a time: it moves to this person's snaps and goes with the screen.
     */
    private void listenForSnaps(String uid) {
        if (snapsReference != null) {
            snapsReference.removeEventListener(this);
        }
        // The same node that addCreditsToServer updates, so a grant or purchase shows in the
        // counter through onDataChange.
        snapsReference = FirebaseDatabase.getInstance().getReference().child("User").child(uid).child("snaps");
        snapsReference.addValueEventListener(this);
    }

    @Override
    protected void onDestroy() {
        // Removes the listener so database callbacks stop touching this activity's views after it
        // is destroyed.
        if (snapsReference != null) {
            snapsReference.removeEventListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onDeepLink(Uri deepLink) {
        super.onDeepLink(deepLink);

        // getBooleanQueryParameter is false when the parameter is missing or equals "false" or
        // "0". For example ?profile=abc passes this check and ?profile=0 does not.
        if (deepLink != null && deepLink.getBooleanQueryParameter("profile", false)) {
            String userId = deepLink.getQueryParameter("profile");
            // After cleaning, an empty id and the literal text "null" are both rejected, so no
            // profile screen opens without a usable id.
            if (MyApplication.cleanString(userId).length() > 0 && !MyApplication.cleanString(userId).equals("null")) {
                // Launch dialog showing the profile
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("intentUserId", MyApplication.cleanString(userId));
                startActivity(intent);
            }
        }
    }

    @Override
    protected List<String> getSkuList() {
        // Arrays.asList returns a fixed-size list backed by IN_APP_SKUS.
        return Arrays.asList(IN_APP_SKUS);
    }

    @Override
    protected void handlePurchase(List<Purchase> purchaseList) {
        String uid = FirebaseAuth.getInstance().getUid();
        // Credits are stored under the user's id, so nothing is processed while signed out or when
        // there are no purchases.
        if (purchaseList == null || purchaseList.size() == 0 || uid == null) {
            return;
        }

        for (final Purchase purchase : purchaseList) {
            // A purchase that fails the signature check is neither consumed nor credited.
            if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                Log.i("myapplication", MyApplication.getTrace() + ": " + "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
                continue;
            }
            // Acknowledge purchase and grant items of purchase
            ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(int responseCode, String outToken) {
                    Log.d("myapplication", MyApplication.getTrace() + ": " + purchase.getSku() + " " + purchase.getOrderId() + " " + responseCode + " " + outToken);
                    // Credit is added only after the consume succeeds, so a failed consume grants
                    // nothing. For example, a snaps_10 purchase that returns OK calls
                    // addCreditsToServer(10).
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        // Handle the success of the consume operation.
                        switch (purchase.getSku()) {
                            case "snaps_1":
                                addCreditsToServer(1);
                                break;
                            case "snaps_5":
                                addCreditsToServer(5);
                                break;
                            case "snaps_10":
                                addCreditsToServer(10);
                                break;
                            case "snaps_50":
                                addCreditsToServer(50);
                                break;
                        }
                    }
                }
            };

            // Consuming the token lets the same product be bought again. The result arrives
            // asynchronously in the listener above.
            mBillingClient.consumeAsync(purchase.getPurchaseToken(), consumeResponseListener);
        }
    }

    @Override
    protected void updateUI(final FirebaseUser myUser) {
        // Setup own profile data
        if (myUser != null) {
            // Does this user exist on server?
            FirebaseDatabase.getInstance().getReference().child("User").child(myUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    Log.v("firebaseListener", MyApplication.getTrace() + ": " + dataSnapshot.getKey());
                    // A missing User node means this account has no record yet. setupFirstUser
                    // writes one and opens the profile editor.
                    User user = dataSnapshot.getValue(User.class);
                    if (user == null) {
                        user = setupFirstUser(myUser);
                        Log.d("myapplication", "Name: " + user.getName());
                    }
                    addCreditsToServer(0); // Add zero credits to trigger a snaps update

                    // The header and the nearby list refresh only after the user's record is known
                    // to exist.
                    profileAppbarView.refresh();
                    DataRepository.getInstance().refreshNearbyUsers();

                    // Listen for credit updates
                    listenForSnaps(myUser.getUid());

                    // Check if this person has been reported lots recently
                    checkReported();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    databaseError.toException().printStackTrace();
                }
            });

        }else{
            // Signed-out path: the header and the nearby list are refreshed, but no snaps listener
            // or report check starts.
            profileAppbarView.refresh();
            DataRepository.getInstance().refreshNearbyUsers();
        }

        // Asks for the options menu to be rebuilt so that it matches the new sign-in state.
        invalidateOptionsMenu();
    }


    @Override
    protected void successfulGoogleAuth(Task<AuthResult> task) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Only a brand-new account gets a record, 2 starting snaps and its referrer id written
        // under Referral/<uid>.
        if (user != null && task.getResult() != null && task.getResult().getAdditionalUserInfo().isNewUser()) {
            setupFirstUser(user);
            addCreditsToServer(2L);
            FirebaseDatabase.getInstance().getReference().child("Referral").child(user.getUid()).setValue(getReferrerId());
        }
    }

    @Override
    protected void addCreditsToServer(final long credits) {
        final String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            return;
        }
        // The transaction re-runs doTransaction if the node changes on the server, so grants that
        // arrive at the same time add up instead of overwriting each other. For example, a balance
        // of 3 plus 5 credits commits 8.
        FirebaseDatabase.getInstance().getReference().child("User").child(uid).child("snaps").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Long snaps = mutableData.getValue(Long.class);
                // A missing balance counts as 0, so the first grant, or a zero grant, creates the
                // node.
                if (snaps == null) {
                    snaps = 0L;
                }
                mutableData.setValue(snaps + credits);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // Failures are only logged, and the error is null on success. Nothing here retries
                // a grant that did not commit.
                Log.v("firebaseListener", MyApplication.getTrace() + ": " + databaseError);
            }
        });
    }

    private void checkReported() {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            return;
        }
        // Only count reports from the last 30 days
        FirebaseDatabase.getInstance().getReference("Report").child(uid).orderByValue().startAt((new Date().getTime()) - MyApplication.MSEC_MONTH).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.v("firebaseListener", MyApplication.getTrace() + ": " + dataSnapshot.getKey());
                // Five or more reports in that window block the account. For example, 4 recent
                // reports show nothing and 5 show the dialog.
                if (dataSnapshot.exists() && dataSnapshot.hasChildren() && dataSnapshot.getChildrenCount() >= 5) {
                    AlertDialog alertDialog = MyApplication.getAlertDialog(MainActivity.this, getString(R.string.account_blocked_title), 0, null, null, getString(R.string.menu_delete_account), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MyApplication.deleteAccount();
                        }
                    }, null);
                    alertDialog.setMessage(getString(R.string.account_blocked_body));
                    // The dialog cannot be dismissed with back or an outside tap.
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
            }
        });
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        Log.v("firebaseListener", MyApplication.getTrace() + ": " + dataSnapshot.getKey());
        // getValue gives null when the node is missing, and in that case the counter is left
        // unchanged.
        Long data = dataSnapshot.getValue(Long.class);
        if (data != null) {
            snaps.setText(String.valueOf(data));
            // This runs on every update that leaves the balance under one. For example, a balance
            // of 0 shows the snackbar again after the zero-credit transaction from updateUI.
            if (data < 1) {
                // Run a snackbar to direct users to buy snaps
                snackbar.show();
            }
        }
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {
        databaseError.toException().printStackTrace();
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            // With this behaviour only the visible page is resumed, and the other page stays at
            // most STARTED.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case MAIN_PAGE:
                    return MainFragment.newInstance();

                case MESSAGE_PAGE:
                    return ChatsFragment.newInstance();

                // Any unexpected position falls back to the main list.
                default:
                    return MainFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Must stay in step with MAIN_PAGE, MESSAGE_PAGE and the two tab icon calls in
            // onCreate.
            return 2;
        }
    }

    /**
     * Overwrites User/<uid> with a record built from the account's display name, then opens the
     * profile editor with request code 102, the same code the header click uses.
     */
    private User setupFirstUser(FirebaseUser firebaseUser) {
        User newUser = new User(firebaseUser.getDisplayName());
        FirebaseDatabase.getInstance().getReference().child("User").child(firebaseUser.getUid()).setValue(newUser);
        // Launch user into their own profile
        startActivityForResult(new Intent(this, MyProfileActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 102);
        return newUser;
    }

    @Override
    public void onChatDeleted(Chat chat) {
        final String userId = chat.findOtherUser(FirebaseAuth.getInstance().getUid());
        // If we can't identify who this last chat was with, ignore this request
        if (MyApplication.cleanString(userId).length() == 0) {
            return;
        }

        // Deleting a chat records a dislike for the other user and then removes them from the
        // nearby list, which matches a left swipe.
        MyApplication.likeDislike(userId, false, new BaseApplication.Callback<Boolean>() {
            @Override
            public void result(Boolean result) {
                // Remove user from the list so we don't show them again
                DataRepository.getInstance().removeUserFromList(userId);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Deletion is handled here; any other menu item goes to the base activity.
        if (item.getItemId() == R.id.menu_delete_account) {
            MyApplication.deleteAccount();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The profile container is the only view registered with this click listener.
        if (v.getId() == R.id.profile_container) {
            Intent intent = new Intent(this, MyProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 102);
        }
    }
}
