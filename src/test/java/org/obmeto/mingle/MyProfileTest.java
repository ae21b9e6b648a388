/*
 * Drives the profile-editing screen end to end under Robolectric, against the Firebase auth and
 * database the app uses. Each test signs a user in on the main screen and takes the
 * MyProfileActivity that screen started for result. It fills and saves the form, then reads back
 * what was written under User and under the GeofireMale and GeofireFemale indexes, which are split
 * by gender. The first test also picks a photo through the activity-result path, then switches to
 * a second account to check that the saved man appears in her nearby list. The second test removes
 * a photo, refuses a malformed birth date and moves the user between indexes.
 */
package org.obmeto.mingle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obmeto.buddyutils.views.PersonAppbarView;
import org.obmeto.mingle.models.User;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    /**
     * Each call takes one intent off the main screen's queue of activities started for result, so
     * a second call only works after something starts the form again, as clicking
     * profile_container does.
     */
    private static MyProfileActivity openMyProfile(MainActivity main) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(102, started.requestCode);
        // The activity is built from the started intent itself, so it gets whatever extras the
        // main screen put on it; the short idle afterwards lets it load the stored profile before
        // the test touches its views.
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, started.intent).setup().get();
        AppTestSupport.idle(50);
        return profile;
    }

    /** Glide shows a loaded photo on the page, cropped to it, not the 24dp placeholder or error icon. */
    private static boolean photoShown(ViewPager pager) {
        // Only a pager holding exactly one page counts; a drawable whose bitmap width differs from
        // the view's width returns false, so idleUntil keeps waiting.
        ImageView image = pager.getChildCount() == 1 ? pager.getChildAt(0).findViewById(R.id.auto_image_foreground) : null;
        return image != null && image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == image.getWidth();
    }

    private static void fill(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * The idle after every click gives the click's work time to reach the views and the database
     * before the next step reads them.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppTestSupport.idle(50);
    }

    @Test
    public void newUserFillsProfileAndIsFoundNearby() throws Exception {
        AppTestSupport.startApp();
        // This position is what the saved latitude and the GeofireMale longitude are later
        // compared with.
        AppTestSupport.placeDevice(51.5, -0.12);
        MyProfileActivity profile = openMyProfile(AppTestSupport.signInOnMain("al.profile@mail.example", "Al"));
        String al = FirebaseAuth.getInstance().getUid();

        click(profile, R.id.add_photo);
        // Clicking add_photo starts a picker for result; the test answers it with a file URI to a
        // PNG it writes itself.
        Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
        File png = new File(Files.createTempDirectory("pick").toFile(), "me.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 40x30 ARGB bitmap; the quality argument of 100 has no effect for PNG, which is
            // lossless.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        PersonAppbarView appbar = profile.findViewById(R.id.person_appbar);
        // The form is filled only after the picked photo is shown in the app bar's pager.
        AppTestSupport.idleUntil(() -> photoShown(appbar.findViewById(R.id.image_pager)));
        // The yyyy-MM-dd text matches GOOGLE_BIRTHDATE_FORMAT, which is parsed the same way below
        // to get the expected dob in milliseconds.
        fill(profile, R.id.edit_birth_date, "1990-05-01");
        click(profile, R.id.gender_man);
        click(profile, R.id.looking_women);
        fill(profile, R.id.edit_max_age, "40");
        click(profile, R.id.save);
        // A complete form saves and closes the screen.
        assertTrue(profile.isFinishing());

        User saved = AppTestSupport.read("User/" + al).getValue(User.class);
        // gender_man was chosen, so the stored gender is Boolean.TRUE; looking_women leaves
        // preferences.men false.
        assertEquals(Boolean.TRUE, saved.getGender());
        assertEquals(MyApplication.GOOGLE_BIRTHDATE_FORMAT.parse("1990-05-01").getTime(), saved.getDob());
        assertFalse(saved.getPreferences().men);
        assertEquals(40, saved.getPreferences().maxAge, 0);
        assertEquals(51.5, saved.getLatitude(), 1e-9);
        assertEquals(1, saved.getPhotoUrls().size());
        // The app bar's current image must carry the same URL that the saved record's
        // fetchPhotoUrl returns.
        assertEquals(saved.fetchPhotoUrl(), appbar.getCurrentImage().getUrl());
        // GeoFire stores a point as a two-item list under l, latitude at index 0 and longitude at
        // index 1, so l/1 holds -0.12; as a man he has no entry under GeofireFemale.
        assertEquals(-0.12, AppTestSupport.read("GeofireMale/" + al + "/l/1").getValue(Double.class), 1e-9);
        assertFalse(AppTestSupport.read("GeofireFemale/" + al).exists());

        // A woman nearby who looks for men opens the app and finds him
        FirebaseAuth.getInstance().signOut();
        // A second account is used for the search side: a woman who looks for men, the reverse of
        // his gender and of the preference he saved.
        AppTestSupport.signInOnMain("bea.profile@mail.example", "Bea");
        User bea = new User("Bea");
        bea.setGender(false);
        bea.setDob(MyApplication.GOOGLE_BIRTHDATE_FORMAT.parse("1992-01-01").getTime());
        bea.getPreferences().men = true;
        bea.getPhotoUrls().put("1", "file:///bea.png");
        // Her record is written directly rather than through the form, since only her search
        // matters here.
        FirebaseDatabase.getInstance().getReference("User/" + FirebaseAuth.getInstance().getUid()).setValue(bea);
        // nearby is asked for exactly one card, which must be his.
        RecyclerView list = AppTestSupport.nearby(Robolectric.buildActivity(MainActivity.class).setup().get(), 1);
        assertEquals("Al", ((TextView) list.getChildAt(0).findViewById(R.id.person_name)).getText().toString());
    }

    @Test
    public void editingRemovesShownPhotoRejectsBadDatesAndMovesBetweenIndexes() throws Exception {
        AppTestSupport.startApp();
        AppTestSupport.placeDevice(48.85, 2.35);
        MainActivity main = AppTestSupport.signInOnMain("cy.profile@mail.example", "Cy");
        String cy = FirebaseAuth.getInstance().getUid();
        // Photo keys 1 and 2: the screen treats key 2 as the newest, shows it first, and that is
        // the photo remove_photo deletes.
        FirebaseDatabase.getInstance().getReference("User/" + cy + "/photoUrls/1").setValue("file:///old.png");
        FirebaseDatabase.getInstance().getReference("User/" + cy + "/photoUrls/2").setValue("file:///new.png");

        // The newest photo shows first and is the one removed; a bad date keeps the form open
        MyProfileActivity profile = openMyProfile(main);
        PersonAppbarView appbar = profile.findViewById(R.id.person_appbar);
        assertEquals("file:///new.png", appbar.getCurrentImage().getUrl());
        click(profile, R.id.remove_photo);
        assertEquals("file:///old.png", appbar.getCurrentImage().getUrl());
        // Day/month/year with slashes does not match the yyyy-MM-dd format, so save must set an
        // error on the field, keep the screen open and write nothing, not even the gender just
        // clicked.
        fill(profile, R.id.edit_birth_date, "01/05/1990");
        click(profile, R.id.gender_man);
        click(profile, R.id.save);
        assertFalse(profile.isFinishing());
        assertNotNull(((EditText) profile.findViewById(R.id.edit_birth_date)).getError());
        assertFalse(AppTestSupport.read("User/" + cy + "/gender").exists());
        fill(profile, R.id.edit_birth_date, "1990-05-01");
        click(profile, R.id.save);
        // With a valid date the same form saves, and the user enters the men's index; only the
        // older photo is left.
        assertTrue(AppTestSupport.read("GeofireMale/" + cy).exists());
        assertEquals(Collections.singletonList("file:///old.png"), AppTestSupport.read("User/" + cy).getValue(User.class).fetchSortedPhotos());

        // Reopened from the app bar and made a woman: moved from the men's index to the women's
        click(main, R.id.profile_container);
        profile = openMyProfile(main);
        // The reopened form restores the saved gender and shows the device position as
        // latitude,longitude.
        assertTrue(((RadioButton) profile.findViewById(R.id.gender_man)).isChecked());
        assertEquals("48.85,2.35", ((TextView) profile.findViewById(R.id.text_location)).getText().toString());
        click(profile, R.id.gender_woman);
        click(profile, R.id.save);
        assertTrue(profile.isFinishing());
        // Changing gender deletes the GeofireMale entry and writes a GeofireFemale one.
        assertFalse(AppTestSupport.read("GeofireMale/" + cy).exists());
        assertTrue(AppTestSupport.read("GeofireFemale/" + cy).exists());
    }
}
