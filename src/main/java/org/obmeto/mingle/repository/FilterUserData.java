package org.obmeto.mingle.repository;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.obmeto.buddyutils.BaseApplication;
import org.obmeto.mingle.models.User;

/**
 * Fetches each candidate's profile in batches on a background thread, keeps only those passing
 * photo, gender and age checks, and returns the result on the main thread.
 */
class FilterUserData extends AsyncTask<String, Void, Map<String, UserPair>> {

    private static final int MAX_LIST_SIZE = 50;
    //Number of users requested per batch
    private static final int BATCH_SIZE = 10;

    private BaseApplication.Callback<Map<String, UserPair>> callback;
    private final User myUserData;

    FilterUserData(User myUserData, BaseApplication.Callback<Map<String, UserPair>> callback) {
        this.myUserData = myUserData;
        this.callback = callback;
    }

    @Override
    protected final Map<String, UserPair> doInBackground(String... strings) {
        //Create a copy of the ids so we can always pull values from the front of the queue
        Queue<String> ids = new LinkedList<>(Arrays.asList(strings));
        final Map<String, UserPair> filteredList = new ConcurrentHashMap<>();

        String myUserId = FirebaseAuth.getInstance().getUid() == null ? "user" : FirebaseAuth.getInstance().getUid();
        Log.i("myapplication", "Query data: " + ids.size());
        //While we have data and we are below the max list size
        //This will prevent us from reading a lot of users we will not show the user a reasonable amount
        while (!ids.isEmpty() && filteredList.size() < MAX_LIST_SIZE) {
            //Create a batch query for the new batch of ids by grabbing BATCH_SIZE ids from the front of the queue
            final List<String> batchQuery = new ArrayList<>();
            for (int i = 0; i < BATCH_SIZE && !ids.isEmpty(); i++) {
                batchQuery.add(ids.poll());
            }

            //Create a barrier so we can wait for the batch to end
            final CountDownLatch latch = new CountDownLatch(batchQuery.size());

            //Query each user in the batch, skipping empty ids and the current user
            for (final String queryUserId : batchQuery) {
                // If no one is signed in, myUserId is the literal string "user" so the equals
                // check still has a non-null receiver.
                if (BaseApplication.cleanString(queryUserId).length() != 0 && !myUserId.equals(queryUserId)) {
                    FirebaseDatabase.getInstance().getReference("User")
                            .child(queryUserId)
                            .addListenerForSingleValueEvent(new ExecutorValueEventListener() {
                                @Override
                                public void onDataChangeExecutor(DataSnapshot dataSnapshot) {
                                    try {
                                        Log.v("firebaseListener", BaseApplication.getTrace() + ": " + dataSnapshot.getKey());
                                        final User queriedUser = dataSnapshot.getValue(User.class);
                                        //If the user has data, validate them
                                        if (queriedUser != null && queriedUser.fetchPhotoUrl() != null
                                                //validate gender
                                                && validateGender(myUserData.getPreferences(), queriedUser)
                                                //validate age
                                                && validateAge(myUserData.getPreferences(), queriedUser)) {
                                            //If the user is valid, add them to the result list
                                            filteredList.put(queryUserId, new UserPair(queriedUser, queryUserId));
                                        }
                                    } finally {
                                        //Latch count down, even when a profile can't be read
                                        latch.countDown();
                                    }
                                }

                                @Override
                                public void onCancelledExecutor(DatabaseError databaseError) {
                                    //Print stack trace
                                    databaseError.toException().printStackTrace();
                                    //Latch count down
                                    latch.countDown();
                                }
                            });
                } else {
                    latch.countDown();
                }
            }
            try {
                //Wait for the batch to complete
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        //Send back the new user data
        return filteredList;
    }

    @Override
    protected void onPostExecute(Map<String, UserPair> filteredUserData) {
        //Send back the data via the callback
        if (callback != null) {
            callback.result(filteredUserData);
        }
    }

    private boolean validateGender(User.Preferences preferences, User userToQuery) {
        //If the user does not have a profile, they can't get a match
        if (userToQuery.getGender() == null) {
            return false;
        }

        //If the setting has not been set yet, the user can see every gender
        if (preferences == null) {
            return true;
        }

        //If the user wants men, set the gender, otherwise set the not gender
        return (preferences.men ? userToQuery.getGender() : !userToQuery.getGender());
    }

    private boolean validateAge(User.Preferences preferences, User userToQuery) {
        //If the user has not set up a profile yet, report them as invalid
        if (!userToQuery.hasDOB()) {
            return false;
        }

        //If the user's setting have not been set yet, return the default value
        if (preferences == null) {
            return true;
        }

        // Assumes getAge returns a numeric string; anything else throws NumberFormatException, and
        // the profile is left out.
        int age = Integer.parseInt(BaseApplication.getAge(userToQuery.getDob()));

        //Check if we have a max age
        if (preferences.maxAge != 65.0) {
            //There is a max age, so check for the range
            return (age >= preferences.minAge && age <= preferences.maxAge);
        }
        //There is not a max age, so only check against the minimum age
        return (age >= preferences.minAge);
    }
}
