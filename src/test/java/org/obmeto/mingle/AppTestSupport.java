package org.obmeto.mingle;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.obmeto.buddyutils.BaseApplication;
import org.obmeto.firechat.FirechatInit;
import org.obmeto.mingle.models.User;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the start and the tests share: starting the app as Android does, letting its main thread
 * run, and reading or drawing the screen.
 */
final class AppTestSupport {

    /**
     * Static helpers only, so there are no instances.
     */
    private AppTestSupport() {
    }

    /** A clean, signed-out start: empty database, then the chat provider as Android creates it. */
    static void startApp() {
        // Permissions are granted before the provider and any activity start, so location code
        // runs at startup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Sign out before clearing, so no signed-in listener sees the emptied database.
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
        // The provider's startup runs here, after the database is empty, as it would when the app
        // starts.
        Robolectric.setupContentProvider(FirechatInit.class, "org.obmeto.mingle.firechatinit");
        idle(50);
    }

    /** Runs the main thread, and lets background threads work, for about this long. */
    static void idle(long millis) {
        // The do-while runs the looper at least once, even for 0 ms. The idle after the loop
        // drains work posted during the last sleep.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(getMainLooper()).idle();
            sleep();
        } while (System.currentTimeMillis() < end);
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds; fails after ten seconds. */
    static void idleUntil(BooleanSupplier condition) {
        // The condition is checked before each idle, so one that already holds returns at once
        // without running the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /** Answers the Google sign-in screen that the activity started with the chosen account. */
    static void answerSignIn(Activity activity, String email, String name) {
        // The click's sign-in request is answered with this intent, carrying the chosen account.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent account = new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email).putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, name);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, account);
        // Waits for Firebase to sign in. The 200 ms lets listeners on the new user run.
        idleUntil(() -> FirebaseAuth.getInstance().getUid() != null);
        idle(200);
    }

    /** Signs a person in from a new main screen's sign-in button; gives that screen. */
    static MainActivity signInOnMain(String email, String name) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.sign_in_button).performClick();
        answerSignIn(activity, email, name);
        return activity;
    }

    /** Signs a person in from the main screen; gives their uid. */
    static String signIn(String email, String name) {
        signInOnMain(email, name);
        // Never null here, because answerSignIn waits until a uid exists.
        return FirebaseAuth.getInstance().getUid();
    }

    /** Puts the device at a place, with the location permission granted. */
    static void placeDevice(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The main tab's list, once it shows this many people. */
    static RecyclerView nearby(MainActivity main, int count) {
        // Takes the first MainFragment. Stream get() and requireView throw if there is none or it
        // has no view.
        RecyclerView list = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MainFragment)
                .findFirst().get().requireView().findViewById(R.id.recycler_view);
        // Both counts must match, so the rows are laid out and not just loaded into the adapter.
        idleUntil(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count);
        return list;
    }

    static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** Reads a database path once, as the app does. */
    static DataSnapshot read(String path) {
        // A one-slot array lets the anonymous listener hand back its result.
        DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Throws on the main thread while idleUntil runs the looper, which fails the test.
                throw error.toException();
            }
        });
        idleUntil(() -> result[0] != null);
        return result[0];
    }

    /** Writes a profile with a photo at a place, and puts it in the nearby index of its gender. */
    static User seedPerson(String uid, String name, boolean man, int age, double latitude, double longitude) {
        User user = new User(name);
        user.setGender(man);
        // One month more than age years, e.g. age 30 gives now minus 30 * MSEC_YEAR minus
        // MSEC_MONTH, so the birth date is not right at the age boundary.
        user.setDob(System.currentTimeMillis() - (age * BaseApplication.MSEC_YEAR + BaseApplication.MSEC_MONTH));
        // The profile only needs a photo entry. The file itself does not exist.
        user.getPhotoUrls().put("1", "file:///nonexistent/" + uid + ".jpg");
        user.setLatitude(latitude);
        user.setLongitude(longitude);
        FirebaseDatabase.getInstance().getReference("User").child(uid).setValue(user);
        FirebaseDatabase.getInstance().getReference("FireChat/FireUser").child(uid).child("info/name").setValue(name);
        // The index is chosen by gender, and no completion listener is passed.
        new GeoFire(FirebaseDatabase.getInstance().getReference(man ? "GeofireMale" : "GeofireFemale"))
                .setLocation(uid, new GeoLocation(latitude, longitude), null);
        return user;
    }

    /** The shown views, one a line, indented by depth: class, id and text. */
    static String describe(View view, String indent) {
        // Hidden views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Only views with an id get a name, since NO_ID has no resource entry.
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        line.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                line.append(describe(group.getChildAt(i), indent + "  "));
            }
        }
        return line.toString();
    }

    /** Draws the activity's window into a PNG file. */
    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out. createBitmap rejects a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the file lands under the working directory. mkdirs creates the
        // folder if needed.
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
