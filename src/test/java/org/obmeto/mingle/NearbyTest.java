/*
 * Checks which nearby people the main screen lists. The signed-in user is seeded with a position
 * and with distance and age preferences, others are seeded around them, and the list's rows are
 * read back as "name age;" strings. The first test covers the gender, distance, already-liked and
 * age rules, then raises the maximum age and refreshes the shared DataRepository. The second
 * covers a birth date that cannot be read, and a tab whose view is rebuilt, checking that only the
 * new list follows later repository changes.
 */
package org.obmeto.mingle;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obmeto.mingle.models.Like;
import org.obmeto.mingle.models.User;
import org.obmeto.mingle.repository.DataRepository;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

    /**
     * Joins every laid-out row as name, space, age and a semicolon, so a single row for a
     * 25-year-old named Mia gives "Mia 25;"; it reads child views, not adapter items.
     */
    private static String names(RecyclerView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.person_name);
            TextView age = list.getChildAt(i).findViewById(R.id.person_age);
            names.append(name.getText()).append(' ').append(age.getText()).append(';');
        }
        return names.toString();
    }

    @Test
    public void onlyMatchingPeopleNearbyShowWithNameAndAge() {
        AppTestSupport.startApp();
        String me = AppTestSupport.signIn("max.nearby@example.com", "Max");
        // From their use here, the seedPerson arguments are an id, a name, a gender (true for a
        // man), an age and a latitude/longitude; the returned User is changed and written back to
        // set a 50 km limit and a maximum age of 40.
        User profile = AppTestSupport.seedPerson(me, "Max", true, 30, 52.52, 13.40);
        profile.getPreferences().distance = 50;
        profile.getPreferences().maxAge = 40;
        FirebaseDatabase.getInstance().getReference("User").child(me).setValue(profile);
        AppTestSupport.seedPerson("mia", "Mia", false, 25, 52.53, 13.41);
        // A man indexed under women still fails the gender rule
        AppTestSupport.seedPerson("tom", "Tom", false, 25, 52.53, 13.41);
        FirebaseDatabase.getInstance().getReference("User/tom/gender").setValue(true);
        // 53.55,10.00 lies roughly 250 km from 52.52,13.40, past the 50 km limit.
        AppTestSupport.seedPerson("far", "Far", false, 25, 53.55, 10.00);
        AppTestSupport.seedPerson("liked", "Liked", false, 25, 52.52, 13.41);
        // Any Like entry from the viewer for that id keeps the person off the list, here one built
        // with false.
        FirebaseDatabase.getInstance().getReference("Like").child(me).child("liked").setValue(new Like(false, System.currentTimeMillis()));
        // Aged 70 is above the maximum of 40.
        AppTestSupport.seedPerson("old", "Old", false, 70, 52.52, 13.41);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Only the one person who passes every rule may remain.
        AppTestSupport.idleUntil(() -> names(list).equals("Mia 25;"));

        // A maximum age of 65 means no upper bound
        profile.getPreferences().maxAge = 65;
        FirebaseDatabase.getInstance().getReference("User").child(me).setValue(profile);
        // refreshNearbyUsers reruns the search so that the rewritten maximum age takes effect.
        DataRepository.getInstance().refreshNearbyUsers();
        AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        // The repository's map is keyed by user id; the person seeded at age 70 now passes as
        // well.
        assertEquals(Set.of("mia", "old"), DataRepository.getInstance().getNearbyUsers().getValue().keySet());
    }

    @Test
    public void anUnreadableProfileIsLeftOutAndARemadeTabAloneFollowsTheList() {
        AppTestSupport.startApp();
        String me = AppTestSupport.signIn("una.nearby@example.com", "Una");
        AppTestSupport.seedPerson(me, "Una", true, 30, 52.52, 13.40);
        AppTestSupport.seedPerson("mia", "Mia", false, 25, 52.53, 13.41);
        AppTestSupport.seedPerson("bad", "Bad", false, 25, 52.53, 13.41);
        // dob is stored as text where a number is expected, so this profile cannot be read into a
        // User; it is left out while the other woman still shows.
        FirebaseDatabase.getInstance().getReference("User/bad/dob").setValue("unknown");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = AppTestSupport.nearby(activity, 1);
        assertEquals("Mia 25;", names(list));

        // The tab's view is made again, as when it comes back from the back stack
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment tab = fragments.getFragments().stream().filter(f -> f instanceof MainFragment).findFirst().get();
        // Detaching and then attaching the fragment makes its view again, with a new RecyclerView.
        fragments.beginTransaction().detach(tab).commitNow();
        fragments.beginTransaction().attach(tab).commitNow();
        RecyclerView remade = AppTestSupport.nearby(activity, 1);
        // Removing the user through the repository must empty the remade list.
        DataRepository.getInstance().removeUserFromList("mia");
        AppTestSupport.idleUntil(() -> remade.getAdapter().getItemCount() == 0);
        // After the extra idle, the list from the first view still holds its item, so only the
        // current view follows the repository.
        AppTestSupport.idle(100);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
