/*
 * Covers the snap credits shown in the main screen's credits view. The first test drops the count
 * to 0 and expects the low-snaps snackbar and a dialog of four product ids. It then checks that
 * neither picking and confirming an item, nor a purchase whose signature fails, changes the stored
 * count. The second test counts log lines tagged firebaseListener to see how many snaps listeners
 * fire after a stop/start cycle and after the screen is destroyed.
 */
package org.obmeto.mingle;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SnapsTest {

    @Test
    public void outOfSnapsPromptsToBuyAndNothingIsBoughtWithoutAValidPurchase() throws Exception {
        AppTestSupport.startApp();
        String me = AppTestSupport.signIn("sam.snaps@example.com", "Sam");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Writing 0 to the database drives both the counter text and the snackbar.
        FirebaseDatabase.getInstance().getReference("User/" + me + "/snaps").setValue(0);
        TextView snaps = activity.findViewById(R.id.credits);
        AppTestSupport.idleUntil(() -> "0".contentEquals(snaps.getText()));
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.low_snaps), snackbar.getText().toString());

        snaps.performClick();
        AppTestSupport.idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter skus = dialog.getListView().getAdapter();
        // Four products are offered; the one at index 3 is "snaps_50".
        assertEquals(4, skus.getCount());
        assertEquals("snaps_50", skus.getItem(3));
        // Picking position 1 and confirming must not change the count on its own.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(200);
        assertEquals(0L, AppTestSupport.read("User/" + me + "/snaps").getValue());

        // A purchase whose signature cannot be verified grants nothing
        Purchase purchase = new Purchase("{\"productId\":\"snaps_5\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl");
        // The billing callback is called directly, with an OK result and the unverifiable
        // purchase.
        activity.onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(purchase));
        AppTestSupport.idle(200);
        assertEquals(0L, AppTestSupport.read("User/" + me + "/snaps").getValue());
    }

    @Test
    public void theSnapsCounterListensOnceAndStopsWithTheScreen() {
        AppTestSupport.startApp();
        String me = AppTestSupport.signIn("sid.snaps@example.com", "Sid");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // After stop and start, one write must reach this screen's listener once; a second
        // registration would push the count above 2.
        main.stop().start();
        AppTestSupport.idle(100);
        // Clearing the log first means only the updates from the next write are counted.
        ShadowLog.clear();
        FirebaseDatabase.getInstance().getReference("User/" + me + "/snaps").setValue(7);
        AppTestSupport.idle(100);
        assertEquals(2, snapsUpdates()); // this screen and the one signed in on
        main.pause().stop().destroy();
        ShadowLog.clear();
        FirebaseDatabase.getInstance().getReference("User/" + me + "/snaps").setValue(8);
        AppTestSupport.idle(100);
        // Once the screen is destroyed, only the other screen's listener still logs.
        assertEquals(1, snapsUpdates());
    }

    /**
     * Counts log entries tagged firebaseListener whose message starts with "MainActivity:
     * onDataChange()" and ends with ": snaps".
     */
    private static long snapsUpdates() {
        return ShadowLog.getLogsForTag("firebaseListener").stream()
                .filter(log -> log.msg.startsWith("MainActivity: onDataChange()") && log.msg.endsWith(": snaps")).count();
    }
}
