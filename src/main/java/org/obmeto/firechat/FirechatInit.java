/*
 * Acts as a ContentProvider so the platform creates it at process start. Its onCreate keeps the
 * application context, creates two notification channels and enables offline persistence for
 * Firebase Realtime Database. For a user already signed in, it also writes the FCM token and
 * tracks lastOnline. The provider data methods do nothing; the rest are static helpers that read
 * and write two trees, FireChat/FireUser/<uid> and FireChat/Chat/<chatId>. Each write goes through
 * one multi-path updateChildren so that both copies change together. Helpers that use application,
 * such as createChat and showToast, depend on onCreate having run first.
 */
package org.obmeto.firechat;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.obmeto.buddyutils.BaseApplication;
import org.obmeto.firechat.models.Chat;
import org.obmeto.firechat.models.FireUser;
import org.obmeto.firechat.models.Message;

/**
 * Dealing with loading persistence of data for the library + provides static helper functions + interface callbacks
 */
public final class FirechatInit extends ContentProvider {

    // FIREBASE DATABASE CONSTANTS
    public static final String LOG_FIRECHAT = "firechat";
    /**
     * Intent extra keys under which ChatsFragmentAdapter passes the chat and the other user's id
     * to MessagesActivity.
     */
    public static final String INTENT_CHATID = "intentChatId";
    public static final String INTENT_USERID = "intentUserId";
    /**
     * Root paths for per-user data and for shared chat data; the remaining constants are child
     * keys beneath them.
     */
    public static final String FIREUSER_PATH = "FireChat/FireUser";
    public static final String CHAT_PATH = "FireChat/Chat";
    public static final String INFO = "info";
    public static final String FCMTOKEN = "fcmToken";
    public static final String CHATS = "chats";
    public static final String MESSAGES = "messages";
    public static final String LASTMESSAGE = "lastMessage";
    public static final String LASTONLINE = "lastOnline";
    public static final String PARTICIPANTS = "participants";

    /**
     * Locale.US keeps month names and AM/PM markers fixed whatever the device locale.
     */
    public static final SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat("d MMMM yyyy", Locale.US);
    public static final SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("d/MM/yy", Locale.US);
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a", Locale.US);

    @SuppressLint("StaticFieldLeak")
    static Context application;

    @SuppressLint("SuspiciousIndentation")
    @Override
    public boolean onCreate() {
        // Get the context
        application = getContext();

        // Notification channels exist only from API 26 (O). Once a channel id exists, its sound,
        // lights and vibration stay fixed for that install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel;
            notificationChannel = new NotificationChannel("firechat_message", "Messages", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Notification for new messages received");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(application, R.color.colorPrimary));
            notificationChannel.enableVibration(true);

            Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + application.getPackageName() + "/" + R.raw.firechat_message);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();

            notificationChannel.setSound(soundUri, audioAttributes);

            // The pattern waits 0 ms, vibrates 800 ms, then pauses 100 ms; the chat channel below
            // repeats the pulse twice.
            notificationChannel.setVibrationPattern(new long[]{0, 800, 100});
            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);

            notificationChannel = new NotificationChannel("firechat_chat", application.getString(R.string.firechat_new_chat), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Notification for " + application.getString(R.string.firechat_new_chat));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(application, R.color.colorPrimary));
            notificationChannel.enableVibration(true);

            soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + application.getPackageName() + "/" + R.raw.firechat_chat);

            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();

            notificationChannel.setSound(soundUri, audioAttributes);

            notificationChannel.setVibrationPattern(new long[]{0, 800, 100, 800, 100});
            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);
        }

        // Persistence must be enabled before any other use of the database instance, which is why
        // it comes before every reference below.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);

        final String myUserId = FirebaseAuth.getInstance().getUid();

        // Runs only for a user already signed in when the provider is created.
        if(myUserId != null) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String token = instanceIdResult.getToken();
                    FirebaseDatabase.getInstance().getReference().child(FIREUSER_PATH).child(myUserId).child(INFO).child(FCMTOKEN).setValue(token);
                }
            });

            // Keeps the user's own node cached locally even when no listener is attached.
            FirebaseDatabase.getInstance().getReference().child(FIREUSER_PATH).child(myUserId).keepSynced(true);

            final DatabaseReference lastOnlineRef = FirebaseDatabase.getInstance().getReference().child(FIREUSER_PATH).child(myUserId).child(INFO).child(LASTONLINE);

            // .info/connected becomes true each time the client connects. Each connect writes -1
            // (read as online by the adapter) and registers a fresh onDisconnect, because a
            // server-side disconnect write fires once per connection. Example: connect gives -1,
            // losing the network makes the server store its timestamp, and reconnecting gives -1
            // again.
            FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    Boolean connected = snapshot.getValue(Boolean.class);
                    if (connected != null && connected) {
                        lastOnlineRef.setValue(-1); // Means is online

                        lastOnlineRef.onDisconnect().setValue(ServerValue.TIMESTAMP);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    error.toException().printStackTrace();
                }
            });
        }

        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo providerInfo) {
        if (providerInfo == null) {
            throw new NullPointerException("FirechatInit ProviderInfo cannot be null.");
        }
        // The authority must be derived from the application's id, not the library's package name
        if ("org.obmeto.firechat.FirechatInit".equals(providerInfo.authority)) {
            // Provider authorities must be unique across installed apps, so a fixed library
            // authority would clash between apps using it.
            throw new IllegalStateException("Incorrect provider authority in manifest. Most"
                    + " likely due to a "
                    + "missing applicationId variable in application's build.gradle.");
        }
        super.attachInfo(context, providerInfo);
    }

    /**
     * The provider serves no data; all the data methods are stubs returning 0 or null.
     */
    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {return null;}

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }

    /**
     * === STATIC METHODS ===
     */

    public  interface FireChatCallback<T>{
        /**
         * Receives the result of an asynchronous database read.
         */
        void result(T result);
    }

    /**
     * Creates a new chat, and add to database
     *
     * @param otherUserId User's Id to open chat with
     */
    public static void createChat(final String otherUserId) {
        isFriend(otherUserId, new FireChatCallback<String>() { // If 0 is returned, can add friend as null string is error
            @Override
            public void result(String result) {
                // "0" means no chat with this user exists yet; a chat id means one exists and
                // nothing is created; null means an error or an invalid user. The placeholder text
                // passed here is the same string the adapter checks to suppress receipt icons.
                if(result != null && result.equals("0")) {
                    // push() generates a unique key on the client without a network round trip.
                    final String chatId = FirebaseDatabase.getInstance().getReference(CHAT_PATH).push().getKey();
                    Chat chat = new Chat(FirebaseAuth.getInstance().getUid(), otherUserId, chatId, application.getString(R.string.firechat_new_chat));

                    final Map<String, Object> childUpdates = new HashMap<>();
                    // The chat is written under the current user's chats and the shared chat tree
                    // only; the other user's node is not touched here.
                    childUpdates.put("/" + FIREUSER_PATH + "/" + FirebaseAuth.getInstance().getUid() + "/" + CHATS + "/" + chatId, chat);
                    childUpdates.put("/" + CHAT_PATH + "/" + chatId, chat);

                    FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates);
                }
            }
        });
    }

    /**
     * Checks whether other user is already in your chat
     * If null is returned, there is firebase error
     * Return the chat's ID of the existing friend
     */
    public static void isFriend(final String userId, final FireChatCallback<String> callback) {
        // Not being signed in, or asking about one's own id, both yield null.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            callback.result(null);
            return;
        }

        final String myUserId = FirebaseAuth.getInstance().getUid();
        if (myUserId == null || myUserId.equals(userId)) {
            callback.result(null);
            return;
        }

        // One read of the current user's chats; it returns the key of the first chat whose
        // participants contain userId. Example: chats {c1: participants {me, bob}} with userId bob
        // gives "c1".
        FirebaseDatabase.getInstance().getReference(FIREUSER_PATH + "/" + myUserId + "/" + CHATS).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Log.v(LOG_FIRECHAT, FirechatInit.getTrace() + ": " + snapshot.getKey());
                for (DataSnapshot ds : snapshot.getChildren()) {
                    Chat chat = ds.getValue(Chat.class);
                    if (chat == null || chat.getParticipants() == null) continue;

                    if (chat.getParticipants().containsKey(userId)) {
                        callback.result(ds.getKey());
                        return;
                    }
                }

                callback.result("0");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                error.toException().printStackTrace();
                callback.result(null);
            }
        });
    }

    /**
     * Deletes a chat from database
     *
     * @param chatId Chat's ID to be deleted
     */
    public static Task<Void> deleteChat(final String chatId) {
        // Returns null instead of a Task for a blank id or no signed-in user, so callers must
        // allow for null.
        if (cleanString(chatId).length() == 0) {
            return null;
        }

        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return null;
        }

        String myUserId = FirebaseAuth.getInstance().getUid();

        Map<String, Object> childUpdates = new HashMap<>();
        // Writing null deletes a node: this removes the chat from the current user's list and the
        // shared tree, not from the other user's list.
        childUpdates.put("/" + FIREUSER_PATH + "/" + myUserId + "/" + CHATS + "/" + chatId, null);
        childUpdates.put("/" + CHAT_PATH + "/" + chatId, null);

        return FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates);
    }

    /**
     * Deletes an account from database
     */
    public static void deleteAccount() {
        final String myUserId = FirebaseAuth.getInstance().getUid();
        if (myUserId == null) {
            return;
        }

        // Reads the user's own node to collect chat ids, then deletes those chats and the user
        // node in one update. Sign-out happens only after that write succeeds.
        FirebaseDatabase.getInstance().getReference(FIREUSER_PATH).child(myUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                FireUser fireUser = snapshot.getValue(FireUser.class);
                Map<String, Object> childUpdates = new HashMap<>();
                if (fireUser != null && fireUser.getChats() != null) {
                    for (String chatId : fireUser.getChats().keySet()) {
                        childUpdates.put("/" + CHAT_PATH + "/" + chatId, null);
                    }
                }

                childUpdates.put("/" + FIREUSER_PATH + "/" + myUserId, null);

                FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        FirebaseAuth.getInstance().signOut();
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                error.toException().printStackTrace();
            }
        });
    }

    /**
    * Writes the current user's name, photo and FCM token to the database
    */
    static void createUser() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if (firebaseUser == null) {
            return;
        }

        final String myUserId = FirebaseAuth.getInstance().getUid();
        String name = firebaseUser.getDisplayName();
        // An empty string is stored when the account has no photo.
        String photo = firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString() : "";
        final Map<String, Object> updateProfile = new HashMap<>();

        updateProfile.put("/" + FIREUSER_PATH + "/" + myUserId + "/" + INFO + "/name", name);
        updateProfile.put("/" + FIREUSER_PATH + "/" + myUserId + "/" + INFO + "/photoUrl", photo);

        // Name and photo are written immediately below; when the token arrives, the same map plus
        // the token is written again.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.getToken();
                updateProfile.put("/" + FIREUSER_PATH + "/" + myUserId + "/" + INFO + "/" + FCMTOKEN, token);
                FirebaseDatabase.getInstance().getReference().updateChildren(updateProfile);
            }
        });
        FirebaseDatabase.getInstance().getReference().updateChildren(updateProfile);
    }

    /**
     * Sends a message to a chat ID
     *
     * @param chatId      chat to send the message to
     * @param message     message to be sent
     * @param recipientId Receiving user ID
     */
    static void sendMessage(String chatId, String message, String recipientId) {
        // Blank or null arguments are rejected after trimming, though the stored text keeps its
        // original spacing.
        if (cleanString(message).length() == 0 || cleanString(chatId).length() == 0 || cleanString(recipientId).length() == 0) {
            return;
        }

        String myUserId = FirebaseAuth.getInstance().getUid();
        if (myUserId == null) {
            return;
        }

        // The message is stored three times, as the last message in the sender's chat entry and in
        // the shared chat, and under messages. Its time comes from the device clock.
        String key = FirebaseDatabase.getInstance().getReference(CHAT_PATH).child(chatId).child(MESSAGES).push().getKey();
        Message msg = new Message(chatId, key);

        msg.setMessageStatus(Message.Status.SENT);
        msg.setMessageText(message);
        msg.setRecipientId(recipientId);
        msg.setMessageTime(new Date().getTime());

        Map<String, Object> update = new HashMap<>();
        update.put("/" + FIREUSER_PATH + "/" + myUserId + "/" + CHATS + "/" + chatId + "/" + LASTMESSAGE, msg);
        update.put("/" + CHAT_PATH + "/" + chatId + "/" + LASTMESSAGE, msg);
        update.put("/" + CHAT_PATH + "/" + chatId + "/" + MESSAGES + "/" + msg.getMessageId(), msg);

        FirebaseDatabase.getInstance().getReference().updateChildren(update);
    }

    /**
     * Fetches the other user's info for a chat
     *
     * @param chat   Chat to get other person
     * @param chatPersonCallback receives the other user's info
     */
    static void getChatPerson(final Chat chat, final FireChatCallback<FireUser.Info> chatPersonCallback) {
        // With no other participant, or no info for them, the chat is deleted and the callback is
        // never called; on a read error it is not called either.
        String personId = chat.findOtherUser(FirebaseAuth.getInstance().getUid());
        if (personId == null) {
            deleteChat(chat.findChatId());
            return;
        }

        FirebaseDatabase.getInstance().getReference(FIREUSER_PATH).child(personId).child("info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                FireUser.Info fireUserInfo = snapshot.getValue(FireUser.Info.class);

                if (fireUserInfo == null) {
                    deleteChat(chat.findChatId()); // No fireuser found, delete chat
                } else {
                    chatPersonCallback.result(fireUserInfo);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                error.toException().printStackTrace();
            }
        });
    }

    /**
     * Formats the time of a message: time of day within the last 24 hours, short date otherwise
     *
     * @param time Time of the message
     * @return formatted date time string
     */
    static String formatDateTime(long time) {
        // A message older than the 24-hour span is shown in d/MM/yy form; anything newer,
        // including a future time that gives a negative difference, is shown in h:mm a form.
        long timeDiff = (new Date().getTime() - time);
        // Message is older than 24 hours
        if (timeDiff > BaseApplication.MSEC_DAY) {
            return SHORT_DATE_FORMAT.format(time);
        }

        return TIME_FORMAT.format(time);
    }

    /**
     * Maps null to "" and trims, so callers can test blankness with length() == 0.
     */
    static String cleanString(String message) {
        if (message == null) return "";
        return message.trim();
    }

    /**
     * Copies the message to clipboard
     */
    static void copyToClipboard(Context context, String msg) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("FirechatMessage", msg);

        // Throws NullPointerException if the clipboard service is unavailable.
        Objects.requireNonNull(clipboard).setPrimaryClip(clipData);
    }

    /**
     * Show toast message
     */
    static void showToast(final String message) {
        if(application == null) {
            return;
        }

        // Posting to the main looper lets Firebase callbacks and other threads show toasts, since
        // a Toast needs a looper thread.
        new Handler(application.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(application, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * For debugging
     * @return previous function call
     */
    static String getTrace() {
        // Element 0 is getTrace itself and element 1 is its caller. Example: a caller in a.b.C
        // gives "C: method() [n] - ".
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        String methodName = stackTraceElements[1].getMethodName();
        String className = stackTraceElements[1].getClassName();
        int lineNumber = stackTraceElements[1].getLineNumber();

        String shortClassName = className.substring(className.lastIndexOf('.') + 1);
        return shortClassName + ": " + methodName + "() [" + lineNumber + "] - ";
    }
}
