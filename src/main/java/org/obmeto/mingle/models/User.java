/*
 * Models a user profile: name, birth date, photo map, location, preferences and counters, with
 * getters and setters for each. Both constructors fill in defaults and, when a last known location
 * is available, copy its coordinates and look up a cleaned address for them. Photo helpers order
 * the photo map by key, and location helpers convert the stored coordinates into the platform,
 * maps and GeoFire types.
 */
package org.obmeto.mingle.models;

import android.location.Location;

import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.obmeto.mingle.MyApplication;

public class User {

    public static class Preferences {

        public double distance;
        public double minAge;
        public double maxAge;
        public boolean men;

        /**
         * Defaults applied to every new user: distance 100, ages 18 to 65, men false.
         */
        Preferences() {
            distance = 100;
            minAge = 18;
            maxAge = 65;
            men = false;
        }
    }

    private String name;
    private long dob;
    private long snaps;
    private String description;
    private Boolean gender;
    private Map<String, String> photoUrls;
    private String address;
    private String fcmToken;
    private double latitude;
    private double longitude;
    private boolean verified;
    private Preferences preferences;

    /**
     * With no last known location the coordinates stay 0.0 and address stays null. The coordinates
     * are copied before the address lookup because toLocation reads them.
     */
    public User() {
        snaps = 0;
        photoUrls = new HashMap<>();
        preferences = new Preferences();
        latitude = 0.0;
        longitude = 0.0;
        Location lastLocation = MyApplication.getLastKnownLocation(0, 0);
        if (lastLocation != null) {
            this.latitude = lastLocation.getLatitude();
            this.longitude = lastLocation.getLongitude();
            this.address = MyApplication.cleanString(MyApplication.getAddress(toLocation()));
        }
    }

    /**
     * Same initialization as the no-argument constructor, with the name set first.
     */
    public User(String name) {
        this.name = name;
        snaps = 0;
        photoUrls = new HashMap<>();
        preferences = new Preferences();
        latitude = 0.0;
        longitude = 0.0;
        Location lastLocation = MyApplication.getLastKnownLocation(0, 0);
        if (lastLocation != null) {
            this.latitude = lastLocation.getLatitude();
            this.longitude = lastLocation.getLongitude();
            this.address = MyApplication.cleanString(MyApplication.getAddress(toLocation()));
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDob() {
        return dob;
    }

    public void setDob(long dob) {
        this.dob = dob;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getGender() {
        return gender;
    }

    public void setGender(Boolean gender) {
        this.gender = gender;
    }

    public Map<String, String> getPhotoUrls() {
        // Recreates an empty map if setPhotoUrls(null) was called, so callers never get null here.
        if (photoUrls == null) {
            photoUrls = new HashMap<>();
        }
        return photoUrls;
    }

    public void setPhotoUrls(Map<String, String> photoUrls) {
        this.photoUrls = photoUrls;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String fetchPhotoUrl() {
        // Get sorted urls and return the first
        // (the one with the highest key)
        List<String> photosUrls = fetchSortedPhotos();
        if (photosUrls != null && photosUrls.size() > 0) {
            return photosUrls.get(0);
        }
        return null;
    }

    public List<String> fetchSortedPhotos() {
        List<String> sortedPhotoUrls = new ArrayList<>();
        if (photoUrls != null && photoUrls.size() != 0) {
            // TreeSet orders keys as strings, not numbers: keys "9" and "10" sort as "10", "9", so
            // the prepend loop returns the "9" photo first. An empty or null map yields an empty
            // list, never null.
            TreeSet<String> sortedKeys = new TreeSet<>(photoUrls.keySet());
            for (String key : sortedKeys) {
                // Prepend, so the list ends up in descending key order
                sortedPhotoUrls.add(0, photoUrls.get(key));
            }
        }
        return sortedPhotoUrls;
    }

    public boolean hasDOB() {
        // A dob of 0 counts as no birth date.
        return dob != 0;
    }

    public boolean hasLocation() {
        // True when either coordinate is at least 0.001 away from zero: (0.0005, 0.0002) gives
        // false, (0.0, 12.5) gives true; both near zero matches the 0.0 default left by the
        // constructors.
        return !(Math.abs(latitude) < 0.001) || !(Math.abs(longitude) < 0.001);
    }

    /**
     * location must not be null; its fields are read directly.
     */
    public void setLocation(LatLng location) {
        this.latitude = location.latitude;
        this.longitude = location.longitude;
    }

    public String toLocationString() {
        // Plain string join, e.g. latitude 12.5 and longitude -3.0 give "12.5,-3.0".
        return latitude + "," + longitude;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    public Location toLocation() {
        Location loc = new Location("Firebase");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return loc;
    }

    public GeoLocation toGeoLocation() {
        // If GeoLocation rejects the coordinates, the method falls back to (0.0, 0.0) instead of
        // throwing.
        try {
            return new GeoLocation(this.latitude, this.longitude);
        } catch (Exception e) {
            return new GeoLocation(0.0, 0.0);
        }
    }

    public long getSnaps() {
        return snaps;
    }

    public void setSnaps(long snaps) {
        this.snaps = snaps;
    }
}
