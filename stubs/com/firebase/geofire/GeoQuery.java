// Stand-in for GeoFire's GeoQuery: one pass over the stored points, reporting those within the radius.
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GeoQuery {
    private static final double EARTH_RADIUS_KM = 6371;

    private final GeoFire geoFire;
    private final GeoLocation center;
    private final double radius;
    private final List<GeoQueryEventListener> listeners = new CopyOnWriteArrayList<>();

    GeoQuery(GeoFire geoFire, GeoLocation center, double radius) {
        this.geoFire = geoFire;
        this.center = center;
        this.radius = radius;
    }

    /** Reads the points once; onKeyEntered for each within radius km, then onGeoQueryReady, on the main thread. */
    public void addGeoQueryEventListener(final GeoQueryEventListener listener) {
        // GeoFire throws IllegalArgumentException when the same listener is added twice, but this
        // stub adds it again and starts another read.
        listeners.add(listener);
        // GeoFire keeps listening and reports later entries, exits and moves, but this single read
        // never calls onKeyExited or onKeyMoved.
        geoFire.getDatabaseReference().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!listeners.contains(listener)) return;
                for (DataSnapshot child : snapshot.getChildren()) {
                    Object lat = child.child("l/0").getValue(), lng = child.child("l/1").getValue();
                    if (!(lat instanceof Number) || !(lng instanceof Number)) continue;
                    GeoLocation point;
                    try {
                        point = new GeoLocation(((Number) lat).doubleValue(), ((Number) lng).doubleValue());
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    if (distance(center, point) <= radius) listener.onKeyEntered(child.getKey(), point);
                }
                listener.onGeoQueryReady();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                if (listeners.contains(listener)) listener.onGeoQueryError(error);
            }
        });
    }

    /** A listener removed before the read answers hears nothing. */
    public void removeAllListeners() {
        listeners.clear();
    }

    /** Great-circle distance in km (haversine). */
    static double distance(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
