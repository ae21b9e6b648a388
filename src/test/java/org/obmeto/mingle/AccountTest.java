/*
 * Robolectric tests of account-level behaviour on the main screen: blocking after reports with
 * deletion from the block dialog, and the toolbar menu's actions. Each test starts from
 * AppTestSupport.startApp, which empties the database and signs out. The tests then seed database
 * paths directly, build MainActivity and run the main looper with idle or idleUntil until its
 * listeners have answered. Every check reads the screen, the started intents or the database back
 * after that.
 */
package org.obmeto.mingle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obmeto.buddyutils.BaseApplication;
import org.obmeto.mingle.models.Like;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Stores the report's time as now minus daysAgo whole days, so daysAgo 40 gives a timestamp 40
     * × MSEC_DAY in the past.
     */
    private static void report(String me, String by, long daysAgo) {
        FirebaseDatabase.getInstance().getReference("Report").child(me).child(by)
                .setValue(System.currentTimeMillis() - daysAgo * BaseApplication.MSEC_DAY);
    }

    @Test
    public void fiveReportsInAMonthBlockTheAccountAndItsButtonDeletesIt() {
        AppTestSupport.startApp();
        String me = AppTestSupport.signIn("rex.blocked@example.com", "Rex");
        AppTestSupport.seedPerson(me, "Rex", true, 30, 52.52, 13.40);
        // A like owned by this user gives the deletion a Like/<uid> node to remove.
        FirebaseDatabase.getInstance().getReference("Like").child(me).child("zed").setValue(new Like(true, 1));
        // Four reports, from r1 to r4, made one to four days ago: one short of the blocking count.
        for (int i = 1; i <= 4; i++) {
            report(me, "r" + i, i);
        }
        // Made 40 days ago, so the first launch below shows that the app does not count it toward
        // the five.
        report(me, "old", 40);
        // The latest dialog is captured by identity, so "no new dialog" can be checked with
        // assertSame after launching.
        Dialog before = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.idle(300);
        assertSame(before, ShadowDialog.getLatestDialog());

        // The fifth recent report; the screen is built anew because the count is checked when a
        // main screen starts.
        report(me, "r5", 5);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog blocked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(blocked.isShowing());
        blocked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion ends with a sign-out, so a null uid marks the point after which the deleted
        // nodes can be read.
        AppTestSupport.idleUntil(() -> FirebaseAuth.getInstance().getUid() == null);
        // A short extra run lets the remaining removals reach the local database before the checks
        // below.
        AppTestSupport.idle(100);
        // GeofireMale is the index to check because seedPerson was called with man set to true.
        for (String path : new String[]{"User/", "Like/", "GeofireMale/", "FireChat/FireUser/"}) {
            assertFalse(path, AppTestSupport.read(path + me).exists());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
    }

    /**
     * Consumes one started activity, so each share-style menu click must be followed by exactly
     * one call. It asserts that the activity is a chooser and returns the intent that the chooser
     * wraps.
     */
    private static Intent shared(ShadowApplication application) {
        AppTestSupport.idle(100);
        Intent chooser = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void menuItemsStartTheirIntentsAndDialogs() {
        AppTestSupport.startApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // While signed out, the menu hides sign-out.
        assertFalse(toolbar.getMenu().findItem(R.id.menu_signout).isVisible());
        activity.findViewById(R.id.sign_in_button).performClick();
        AppTestSupport.answerSignIn(activity, "una.menu@example.com", "Una");
        assertTrue(toolbar.getMenu().findItem(R.id.menu_delete_account).isVisible());
        ShadowActivity screen = shadowOf(activity);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Drops the sign-in request started above, so the next started activity is the one the
        // first menu click starts.
        application.clearNextStartedActivities();

        screen.clickMenuItem(R.id.menu_share);
        assertTrue(shared(application).getStringExtra(Intent.EXTRA_TEXT).contains("https://mingle.page.link/"));
        screen.clickMenuItem(R.id.menu_feedback);
        assertEquals(Intent.ACTION_SENDTO, shared(application).getAction());
        screen.clickMenuItem(R.id.menu_rate);
        // Rating starts the store intent directly, with no chooser, so it is read without shared.
        assertEquals(Uri.parse("market://details?id=org.obmeto.mingle"), application.getNextStartedActivity().getData());
        screen.clickMenuItem(R.id.menu_buy);
        assertEquals(4, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());

        screen.clickMenuItem(R.id.menu_theme);
        AlertDialog theme = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the third theme row; the checks below expect that row to mean night mode on.
        theme.getListView().performItemClick(null, 2, 2);
        theme.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(100);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, BaseApplication.getPreferences().getInt(BaseApplication.THEME, 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is process-wide, so it is reset to keep this choice from reaching
        // later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        screen.clickMenuItem(R.id.menu_signout);
        AppTestSupport.idle(100);
        assertNull(FirebaseAuth.getInstance().getUid());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());

        // Sharing an image also works while signed out. It writes a JPEG into the cache
        // directory's images folder and shares it through a FileProvider content URI.
        BaseApplication.shareImage(activity, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "Look");
        Intent share = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://org.obmeto.mingle.fileprovider/images/image.jpg"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "images/image.jpg").length() > 0);
    }
}
