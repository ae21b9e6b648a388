/*
 * Keeps the signed-in user's chat list as LiveData, fed by a Firebase Realtime Database query on
 * FireChat/FireUser/<uid>/chats ordered by lastMessage/messageTime. The view model listens to auth
 * changes itself: a signed-in user gets a fresh query with this object as child listener, and
 * signing out detaches the query and empties the list. Child events then add, move to the front,
 * or remove ChatPair entries in one mutable list, re-posting that same list to notify observers.
 * Removals also post the deleted Chat on a separate event that the UI clears with
 * chatDeleteHandled. onCleared detaches both listeners, since FirebaseAuth and the query hold this
 * object.
 */
package org.obmeto.firechat;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.LinkedList;
import java.util.List;

import org.obmeto.firechat.models.Chat;
import org.obmeto.firechat.models.ChatPair;
import org.obmeto.firechat.models.FireUser;

public class ChatFragmentViewModel extends ViewModel implements FirebaseAuth.AuthStateListener, ChildEventListener {
    /**
     * Holds a LinkedList from the constructor on; handlers mutate it in place and call setValue
     * with the same instance to wake observers.
     */
    private final MutableLiveData<List<ChatPair>> chatListData = new MutableLiveData<>();
    /**
     * Null means no pending deletion; a posted Chat stays until chatDeleteHandled resets it, so an
     * observer that subscribes later still receives it.
     */
    private final MutableLiveData<Chat> chatDeletedEvent = new MutableLiveData<>();

    private Query firebaseChatQuery;

    public ChatFragmentViewModel() {
        // FirebaseAuth also calls the listener once on registration, so a user already signed in
        // gets the first query through onAuthStateChanged.
        FirebaseAuth.getInstance().addAuthStateListener(this);

        chatListData.setValue(new LinkedList<>());
        chatDeletedEvent.setValue(null);
    }

    LiveData<List<ChatPair>> getChatListData() {
        return chatListData;
    }
    LiveData<Chat> getChatDeleted() {
        return chatDeletedEvent;
    }
    void chatDeleteHandled() {
        chatDeletedEvent.setValue(null);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        FirebaseAuth.getInstance().removeAuthStateListener(this);
        if (firebaseChatQuery != null) {
            firebaseChatQuery.removeEventListener(this);
        }
    }


    @Override
    public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
        if (firebaseAuth.getUid() != null) {
            FirechatInit.createUser();
            // Each auth change with a user builds a new query; the previous one and its chats go
            // first, so the handlers run on one query only.
            if (firebaseChatQuery != null) {
                firebaseChatQuery.removeEventListener(this);
                //noinspection ConstantConditions
                chatListData.getValue().clear();
                chatListData.setValue(chatListData.getValue());
            }
            // Each arriving pair is inserted at index 0, so when results come back in query order
            // the chat with the latest message time ends up on top.
            firebaseChatQuery = FirebaseDatabase.getInstance().getReference("FireChat/FireUser")
                    .child(firebaseAuth.getUid())
                    .child("chats")
                    .orderByChild("lastMessage/messageTime");
            firebaseChatQuery.addChildEventListener(this);
        } else {
            if (firebaseChatQuery != null) firebaseChatQuery.removeEventListener(this);
            //noinspection ConstantConditions
            if (chatListData.getValue() != null) {
                //noinspection ConstantConditions
                chatListData.getValue().clear();
            }
            chatListData.setValue(chatListData.getValue()); // To notify chatListData clearance
        }
    }


    @Override
    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String ignored) {
        // Snapshots that don't map to a Chat, or that lack a chat id, are skipped.
        Chat chat = dataSnapshot.getValue(Chat.class);
        if (chat != null) {
            if (chat.getChatId() == null) {
                return;
            }
            // A chat with no other user is handed to FirechatInit.deleteChat under its database
            // key.
            if (FirechatInit.cleanString(chat.findOtherUser(FirebaseAuth.getInstance().getUid())).length() == 0) {
                FirechatInit.deleteChat(dataSnapshot.getKey());
            }
            // The pair enters the list only when the person lookup calls back, and it goes in at
            // index 0.
            FirechatInit.getChatPerson(chat, new FirechatInit.FireChatCallback<FireUser.Info>() {
                @Override
                public void result(FireUser.Info userData) {
                    List<ChatPair> chatList = chatListData.getValue();
                    if (chatList != null) {
                        chatList.add(0, new ChatPair(chat.getChatId(), chat, userData));
                    }
                    chatListData.setValue(chatList);
                }
            });
        }
    }

    @Override
    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String ignored) {
        Chat chat = dataSnapshot.getValue(Chat.class);
        if (chat != null) {
            if (chat.getChatId() == null) {
                return;
            }
            List<ChatPair> chatList = chatListData.getValue();
            if (chatList != null) {
                // Pairs are matched by chat id only. A chat whose person lookup has not added it
                // yet is left to that lookup.
                int index = chatList.indexOf(new ChatPair(chat.getChatId(), null, null));
                if (index < 0) {
                    return;
                }
                // Removing and reinserting at index 0 moves the updated chat to the top and keeps
                // the person info fetched on add; for example [A, B, C] with B changed becomes
                // [B', A, C].
                ChatPair oldChatPair = chatList.remove(index);
                chatList.add(0, new ChatPair(chat.getChatId(), chat, oldChatPair.getUserInfo()));
            }
            chatListData.setValue(chatList);
        }
    }

    @Override
    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
        Chat chat = dataSnapshot.getValue(Chat.class);
        if (chat != null) {
            if (chat.getChatId() == null) {
                return;
            }
            List<ChatPair> chatList = chatListData.getValue();
            if (chatList != null) {
                // Removes the pair that ChatPair equality matches; if none matches the list stays
                // as it was.
                chatList.remove(new ChatPair(chat.getChatId(), chat, null));
            }
            chatListData.setValue(chatList);

            // The deletion event is posted even when no pair was removed.
            chatDeletedEvent.setValue(chat);
        }
    }


    @Override
    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {
        //Ignored
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {
        // Errors are only printed; the list keeps its last contents.
        databaseError.toException().printStackTrace();
    }
}
