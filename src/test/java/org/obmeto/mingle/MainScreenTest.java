/*
 * Checks what a signed-out user first sees on the main screen after startApp. It expects two tabs
 * with icons, the sign-in button shown, the profile hidden, and the empty-list placeholder with
 * its text.
 */
package org.obmeto.mingle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void signedOutMainScreenShowsTabsSignInAndEmptyPlaceholder() {
        AppTestSupport.startApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the screen's first database reads time to answer before the views are checked.
        AppTestSupport.idle(300);

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertNotNull(tabs.getTabAt(0).getIcon());
        assertNotNull(tabs.getTabAt(1).getIcon());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
        // With nobody signed in the profile area is gone, and only the placeholder fills the list.
        assertEquals(View.GONE, activity.findViewById(R.id.profile_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_placeholder).getVisibility());
        assertEquals(activity.getString(R.string.main_empty_placeholder),
                ((TextView) activity.findViewById(R.id.empty_text)).getText().toString());
    }
}
