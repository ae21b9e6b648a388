/*
 * Robolectric tests of likes and matches. A mutual like makes one chat shared by both users. A
 * dislike makes none. A snap match spends a snap and fails when none are left. Likes older than a
 * month are removed when the main screen starts. People are seeded through
 * AppTestSupport.seedPerson, and the outcomes are read back from Like, User and FireChat/FireUser.
 */
package org.obmeto.mingle;

import static org.junit.Assert.assertEquals;
import static org.obmeto.mingle.AppTestSupport.ref;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;


import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obmeto.buddyutils.BaseApplication;
import org.obmeto.mingle.models.Like;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LikeMatchTest {

    /**
     * Counts the chats listed for the user, whether or not they hold messages.
     */
    private static long chats(String uid) {
        return AppTestSupport.read("FireChat/FireUser/" + uid + "/chats").getChildrenCount();
    }

    @Test
    public void likingSomeoneWhoLikesMeBackMakesOneChatForBoth() {
        AppTestSupport.startApp();
        String me = AppTestSupport.signIn("leo.like@example.com", "Leo");
        AppTestSupport.seedPerson(me, "Leo", true, 30, 52.52, 13.40);
        AppTestSupport.seedPerson("zoe", "Zoe", false, 27, 52.53, 13.41);
        // The other user already likes this one, so this user's like completes a match.
        ref("Like/zoe").child(me).setValue(new Like(true, System.currentTimeMillis()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // One card is shown: the only other seeded person.
        AppTestSupport.idleUntil(() -> list.getChildCount() == 1);

        list.getChildAt(0).findViewById(R.id.btn_like).performClick();
        // The liked card leaves the list, and the other user's chat list gains one entry.
        AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 0 && chats("zoe") == 1);
        assertEquals(true, AppTestSupport.read("Like/" + me + "/zoe/like").getValue());
        assertEquals(1, chats(me));
        String chatId = AppTestSupport.read("FireChat/FireUser/zoe/chats").getChildren().iterator().next().getKey();
        // The chat lists exactly the two users as participants, and both users' chat lists hold
        // it.
        assertEquals(Set.of(me, "zoe"), ((Map<?, ?>) AppTestSupport.read("FireChat/Chat/" + chatId + "/participants").getValue()).keySet());
        assertTrue(AppTestSupport.read("FireChat/FireUser/" + me + "/chats/" + chatId).exists());
    }

    @Test
    public void dislikesMakeNoChatSnapsSpendOneAndOldLikesExpire() {
        AppTestSupport.startApp();
        String me = AppTestSupport.signIn("ivy.snap@example.com", "Ivy");
        AppTestSupport.seedPerson("ben", "Ben", true, 30, 52.52, 13.40);
        AppTestSupport.seedPerson("cat", "Cat", true, 30, 52.52, 13.40);
        ref("Like/ben").child(me).setValue(new Like(true, System.currentTimeMillis()));
        // A dislike makes no chat even though the other user likes this one.
        MyApplication.likeDislike("ben", false, result -> { });
        AppTestSupport.idle(200);
        assertEquals(false, AppTestSupport.read("Like/" + me + "/ben/like").getValue());
        assertEquals(0, chats(me));

        // A one-slot array, because the callback lambda can only write to an effectively final
        // variable; null means not answered yet.
        Boolean[] answer = new Boolean[1];
        // With zero snaps the match is refused and no like is written.
        ref("User/" + me + "/snaps").setValue(0);
        MyApplication.snapMatch("cat", result -> answer[0] = result);
        AppTestSupport.idleUntil(() -> answer[0] != null);
        assertFalse(answer[0]);
        assertFalse(AppTestSupport.read("Like/" + me + "/cat").exists());

        answer[0] = null;
        // With one snap it succeeds and leaves zero, which the database reports as a Long.
        ref("User/" + me + "/snaps").setValue(1);
        MyApplication.snapMatch("cat", result -> answer[0] = result);
        AppTestSupport.idleUntil(() -> answer[0] != null);
        assertTrue(answer[0]);
        assertEquals(0L, AppTestSupport.read("User/" + me + "/snaps").getValue());
        AppTestSupport.idleUntil(() -> chats("cat") == 1);
        assertEquals(1, chats(me));

        long now = System.currentTimeMillis();
        // A like one month and one day old is past the expiry period, while the like just made for
        // cat is not.
        ref("Like").child(me).child("old").setValue(new Like(true, now - BaseApplication.MSEC_MONTH - BaseApplication.MSEC_DAY));
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.idleUntil(() -> !AppTestSupport.read("Like/" + me + "/old").exists());
        assertTrue(AppTestSupport.read("Like/" + me + "/cat").exists());
    }
}
