/*
 * Follows a first sign-in from the main screen. A deep link with an invitedby parameter reaches
 * onDeepLink before the sign-in button is pressed. The test then checks the new account's User,
 * Referral and chat user records, the snaps counter, the profile form that was started and the
 * signed-in header. Signing out and in again with the same account must give the same uid, leave
 * snaps at 2 and start no profile form.
 */
package org.obmeto.mingle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void newAccountGetsItsRecordsAndSecondSignInGrantsNothing() {
        AppTestSupport.startApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The invitedby value handed over here is what must later appear under Referral for the
        // new uid.
        activity.onDeepLink(Uri.parse("https://play.google.com/store/apps/details?id=org.obmeto.mingle&invitedby=inviter7"));
        activity.findViewById(R.id.sign_in_button).performClick();
        AppTestSupport.answerSignIn(activity, "ann.signin@example.com", "Ann");
        String uid = FirebaseAuth.getInstance().getUid();
        TextView snaps = activity.findViewById(R.id.credits);
        // The credits view shows the snaps count; waiting for "2" lets the sign-up records be
        // written first.
        AppTestSupport.idleUntil(() -> "2".contentEquals(snaps.getText()));

        assertEquals("Ann", AppTestSupport.read("User/" + uid + "/name").getValue());
        assertEquals(2L, AppTestSupport.read("User/" + uid + "/snaps").getValue());
        assertEquals("inviter7", AppTestSupport.read("Referral/" + uid).getValue());
        assertEquals("Ann", AppTestSupport.read("FireChat/FireUser/" + uid + "/info/name").getValue());
        // A new account is sent to the profile form for result with request code 102.
        ShadowActivity.IntentForResult profile = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MyProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
        assertEquals(102, profile.requestCode);
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.profile_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sign_in_button).getVisibility());

        FirebaseAuth.getInstance().signOut();
        // After signing out, the idle lets the screen show the sign-in button again.
        AppTestSupport.idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
        activity.findViewById(R.id.sign_in_button).performClick();
        AppTestSupport.answerSignIn(activity, "ann.signin@example.com", "Ann");
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
        // Signing in again to the existing account grants no more snaps and opens no profile form.
        assertEquals(2L, AppTestSupport.read("User/" + uid + "/snaps").getValue());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
