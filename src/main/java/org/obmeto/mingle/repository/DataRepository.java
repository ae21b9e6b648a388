/*
 * Keeps one process-wide LiveData map of nearby users, keyed by user id, and rebuilds it on
 * request. refreshNearbyUsers reads the signed-in user's profile, then their Like node, then runs
 * a GeoFire radius query, and hands the ids found to FilterUserData, which reports back through
 * result. Each failed or missing step falls back to querying with a blank User and no like data.
 * The same ConcurrentHashMap stays in place for the singleton's life; result and
 * removeUserFromList edit it and call setValue so observers are notified.
 */
package org.obmeto.mingle.repository;

import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.obmeto.buddyutils.BaseApplication;
import org.obmeto.mingle.models.User;

public class DataRepository implements BaseApplication.Callback<Map<String, UserPair>> {

    /**
     * Compares this thread's Looper with the main one; used only in debug logging.
     */
    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    //Singleton instance
    private static final DataRepository instance = new DataRepository();

    //Live data
    private final MutableLiveData<Map<String, UserPair>> nearbyUserData = new MutableLiveData<>();

    /**
     * Seeds the LiveData with an empty map so later in-place edits find a non-null value.
     */
    private DataRepository() {
        nearbyUserData.setValue(new ConcurrentHashMap<>());
    }

    public static DataRepository getInstance() {
        return instance;
    }

    /**
     * Removes one id and re-posts the same map so observers redraw; setValue must run on the main
     * thread, and a null id makes ConcurrentHashMap.remove throw NullPointerException.
     */
    public void removeUserFromList(String userId) {
        Log.i("myapplication", "Removing user: " + userId);
        Map<String, UserPair> currentUserList = nearbyUserData.getValue();
        if (currentUserList != null) {
            currentUserList.remove(userId);
        }
        nearbyUserData.setValue(currentUserList);
    }

    /**
     * The outcome arrives later through result, not as a return value; the Like node is read only
     * after the profile so the geo query gets both.
     */
    public void refreshNearbyUsers() {
        final String myUserId = FirebaseAuth.getInstance().getUid();
        if (myUserId != null) {
            FirebaseDatabase.getInstance().getReference()
                    .child("User")
                    .child(myUserId)
                    .addListenerForSingleValueEvent(new ExecutorValueEventListener() {
                        @Override
                        protected void onDataChangeExecutor(DataSnapshot dataSnapshot) {
                            Log.v("firebaseListener", BaseApplication.getTrace() + ": " + dataSnapshot.getKey());
                            Log.d("myapplication", BaseApplication.getTrace() + " MainThread: " + isMainThread());
                            final User user = dataSnapshot.getValue(User.class);
                            if (user != null) {
                                //Get the user's like/dislike list
                                FirebaseDatabase.getInstance().getReference("Like")
                                        .child(myUserId)
                                        .addListenerForSingleValueEvent(new ExecutorValueEventListener() {
                                            @Override
                                            protected void onDataChangeExecutor(DataSnapshot dataSnapshot) {
                                                Log.v("firebaseListener", BaseApplication.getTrace() + ": " + dataSnapshot.getKey());
                                                Log.d("myapplication", BaseApplication.getTrace() + " MainThread: " + isMainThread());
                                                // Passing the Like snapshot leaves out ids already
                                                // listed under it.
                                                getNearbyUsers(user, dataSnapshot);
                                            }

                                            @Override
                                            protected void onCancelledExecutor(DatabaseError databaseError) {
                                                databaseError.toException().printStackTrace();
                                                //Do not block the user's data if we can't read the like/dislike data
                                                getNearbyUsers(user, null);
                                            }
                                        });
                            } else {
                                //Still need to query the data if the user does not have a profile setup yet
                                getNearbyUsers(new User(), null);
                            }
                        }

                        @Override
                        protected void onCancelledExecutor(DatabaseError databaseError) {
                            databaseError.toException().printStackTrace();
                            //Still need to query the data if the user's profile can't be read
                            getNearbyUsers(new User(), null);
                        }
                    });
        } else {
            //User is not logged in
            getNearbyUsers(new User(), null);
        }
    }

    public LiveData<Map<String, UserPair>> getNearbyUsers() {
        return nearbyUserData;
    }

    /**
     * Searches GeofireMale when the men flag is set, else GeofireFemale, around the user's
     * location, keeping each entering id that is not a child of the Like snapshot. Example: A, B
     * and C enter and Like holds only B, so queryUsers becomes [A, C]; with a null snapshot all
     * three are kept.
     */
    private void getNearbyUsers(final User myUserData, final DataSnapshot snapshot) {
        Log.d("myapplication", BaseApplication.getTrace() + " MainThread: " + isMainThread());
        final List<String> queryUsers = new ArrayList<>();
        GeoFire geoFire = new GeoFire(FirebaseDatabase.getInstance().getReference()
                .child(myUserData.getPreferences().men ? "GeofireMale" : "GeofireFemale"));
        //Limit the search radius to the remotely configured maximum distance
        long max = BaseApplication.getRemoteLong("maxDistance", 100L);
        double queryAreaSize = BaseApplication.fitInRange(0L, max, myUserData.getPreferences().distance);
        final GeoQuery query = geoFire.queryAtLocation(myUserData.toGeoLocation(), queryAreaSize);
        query.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, GeoLocation location) {
                if (snapshot == null || !snapshot.hasChild(key)) {
                    //key is the userId
                    queryUsers.add(key);
                }
            }

            @Override
            public void onKeyExited(String key) {
                //Do nothing
            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {
                //Do nothing
            }

            @Override
            public void onGeoQueryReady() {
                // Each refresh makes a new query, so this one stops listening once it has answered
                query.removeAllListeners();
                // This repository is the callback, so the filtered map comes back through result
                // once FilterUserData finishes.
                FilterUserData filter = new FilterUserData(myUserData, DataRepository.this);
                filter.execute(queryUsers.toArray(new String[0]));
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {
                // On error no filter runs, so the stored map keeps its previous contents.
                query.removeAllListeners();
                error.toException().printStackTrace();
            }
        });
    }

    /**
     * FilterUserData calls this from onPostExecute, which AsyncTask runs on the main thread, so
     * setValue is allowed. Clearing before putAll leaves exactly the latest batch, so users
     * missing from it disappear.
     */
    @Override
    public void result(Map<String, UserPair> data) {
        //Replace the stored values with the new data
        Map<String, UserPair> currentUserList = nearbyUserData.getValue();
        if (currentUserList != null) {

            Log.i("myapplication", "Got data: " + data.size());
            currentUserList.clear();
            currentUserList.putAll(data);
        }
        nearbyUserData.setValue(currentUserList);
    }
}
