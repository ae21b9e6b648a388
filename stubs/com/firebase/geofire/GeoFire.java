// Stand-in for GeoFire: stores points as {"g": geohash, "l": [lat, lng]} under a database reference.
package com.firebase.geofire;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GeoFire {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    public interface CompletionListener {
        void onComplete(String key, DatabaseError error);
    }

    private final DatabaseReference ref;

    public GeoFire(DatabaseReference ref) {
        this.ref = ref;
    }

    public DatabaseReference getDatabaseReference() {
        return ref;
    }

    public void setLocation(String key, GeoLocation location, CompletionListener listener) {
        Map<String, Object> value = new HashMap<>();
        value.put("g", geoHash(location, 10));
        value.put("l", Arrays.asList(location.latitude, location.longitude));
        // GeoFire also stores the geohash as the node's priority, but this stub writes only the
        // value.
        complete(ref.child(key).setValue(value), key, listener);
    }

    public void removeLocation(String key) {
        removeLocation(key, null);
    }

    public void removeLocation(String key, CompletionListener listener) {
        complete(ref.child(key).removeValue(), key, listener);
    }

    public GeoQuery queryAtLocation(GeoLocation center, double radius) {
        return new GeoQuery(this, center, radius);
    }

    /** Task listeners run on the main thread. */
    private static void complete(Task<Void> task, String key, CompletionListener listener) {
        if (listener == null) return;
        task.addOnCompleteListener(t -> listener.onComplete(key, t.isSuccessful() ? null : DatabaseError.fromException(t.getException())));
    }

    /** Base32 geohash: bits alternate longitude, latitude, each halving its range. */
    static String geoHash(GeoLocation location, int precision) {
        double[] lat = {-90, 90}, lng = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bits = 0, ch = 0;
        while (hash.length() < precision) {
            double[] range = even ? lng : lat;
            double v = even ? location.longitude : location.latitude, mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (v >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bits == 5) {
                hash.append(BASE32.charAt(ch));
                bits = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }
}
