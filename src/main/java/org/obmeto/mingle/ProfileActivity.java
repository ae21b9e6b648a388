package org.obmeto.mingle;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;

import org.obmeto.buddyutils.views.PersonAppbarView;
import org.obmeto.firechat.FirechatInit;
import org.obmeto.mingle.models.User;

/**
 * Shows another person's profile, to like, dislike, snap, report or share them.
 */
public class ProfileActivity extends AppCompatActivity {

    private String userId;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setSupportActionBar(findViewById(R.id.person_toolbar));

        userId = MyApplication.cleanString(getIntent().getStringExtra(FirechatInit.INTENT_USERID));
        if (userId.length() == 0) {
            finish();
            return;
        }

        findViewById(R.id.btn_like).setOnClickListener(v -> {
            MainFragmentAdapter.swipeRight(userId);
            finish();
        });
        findViewById(R.id.btn_dislike).setOnClickListener(v -> {
            MainFragmentAdapter.swipeLeft(userId);
            finish();
        });
        findViewById(R.id.btn_snap).setOnClickListener(v -> {
            MainFragmentAdapter.swipeSnap(userId);
            finish();
        });

        final PersonAppbarView personAppbar = findViewById(R.id.person_appbar);
        final TextView age = findViewById(R.id.profile_age);
        final TextView distance = findViewById(R.id.profile_distance);
        final TextView address = findViewById(R.id.profile_address);
        final TextView description = findViewById(R.id.profile_description);
        FirebaseDatabase.getInstance().getReference(MyApplication.USER).child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                user = dataSnapshot.getValue(User.class);
                if (user == null) {
                    finish();
                    return;
                }
                personAppbar.setStringData(user.getName(), user.fetchSortedPhotos());
                age.setText(user.hasDOB() ? MyApplication.getAge(user.getDob()) : "");
                MyApplication.setDistance(MyApplication.getLastKnownLocation(0, 0), user.toLocation(), distance);
                address.setText(MyApplication.cleanString(user.getAddress()));
                description.setText(MyApplication.cleanString(user.getDescription()));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_report) {
            String myUserId = FirebaseAuth.getInstance().getUid();
            if (myUserId == null) {
                MyApplication.showToast(getString(R.string.buddyutils_signin_to_continue));
            } else {
                FirebaseDatabase.getInstance().getReference(MyApplication.REPORT).child(userId).child(myUserId).setValue(new Date().getTime());
                MyApplication.showToast(getString(R.string.report_sent));
            }
            return true;
        } else if (item.getItemId() == R.id.menu_share_profile) {
            MyApplication.shareProfile(userId, user == null ? "" : user.getName(), user == null ? null : user.fetchPhotoUrl());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
