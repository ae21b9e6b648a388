/*
 * Tests the screen that shows another person's profile. meNextToCat seeds a woman under the id CAT
 * in User, in the GeofireFemale index and in the chat user info. It then signs a viewer in at the
 * same point and clicks her card's photo, which starts ProfileActivity. openProfile builds that
 * activity from the started intent and checks each field it shows. The tests reach the same screen
 * from a shared short link and from the chat header, and run share, report, like and snap, plus
 * the signed-out and unknown-id cases, reading results from the database and the latest toast.
 */
package org.obmeto.mingle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.obmeto.mingle.AppTestSupport.nearby;
import static org.obmeto.mingle.AppTestSupport.read;
import static org.obmeto.mingle.AppTestSupport.signInOnMain;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.geofire.GeoFire;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obmeto.buddyutils.views.AutoImageView;
import org.obmeto.buddyutils.views.PersonAppbarView;
import org.obmeto.firechat.FirechatInit;
import org.obmeto.firechat.MessagesActivity;
import org.obmeto.mingle.models.User;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The id under which the profile being viewed is stored in every seeded path.
     */
    private static final String CAT = "catProfileUser";

    /** Signs "me" in at 51.5,-0.12, where Cat, a woman of 30 who has used the app, is seen nearby. */
    private static MainActivity meNextToCat(String email) {
        AppTestSupport.startApp();
        AppTestSupport.placeDevice(51.5, -0.12);
        User cat = new User("Cat");
        cat.setGender(false);
        // Subtracting a month beyond 30 years puts her 30th birthday a month in the past, so the
        // shown age is "30" and not "29".
        cat.setDob(System.currentTimeMillis() - 30 * MyApplication.MSEC_YEAR - MyApplication.MSEC_MONTH);
        cat.setDescription("Likes long walks");
        cat.setAddress("Soho, London");
        cat.getPhotoUrls().put("1", "file:///cat.png");
        FirebaseDatabase.getInstance().getReference("User").child(CAT).setValue(cat);
        // She is a woman, so she goes in the women's index; no completion listener is given.
        new GeoFire(FirebaseDatabase.getInstance().getReference("GeofireFemale")).setLocation(CAT, cat.toGeoLocation(), null);
        // Seeds the name that the chat side looks up under FireChat/FireUser.
        FirebaseDatabase.getInstance().getReference("FireChat/FireUser/" + CAT + "/info/name").setValue("Cat");
        MainActivity main = signInOnMain(email, "Me");
        // Drops the intents started during sign-in, so the next started activity a test reads is
        // the one the card click starts.
        shadowOf(main).clearNextStartedActivities();
        // There must be exactly one nearby card, hers.
        nearby(main, 1).getChildAt(0).findViewById(R.id.image_square).performClick();
        return main;
    }

    /** Opens the profile the started intent asks for and checks that it shows Cat. */
    private static ProfileActivity openProfile(Intent started) {
        // The intent must name ProfileActivity and carry CAT under INTENT_USERID.
        assertEquals(ProfileActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(CAT, started.getStringExtra(FirechatInit.INTENT_USERID));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, started).setup().get();
        AppTestSupport.idle(50);
        assertEquals("Cat", ((CollapsingToolbarLayout) profile.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        // The age comes from the dob seeded in meNextToCat.
        assertEquals("30", text(profile, R.id.profile_age));
        assertEquals("Soho, London", text(profile, R.id.profile_address));
        assertEquals("Likes long walks", text(profile, R.id.profile_description));
        return profile;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        AppTestSupport.idle(50);
    }

    @Test
    public void profileOpensFromCardShareLinkAndChatHeaderAndCanBeReported() {
        MainActivity main = meNextToCat("ann.viewer@mail.example");
        String ann = FirebaseAuth.getInstance().getUid();
        Application app = RuntimeEnvironment.getApplication();
        ProfileActivity profile = openProfile(shadowOf(main).getNextStartedActivity());
        // Viewer and profile share the same coordinates, so the distance reads 0.
        assertEquals("0 Km", text(profile, R.id.profile_distance));

        // Shared, the short link opens the app on her profile, and a new user who signs in there was invited by Ann
        menu(profile, R.id.menu_share_profile);
        // The chooser is looked for among activities started by the application, not by the
        // profile activity.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared message is the EXTRA_TEXT of the intent wrapped inside the chooser.
        String shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Checkout Cat's profile on Mingle https://mingle.page.link/"));
        FirebaseAuth.getInstance().signOut();
        // The link is the text after the last space of the message.
        Uri shortLink = Uri.parse(shared.substring(shared.lastIndexOf(' ') + 1));
        // Opened while signed out, the main screen must still start the profile the link points
        // to, which openProfile checks.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, shortLink)).setup().get();
        AppTestSupport.idle(50);
        openProfile(shadowOf(opened).getNextStartedActivity());
        opened.findViewById(R.id.sign_in_button).performClick();
        AppTestSupport.answerSignIn(opened, "fay.invited@mail.example", "Fay");
        String fay = FirebaseAuth.getInstance().getUid();
        // The account created after following the link records the sharer's uid as its Referral.
        assertEquals(ann, read("Referral/" + fay).getValue(String.class));

        // From the chat header, then reported
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, new Intent()
                .putExtra(FirechatInit.INTENT_CHATID, "chat1").putExtra(FirechatInit.INTENT_USERID, CAT)).setup().get();
        messages.findViewById(R.id.profile_image_container).performClick();
        // The chat header's profile_image_container starts the same profile for the chat's other
        // user.
        profile = openProfile(shadowOf(messages).getNextStartedActivity());
        long before = System.currentTimeMillis();
        menu(profile, R.id.menu_report);
        // The report is stored under Report/CAT/reporter uid, as a time not earlier than just
        // before the click.
        assertTrue(read("Report/" + CAT + "/" + fay).getValue(Long.class) >= before);
        assertEquals(profile.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());

        // Signed out, sharing asks to sign in
        FirebaseAuth.getInstance().signOut();
        // Clearing first means any intent found afterwards could only come from this share
        // attempt.
        shadowOf(app).clearNextStartedActivities();
        menu(profile, R.id.menu_share_profile);
        assertEquals(profile.getString(R.string.buddyutils_signin_to_continue), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void likeAndSnapFromProfileAndSignedOutOrMissingCases() {
        MainActivity main = meNextToCat("dee.viewer@mail.example");
        String me = FirebaseAuth.getInstance().getUid();
        // The one started intent is reused to open the profile several times below.
        Intent started = shadowOf(main).getNextStartedActivity();

        // Like: written, the profile closes and her card leaves the list
        ProfileActivity profile = openProfile(started);
        profile.findViewById(R.id.btn_like).performClick();
        assertTrue(profile.isFinishing());
        // Asking nearby for 0 cards checks that her card has left the list.
        nearby(main, 0);
        assertEquals(Boolean.TRUE, read("Like/" + me + "/" + CAT + "/like").getValue(Boolean.class));

        // Snap: spends one of the two welcome snaps and makes the chat
        profile = openProfile(started);
        profile.findViewById(R.id.btn_snap).performClick();
        AppTestSupport.idle(100);
        assertTrue(profile.isFinishing());
        // The sign-up grant is 2 snaps (see SignInTest), so 1 remains after the snap.
        assertEquals(1L, (long) read("User/" + me + "/snaps").getValue(Long.class));
        // Exactly one chat appears under the viewer's chat user.
        assertEquals(1, read("FireChat/FireUser/" + me + "/chats").getChildrenCount());

        // Signed out, a report asks to sign in and writes nothing
        FirebaseAuth.getInstance().signOut();
        profile = openProfile(started);
        menu(profile, R.id.menu_report);
        assertEquals(profile.getString(R.string.buddyutils_signin_to_continue), ShadowToast.getTextOfLatestToast());
        // No Report entry exists for CAT at all, because none was written in this test.
        assertFalse(read("Report/" + CAT).exists());

        // No one by that id: nothing to show
        assertTrue(Robolectric.buildActivity(ProfileActivity.class, new Intent()
                .putExtra(FirechatInit.INTENT_USERID, "nobody")).setup().get().isFinishing());
    }

    @Test
    public void photoViewsBuiltInCodeShowTheirImages() {
        AppTestSupport.startApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Built with new rather than inflated from a layout, the views must still make their
        // children.
        PersonAppbarView appbar = new PersonAppbarView(main);
        // The first URL of the list becomes the current image.
        appbar.setStringData("Cat", Arrays.asList("file:///cat.png", "file:///cat2.png"));
        assertEquals("file:///cat.png", appbar.getCurrentImage().getUrl());

        AutoImageView image = new AutoImageView(main);
        image.setImage("file:///cat.png");
        AppTestSupport.idle(100);
        // After idling, the image view holds a drawable for the URL.
        assertTrue(((ImageView) image.findViewById(R.id.auto_image_foreground)).getDrawable() != null);
    }
}
