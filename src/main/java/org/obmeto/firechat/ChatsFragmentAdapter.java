/*
 * Shows a list of chats, each paired with the other user's info, as RecyclerView rows, and lets a
 * long press start a contextual action mode for selecting and deleting chats. onBindViewHolder
 * hides the row and fills in the last message and its time. It then hands off to fillChatPerson,
 * which sets the name and photo, picks a receipt icon and makes the row visible again. The
 * ViewHolder click handlers and the ActionMode callbacks share selectedChats and the static
 * actionMode. onDestroyActionMode redraws the selected rows and empties the selection.
 */
package org.obmeto.firechat;

import static org.obmeto.firechat.FirechatInit.INTENT_CHATID;
import static org.obmeto.firechat.FirechatInit.INTENT_USERID;
import static org.obmeto.firechat.FirechatInit.cleanString;
import static org.obmeto.firechat.FirechatInit.formatDateTime;
import static org.obmeto.firechat.FirechatInit.showToast;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obmeto.buddyutils.views.AutoImageView;
import org.obmeto.firechat.models.Chat;
import org.obmeto.firechat.models.ChatPair;
import org.obmeto.firechat.models.FireUser;
import org.obmeto.firechat.models.Message;

public class ChatsFragmentAdapter extends RecyclerView.Adapter<ChatsFragmentAdapter.ViewHolder> implements
        ActionMode.Callback {
    /**
     * Held by reference, not copied, so the owner's changes show up here; onBindViewHolder also
     * removes entries from this same list.
     */
    private final List<ChatPair> chatList;

    /**
     * Maps each selected chat to the adapter position it had when it was toggled on.
     * onBindViewHolder uses the position to highlight only that row, and onDestroyActionMode uses
     * it to redraw the row.
     */
    private final Map<Chat, Integer> selectedChats;

    /**
     * Static, so one action mode is shared by every adapter instance; non-null means multiselect
     * is active.
     */
    private static ActionMode actionMode;

    ChatsFragmentAdapter(List<ChatPair> chats) {
        this.chatList = chats;
        this.selectedChats = new HashMap<>();
        // A new adapter ends any mode left over from an earlier one. Finishing it runs
        // onDestroyActionMode on the callback that started it, which resets the static field.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.firechat_adapter_chats, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // fillChatPerson returns early when the user info is null or the chat has no last message,
        // and in those cases the row stays GONE.
        holder.itemView.setVisibility(View.GONE); // shown again once the chat person is filled in

        final Chat chat = chatList.get(holder.getAdapterPosition()).getChat();

        // A chat without an id is dropped from the shared list and its row stays hidden.
        if (chat.getChatId() == null) {
            chatList.remove(holder.getAdapterPosition());
            return;
        }

        // Needs both the key and a matching position, so a recycled holder bound to another
        // position is never shown as selected.
        holder.itemView.setSelected(selectedChats.containsKey(chat) && selectedChats.get(chat) == position);

        if (chat.getLastMessage() != null) {
            final Message lastMessage = chat.getLastMessage();
            holder.tvLastMessage.setText(cleanString(lastMessage.getMessageText()));
            holder.tvTime.setText(cleanString(formatDateTime(lastMessage.getMessageTime())));

            // Unread incoming messages are emphasised: if the recipient is the current user and
            // the status is anything but READ (e.g. SENT), the text turns bold and the time takes
            // the received colour.
            if (cleanString(lastMessage.getRecipientId()).equals(FirebaseAuth.getInstance().getUid())
                    && lastMessage.getMessageStatus() != Message.Status.READ) {
                holder.tvLastMessage.setTypeface(null, Typeface.BOLD);
                holder.tvTime.setTextColor(holder.tvTime.getContext().getResources().getColor(R.color.firechat_chat_received));
            } else {
                holder.tvLastMessage.setTypeface(null, Typeface.NORMAL);
                holder.tvTime.setTextColor(holder.tvTime.getContext().getResources().getColor(R.color.firechat_secondary_text));
            }

        } else {
            // Every property is reset because holders are recycled and would otherwise keep the
            // previous chat's text, weight, colour and receipt icon.
            holder.tvLastMessage.setText("");
            holder.tvTime.setText("");
            holder.tvLastMessage.setTypeface(null, Typeface.NORMAL);
            holder.tvTime.setTextColor(holder.tvTime.getContext().getResources().getColor(R.color.firechat_secondary_text));
            holder.tvLastMessage.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }

        fillChatPerson(chatList.get(holder.getAdapterPosition()).getUserInfo(), holder, chat);
    }


    @Override
    public int getItemCount() {
        return chatList.size();
    }

    private void fillChatPerson(FireUser.Info info, ViewHolder holder, Chat chat) {
        if (info == null || holder == null) {
            return;
        }
        holder.profileImage.setImage(info.getPhotoUrl());
        holder.tvName.setText(cleanString(info.getName()));

        if (chat == null || chat.getLastMessage() == null) {
            return;
        }

        Message lastMessage = chat.getLastMessage();

        // No icon is shown for an empty recipient, an incoming message or the new-chat placeholder
        // text. For outgoing messages, lastOnline -1 means the other user is online. A value of 0
        // or more but no later than the message time means they were offline when it was sent.
        // Example: lastOnline 1000 and message time 2000 give the server-receipt icon, while -1 or
        // 3000 give the target-receipt icon.
        if (cleanString(lastMessage.getRecipientId()).length() == 0
                || lastMessage.getRecipientId().equals(FirebaseAuth.getInstance().getUid())
                || cleanString(lastMessage.getMessageText()).equals(holder.itemView.getContext().getString(R.string.firechat_new_chat))) {
            holder.tvLastMessage.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            long lastOnline = info.getLastOnline();
            if (lastOnline >= 0 && lastOnline <= lastMessage.getMessageTime()) {
                holder.tvLastMessage.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.message_got_receipt_from_server, 0, 0, 0);
            } else {
                holder.tvLastMessage.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.message_got_receipt_from_target, 0, 0, 0);
            }
        }

        holder.itemView.setVisibility(View.VISIBLE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {
        final AutoImageView profileImage;
        final TextView tvName;
        final TextView tvLastMessage;
        final TextView tvTime;

        ViewHolder(View view) {
            super(view);
            profileImage = view.findViewById(R.id.profile_image);
            tvName = view.findViewById(R.id.tv_name);
            tvLastMessage = view.findViewById(R.id.tv_last_msg);
            tvTime = view.findViewById(R.id.tv_time);

            view.setOnLongClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public boolean onLongClick(View view) {
            // Starting an action mode needs an AppCompatActivity context, and NO_POSITION means
            // the holder is no longer bound to an item, so both cases decline the press.
            if (!(view.getContext() instanceof AppCompatActivity) || getAdapterPosition() == RecyclerView.NO_POSITION) {
                return false;
            }

            // The first long press opens the mode, which calls onCreateActionMode, and starts from
            // an empty selection.
            if (actionMode == null) {
                actionMode = ((AppCompatActivity)view.getContext()).startActionMode(ChatsFragmentAdapter.this);
                selectedChats.clear();
            }

            // startActionMode can return null, in which case nothing is selected.
            if (actionMode == null) return false;

            // Toggle the clicked chat in the selection

            ChatPair chatPair = chatList.get(getAdapterPosition());

            // Toggles the chat: the title always shows the current selection count, and the row's
            // selected state follows the map.
            if (selectedChats.containsKey(chatPair.getChat())) {
                selectedChats.remove(chatList.get(getAdapterPosition()).getChat());

                actionMode.setTitle(String.valueOf(selectedChats.size()));
                view.setSelected(false);
            } else {
                selectedChats.put(chatList.get(getAdapterPosition()).getChat(), getAdapterPosition());

                actionMode.setTitle(String.valueOf(selectedChats.size()));
                view.setSelected(true);
            }

            // Deselecting the last chat closes the mode, so onDestroyActionMode runs and resets
            // the shared state.
            if (selectedChats.size() == 0 && actionMode != null) actionMode.finish();
            return true;
        }

        @Override
        public void onClick(View view) {
            // While multiselect is active, a tap toggles selection exactly like a long press
            // instead of opening the chat.
            if (actionMode != null) {
                onLongClick(view);
                return;
            }

            int position = getAdapterPosition();
            if (position >= 0 && position < chatList.size()) {
                Chat chat = chatList.get(position).getChat();
                Intent intent = new Intent(view.getContext(), MessagesActivity.class);
                // Passes the chat id and the other participant's id under the keys shared through
                // FirechatInit.
                intent.putExtra(INTENT_CHATID, chat.findChatId());
                intent.putExtra(INTENT_USERID, chat.findOtherUser(FirebaseAuth.getInstance().getUid()));
                view.getContext().startActivity(intent);
            }
        }
    }

    // Multiselect =========================
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.firechat_menu_contextual_chats, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Deletes each selected chat without waiting for the returned tasks, so the toast count is
        // the selection size, not the number of confirmed deletions. Finishing the mode then
        // clears the selection.
        if (item.getItemId() == R.id.menu_delete_message) {
            for (Chat chat : selectedChats.keySet()) {
                FirechatInit.deleteChat(chat.findChatId());
            }
            showToast(selectedChats.size() + " " + FirechatInit.application.getString(R.string.firechat_chats_deleted));
            if (mode != null) mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the static field lets the next long press open a new mode. Rebinding the stored
        // positions removes their highlight before the map is emptied.
        actionMode = null;
        for (int key : selectedChats.values()) {
            notifyItemChanged(key);
        }
        selectedChats.clear();
    }
}
