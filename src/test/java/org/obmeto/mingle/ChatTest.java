/*
 * Robolectric tests of chatting between users who sign in one after another in one process. The
 * field main holds the only live main screen: signIn destroys the previous one before it builds a
 * new one, so earlier screens stop following the database. newChat, open, send and actOn drive the
 * chat screens. Chat lists are read from FireChat/FireUser/<uid>/chats and messages from
 * FireChat/Chat/<chatId>/messages. The tests check the rows and the stored data after each step.
 */
package org.obmeto.mingle;

import static org.junit.Assert.assertEquals;
import static org.obmeto.mingle.AppTestSupport.ref;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.obmeto.mingle.AppTestSupport.idle;
import static org.obmeto.mingle.AppTestSupport.idleUntil;
import static org.obmeto.mingle.AppTestSupport.read;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.com.instachat.emojilibrary.model.layout.EmojiEditText;
import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obmeto.firechat.ChatsFragment;
import org.obmeto.firechat.FirechatInit;
import org.obmeto.firechat.MessagesActivity;
import org.obmeto.firechat.models.Chat;
import org.obmeto.mingle.repository.DataRepository;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Null until the first signIn. After that it always holds the controller of the current user's
     * main screen.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void readCopyAndDeleteMessagesThenDeleteTheChat() {
        AppTestSupport.startApp();
        // Cid's chat with Bob is made before Ann's, so Bob's list later holds two chats: Ann's,
        // which has messages, and Cid's, which has none.
        String b = signIn("b@chat.x", "Bob");
        signIn("c@chat.x", "Cid");
        newChat(b);
        String a = signIn("a@chat.x", "Ann");
        // A can be met near B: a woman with a photo and an age, at B's place
        ref("User/" + a).updateChildren(Map.of("gender", false, "dob", 1e12, "photoUrls/a", "file:///a.png"));
        new GeoFire(ref("GeofireFemale")).setLocation(a, new GeoLocation(0.01, 0.01), null);
        // Ann has only just signed in, so her only chat is this one, which newChat needs to pick
        // the right key.
        String chatId = newChat(b);
        MessagesActivity chatA = open(chatId, b);
        send(chatA, "Hello Bob");
        // A message of blanks is not stored, so only two of the three sends count.
        send(chatA, "   ");
        send(chatA, "How are you?");
        assertEquals(2, read("FireChat/Chat/" + chatId + "/messages").getChildrenCount());

        signIn("b@chat.x", "Bob");
        // Bob's nearby set has to contain Ann first, so the final check that deleting the chat
        // drops her from it is meaningful.
        idleUntil(() -> DataRepository.getInstance().getNearbyUsers().getValue().containsKey(a));
        RecyclerView chats = chatList();
        idleUntil(() -> chats.getChildCount() == 2);
        View row = chats.getChildAt(0);
        assertEquals("Ann", text(row, R.id.tv_name));
        assertEquals("How are you?", text(row, R.id.tv_last_msg));
        // Bob has not read Ann's last message, so it is shown in bold.
        assertEquals(Typeface.BOLD, ((TextView) row.findViewById(R.id.tv_last_msg)).getTypeface().getStyle());
        // Cid's chat has no messages and shows the text it was created with.
        assertEquals("New chat", text(chats.getChildAt(1), R.id.tv_last_msg));

        row.performClick();
        // The row click starts a chat screen; its intent is taken from the main screen and built
        // into a live activity.
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        RecyclerView list = messages.findViewById(R.id.chat_recycler_view);
        idleUntil(() -> list.getChildCount() == 2);
        assertEquals("Ann", text(messages.findViewById(R.id.toolbar), R.id.profile_name));
        assertEquals(0, list.getAdapter().getItemViewType(0));
        StickyHeaderDecoration headers = (StickyHeaderDecoration) list.getItemDecorationAt(0);
        // Both messages were sent today, so they share one sticky header, whose text is today's
        // full date.
        assertEquals(headers.getHeader(list, 0), headers.getHeader(list, 1));
        assertEquals(FirechatInit.FULL_DATE_FORMAT.format(new Date()), text(headers.getHeader(list, 0).itemView, R.id.header_text));
        // Opening the chat as Bob marks the chat's last message READ in his chat list.
        assertEquals("READ", read("FireChat/FireUser/" + b + "/chats/" + chatId + "/lastMessage/messageStatus").getValue());

        actOn(list, 0, R.id.menu_copy_message);
        ClipboardManager clipboard = messages.getSystemService(ClipboardManager.class);
        assertEquals("Hello Bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Deleting the second message leaves one row on screen and one message in the database.
        actOn(list, 1, R.id.menu_delete_message);
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals(1, read("FireChat/Chat/" + chatId + "/messages").getChildrenCount());
        messages.finish();

        // The chat list uses the same action id for deleting a whole chat.
        actOn(chats, 0, R.id.menu_delete_message);
        idleUntil(() -> chats.getAdapter().getItemCount() == 1);
        idle(200);
        assertEquals("Cid", text(chats.getChildAt(0), R.id.tv_name));
        // Deleting the chat stores a dislike from Bob for Ann, and she leaves his nearby set.
        assertEquals(false, read("Like/" + b + "/" + a + "/like").getValue());
        assertFalse(DataRepository.getInstance().getNearbyUsers().getValue().containsKey(a));
    }

    @Test
    public void presenceReceiptsEmojiKeyboardAndClearing() {
        AppTestSupport.startApp();
        // Al's presence is kept by the chat provider that is created for the next line.
        String a = signIn("a@presence.x", "Al");
        // The app starts again with A signed in: the provider keeps A's presence
        Robolectric.setupContentProvider(FirechatInit.class, "org.obmeto.mingle.firechatinit");
        signIn("b@presence.x", "Bea");
        String chatId = newChat(a);
        MessagesActivity messages = open(chatId, a);
        TextView presence = messages.findViewById(R.id.last_online);
        assertEquals("Online", presence.getText().toString());
        // Going offline turns Al's presence line into a last-seen time, and the message sent
        // meanwhile shows only the server receipt.
        FirebaseDatabase.getInstance().goOffline();
        send(messages, "Hi");
        assertTrue(presence.getText().toString().startsWith("Last seen at "));
        RecyclerView list = messages.findViewById(R.id.chat_recycler_view);
        assertEquals(R.drawable.message_got_receipt_from_server, receipt(list));
        // Back online, presence returns and the receipt becomes the one from the target.
        FirebaseDatabase.getInstance().goOnline();
        idle(100);
        assertEquals("Online", presence.getText().toString());
        assertEquals(R.drawable.message_got_receipt_from_target, receipt(list));

        ViewGroup panel = messages.findViewById(R.id.whatsapp_panel);
        // The emoji panel is the last child of the input panel.
        View emoji = panel.getChildAt(panel.getChildCount() - 1);
        EmojiEditText input = messages.findViewById(R.id.input);
        View button = messages.findViewById(R.id.emojiButton);
        // Each emoji-button press swaps between the emoji panel and the soft keyboard.
        input.showSoftKeyboard();
        button.performClick();
        assertTrue(emoji.getVisibility() == View.VISIBLE && !input.isSoftKeyboardVisible());
        button.performClick();
        assertTrue(emoji.getVisibility() == View.GONE && input.isSoftKeyboardVisible());
        // A third press shows the emojis again; back then closes them instead of finishing the
        // screen.
        button.performClick();
        messages.onBackPressed();
        assertTrue(emoji.getVisibility() == View.GONE && !messages.isFinishing());

        shadowOf(messages).clickMenuItem(R.id.menu_clear_chat);
        // Clearing empties the list, while the chat node itself stays in the database.
        idleUntil(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(read("FireChat/Chat/" + chatId).exists());
    }

    @Test
    public void theChatListAndAClosedChatFollowTheDatabaseOnce() throws Exception {
        AppTestSupport.startApp();
        String a = signIn("a@once.x", "Ari");
        String b = signIn("b@once.x", "Ben");
        RecyclerView chats = chatList();
        // Ari's new chat gets its first message before Ari is looked up
        String chatId = ref("FireChat/Chat").push().getKey();
        // The chat is written directly rather than through createChat, so its last message exists
        // before Ari's profile is read.
        ref("FireChat/Chat/" + chatId).setValue(new Chat(a, b, chatId, "New chat"));
        ref("FireChat/Chat/" + chatId + "/lastMessage/messageText").setValue("Hi Ben");
        idleUntil(() -> chats.getChildCount() == 1);

        // Signed in again, as when the sign-in is renewed: the chat is still listed once
        String token = GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "b@once.x"))
                .getResult(ApiException.class).getIdToken();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null));
        idle(200);
        assertEquals(1, chats.getAdapter().getItemCount());

        // A closed chat screen no longer follows its messages
        ActivityController<MessagesActivity> closed = Robolectric.buildActivity(MessagesActivity.class, chatIntent(chatId, a)).setup();
        closed.pause().stop().destroy();
        MessagesActivity messages = open(chatId, a);
        send(messages, "Hello Ari");
        idleUntil(() -> ((RecyclerView) messages.findViewById(R.id.chat_recycler_view)).getAdapter().getItemCount() == 1);
        assertEquals(0, ((RecyclerView) closed.get().findViewById(R.id.chat_recycler_view)).getAdapter().getItemCount());
    }

    /**
     * Destroys the previous main screen first, then signs out, so the new screen shows the sign-in
     * button that is clicked. Returns the new uid.
     */
    private String signIn(String email, String name) {
        if (main != null) main.pause().stop().destroy();
        FirebaseAuth.getInstance().signOut();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        main.get().findViewById(R.id.sign_in_button).performClick();
        AppTestSupport.answerSignIn(main.get(), email, name);
        return FirebaseAuth.getInstance().getUid();
    }

    /**
     * Returns the first key among the current user's chats. The result is the new chat only when
     * that user has exactly one chat.
     */
    private String newChat(String other) {
        FirechatInit.createChat(other);
        idle(100);
        return read("FireChat/FireUser/" + FirebaseAuth.getInstance().getUid() + "/chats").getChildren().iterator().next().getKey();
    }

    private static Intent chatIntent(String chatId, String other) {
        return new Intent().putExtra(FirechatInit.INTENT_CHATID, chatId).putExtra(FirechatInit.INTENT_USERID, other);
    }

    /**
     * Builds a chat screen for the chat and the other user, then lets its first reads arrive.
     */
    private static MessagesActivity open(String chatId, String other) {
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class, chatIntent(chatId, other)).setup().get();
        idle(100);
        return activity;
    }

    /**
     * Switches the pager to the second page so the chats fragment exists, then finds it by type.
     */
    private RecyclerView chatList() {
        ((ViewPager) main.get().findViewById(R.id.view_pager)).setCurrentItem(1);
        idle(100);
        return main.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ChatsFragment)
                .findFirst().get().getView().findViewById(R.id.recycler_view);
    }

    /**
     * Types the text and presses send; the short idle lets the write and the list update run.
     */
    private static void send(MessagesActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.input)).setText(text);
        activity.findViewById(R.id.send).performClick();
        idle(50);
    }

    /**
     * A long click starts the adapter's action mode, which the adapter keeps in a static field
     * named actionMode. The test reads that mode by reflection and calls the adapter, which is
     * also the callback, with the menu item.
     */
    private static void actOn(RecyclerView list, int position, int item) {
        list.getChildAt(position).performLongClick();
        ActionMode mode = ReflectionHelpers.getStaticField(list.getAdapter().getClass(), "actionMode");
        ((ActionMode.Callback) list.getAdapter()).onActionItemClicked(mode, mode.getMenu().findItem(item));
        idle(100);
    }

    /**
     * Gives the drawable resource the first row's receipt icon was created from, so a check can
     * name the receipt state.
     */
    private static int receipt(RecyclerView list) {
        ImageView icon = list.getChildAt(0).findViewById(R.id.status_message);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
