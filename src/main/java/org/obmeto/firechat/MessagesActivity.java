/*
 * Shows one conversation between the signed-in user and another user, kept live by three realtime
 * database listeners. onCreate reads the chat and user ids from the launching intent and closes
 * the screen if either is empty or nobody is signed in. It then listens to the other user's info
 * to fill the toolbar and lastOnlineTime, to the chat's participants to close and delete the chat
 * once fewer than two remain, and to the messages node to append rows to the list shared with
 * MessagesAdapter. The adapter reads lastOnlineTime back from this activity to choose receipt
 * icons. The current user's last-message status for this chat is written as READ on create and
 * again on each pause, and onDestroy detaches the listeners.
 */
package org.obmeto.firechat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.instachat.emojilibrary.model.layout.EmojiCompatActivity;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.obmeto.buddyutils.views.AutoImageView;
import org.obmeto.firechat.models.FireUser;
import org.obmeto.firechat.models.Message;
import org.obmeto.firechat.views.WhatsAppPanel;

public class MessagesActivity extends EmojiCompatActivity {
    /**
     * Static, so one intent is shared by every instance and is set from outside this class; while
     * it is null, tapping the profile header does nothing.
     */
    @Nullable public static Intent openOnProfileClickIntent;

    private String currentChat;
    private String otherUser;
    private AutoImageView profileImage;
    private TextView profileName;
    private TextView lastOnline;
    private RecyclerView recyclerView;
    private MessagesAdapter messagesAdapter;
    private ArrayList<Message> messagesList;
    /**
     * Stays 0 until the first info snapshot arrives. 0 hides the label, a positive value is a time
     * shown formatted, and a negative value means online. MessagesAdapter reads this field while
     * binding outgoing rows.
     */
    public long lastOnlineTime;
    private ValueEventListener infoListener;
    private ValueEventListener participantsListener;
    private ChildEventListener messagesListener;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces the light theme on this screen whatever the system night mode is.
        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.firechat_activity_messages);
        setSupportActionBar(findViewById(R.id.toolbar));

        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        View profileImageContainer = findViewById(R.id.profile_image_container);

        profileImage = findViewById(R.id.profile_image);
        profileName = findViewById(R.id.profile_name);
        lastOnline = findViewById(R.id.last_online);
        lastOnline.setVisibility(View.GONE);

        // The adapter holds this same list, not a copy made here, so every add or remove below
        // must be followed by a notify call.
        messagesList = new ArrayList<>();
        messagesAdapter = new MessagesAdapter(messagesList);
        recyclerView = findViewById(R.id.chat_recycler_view);
        recyclerView.setAdapter(messagesAdapter);
        // The sticky day headers take their grouping from the adapter's getHeaderId.
        recyclerView.addItemDecoration(new StickyHeaderDecoration(messagesAdapter));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        // Stacking from the end keeps a short conversation pinned to the bottom, next to the input
        // panel.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        currentChat = getIntent().getStringExtra("intentChatId");
        otherUser = getIntent().getStringExtra("intentUserId");

        // Every listener and path below needs these ids and the user id. Returning early leaves
        // infoListener null, which onDestroy checks before detaching anything.
        if (currentChat==null || currentChat.length()==0 || otherUser==null || otherUser.length()==0 || FirebaseAuth.getInstance().getUid()==null) {
            finish();
            return;
        }

        profileImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (openOnProfileClickIntent!=null) {
                    // Each tap overwrites the extras on the shared static intent with this chat's
                    // ids.
                    openOnProfileClickIntent.putExtra("intentUserId", otherUser);
                    openOnProfileClickIntent.putExtra("intentChatId", currentChat);
                    startActivity(openOnProfileClickIntent);
                }
            }
        });

        WhatsAppPanel whatsAppPanel = findViewById(R.id.whatsapp_panel);
        whatsAppPanel.setData(this, new WhatsAppPanel.PanelEventListener() {
            @Override
            public void onSendClicked (String text) {
                FirechatInit.sendMessage(currentChat, text, otherUser);
                // Ends any message-selection mode, so the context bar does not stay open once the
                // new message arrives.
                if (MessagesAdapter.actionMode != null) {
                    MessagesAdapter.actionMode.finish();
                }
            }

            @Override
            public void onPhotoClicked () {
                // A photo tap only ends the selection mode; nothing is sent from here.
                if (MessagesAdapter.actionMode != null) {
                    MessagesAdapter.actionMode.finish();
                }
            }
        });

        // Fires once with the current value and again on every change, until it is removed in
        // onDestroy.
        infoListener = FirebaseDatabase.getInstance().getReference("FireChat/FireUser").child(otherUser)
                .child("info").addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange (@NonNull DataSnapshot dataSnapshot) {
                FireUser.Info info = dataSnapshot.getValue(FireUser.Info.class);

                // Null info means the other user's node is gone, so the chat is deleted and the
                // screen closes.
                if (info==null) {
                    FirechatInit.deleteChat(currentChat);
                    finish();
                    return;
                }

                profileImage.setImage(info.getPhotoUrl());
                profileName.setText(info.getName());

                if (info.getLastOnline()==0) {
                    lastOnline.setVisibility(View.GONE);
                }
                 else {
                     if (info.getLastOnline()>0) {
                         lastOnline.setText(getString(R.string.firechat_last_online_at)+" "+FirechatInit.formatDateTime(info.getLastOnline()));
                     }
                     else {
                         lastOnline.setText(R.string.firechat_online);
                     }
                    lastOnline.setVisibility(View.VISIBLE);
                }

                // Stored before the full refresh because the receipt icon of every outgoing row
                // depends on it.
                lastOnlineTime = info.getLastOnline();
                Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
            }

            @Override
            public void onCancelled (@NonNull DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
            }
        });

        participantsListener = FirebaseDatabase.getInstance().getReference("FireChat/Chat").child(currentChat).child("participants")
                .addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange (@NonNull DataSnapshot dataSnapshot) {
                // Only the number of entries matters. With one participant left, for example, the
                // size is 1, so the chat is deleted and the screen closes.
                Map<String, Boolean> participants = dataSnapshot
                        .getValue(new GenericTypeIndicator<HashMap<String, Boolean>>(){});

                if (participants==null || participants.size()<2) {
                    FirechatInit.deleteChat(currentChat);
                    finish();
                }
            }

            @Override
            public void onCancelled (@NonNull DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
            }
        });

        // Ordering by key makes the first onChildAdded calls arrive in key order, so the list
        // fills in that order.
        messagesListener = FirebaseDatabase.getInstance().getReference("FireChat/Chat").child(currentChat).child("messages")
                .orderByKey().addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded (@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Message message = dataSnapshot.getValue(Message.class);
                if (message==null) {
                    return;
                }

                // ArrayList.add returns true, so every non-null message is appended as the last
                // row and scrolled into view.
                if (messagesList.add(message)) {
                    messagesAdapter.notifyItemInserted(messagesList.size() - 1);
                    recyclerView.smoothScrollToPosition(messagesList.size() - 1);
                }
            }

            // Edits are not applied; a row keeps the content it had when first added.
            @Override
            public void onChildChanged (@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved (@NonNull DataSnapshot dataSnapshot) {
                Message message = dataSnapshot.getValue(Message.class);
                if (message==null) {
                    return;
                }

                // Removes the first list entry that equals the snapshot's Message under
                // Message.equals. The list does not record the index, so the whole list is
                // refreshed.
                if (messagesList.remove(message)) {
                    Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
                }
            }

            @Override
            public void onChildMoved (@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled (@NonNull DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
            }
        });

        // The user id was checked non-null by the guard above, so this runs only when a user is
        // signed in.
        FirebaseDatabase.getInstance().getReference("FireChat/FireUser").child(FirebaseAuth.getInstance()
                .getUid()).child("chats").child(currentChat).child("lastMessage").child("messageStatus")
                .setValue(Message.Status.READ);
    }

    private void clearChat() {
        // Deleting the whole messages node also fires onChildRemoved for each message, and that
        // empties the list on screen.
        FirebaseDatabase.getInstance().getReference("FireChat/Chat").child(currentChat)
                .child("messages").removeValue();

        Toast.makeText(this, getString(R.string.firechat_all_messages_deleted), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause () {
        // Checked again because the user may have signed out while the chat was open. Writing READ
        // on leaving also covers messages that arrived during the visit.
        if (FirebaseAuth.getInstance().getUid()!=null) {
            FirebaseDatabase.getInstance().getReference("FireChat/FireUser").child(FirebaseAuth.getInstance().getUid())
                    .child("chats").child(currentChat).child("lastMessage").child("messageStatus")
                    .setValue(Message.Status.READ);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy () {
        // The listeners go with the screen, so a closed chat no longer reacts to remote changes
        if (infoListener != null) {
            // Uses the same paths and the same orderByKey query as in onCreate, so each listener
            // is detached from the location it was added to.
            FirebaseDatabase.getInstance().getReference("FireChat/FireUser").child(otherUser)
                    .child("info").removeEventListener(infoListener);
            FirebaseDatabase.getInstance().getReference("FireChat/Chat").child(currentChat).child("participants")
                    .removeEventListener(participantsListener);
            FirebaseDatabase.getInstance().getReference("FireChat/Chat").child(currentChat).child("messages")
                    .orderByKey().removeEventListener(messagesListener);
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.firechat_menu_chat, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts like the back button.
            super.onBackPressed();
        }

        else if (item.getItemId() == R.id.menu_delete_chat) {
            // Deletes the chat and closes the screen at once, so the listeners above are detached
            // in onDestroy.
            FirechatInit.deleteChat(currentChat);
            finish();
        }

        else if (item.getItemId() == R.id.menu_clear_chat) {
            clearChat();
        }

        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }
}
