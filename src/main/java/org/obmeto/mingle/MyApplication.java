package org.obmeto.mingle;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.obmeto.buddyutils.BaseApplication;
import org.obmeto.firechat.FirechatInit;
import org.obmeto.firechat.MessagesActivity;
import org.obmeto.mingle.models.Like;

/**
 * The app: likes, dislikes and snaps between people, and deleting one's account.
 */
public class MyApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // The chat header opens the other person's profile
        MessagesActivity.openOnProfileClickIntent = new Intent(this, ProfileActivity.class);
    }

    private static DatabaseReference myLikes(String myUserId) {
        return FirebaseDatabase.getInstance().getReference(LIKE).child(myUserId);
    }

    /**
     * Writes my like or dislike of a person; a like of someone who likes me back makes a chat.
     */
    public static void likeDislike(final String userId, final boolean like, final Callback<Boolean> callback) {
        final String myUserId = FirebaseAuth.getInstance().getUid();
        if (myUserId == null || cleanString(userId).length() == 0) {
            callback.result(false);
            return;
        }
        myLikes(myUserId).child(userId).setValue(new Like(like, new Date().getTime()));
        if (!like) {
            callback.result(true);
            return;
        }
        myLikes(userId).child(myUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Like theirLike = dataSnapshot.getValue(Like.class);
                if (theirLike != null && theirLike.isLike()) {
                    FirechatInit.createChat(userId);
                }
                callback.result(true);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
                callback.result(true);
            }
        });
    }

    /**
     * Spends one snap on a person: they are liked and the chat is made at once. With no snaps
     * left nothing changes and the answer is false.
     */
    public static void snapMatch(final String userId, final Callback<Boolean> callback) {
        final String myUserId = FirebaseAuth.getInstance().getUid();
        if (myUserId == null || cleanString(userId).length() == 0) {
            callback.result(false);
            return;
        }
        FirebaseDatabase.getInstance().getReference(USER).child(myUserId).child("snaps").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Long snaps = mutableData.getValue(Long.class);
                if (snaps == null || snaps < 1) {
                    return Transaction.abort();
                }
                mutableData.setValue(snaps - 1);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (committed) {
                    myLikes(myUserId).child(userId).setValue(new Like(true, new Date().getTime()));
                    FirechatInit.createChat(userId);
                }
                callback.result(committed);
            }
        });
    }

    /**
     * Forgets likes and dislikes older than a month, so those people can show again.
     */
    public static void deleteOldLikes() {
        final String myUserId = FirebaseAuth.getInstance().getUid();
        if (myUserId == null) {
            return;
        }
        myLikes(myUserId).orderByChild("time").endAt(new Date().getTime() - MSEC_MONTH)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Map<String, Object> oldLikes = new HashMap<>();
                        for (DataSnapshot like : dataSnapshot.getChildren()) {
                            oldLikes.put(like.getKey(), null);
                        }
                        myLikes(myUserId).updateChildren(oldLikes);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        databaseError.toException().printStackTrace();
                    }
                });
    }

    /**
     * Removes the signed-in person's profile, likes and place in the nearby index, then their
     * chats, which also signs them out.
     */
    public static void deleteAccount() {
        String myUserId = FirebaseAuth.getInstance().getUid();
        if (myUserId == null) {
            return;
        }
        Map<String, Object> records = new HashMap<>();
        records.put("/" + USER + "/" + myUserId, null);
        records.put("/" + LIKE + "/" + myUserId, null);
        records.put("/" + GEOFIRE + "Male/" + myUserId, null);
        records.put("/" + GEOFIRE + "Female/" + myUserId, null);
        FirebaseDatabase.getInstance().getReference().updateChildren(records)
                .addOnSuccessListener(aVoid -> FirechatInit.deleteAccount());
    }
}
