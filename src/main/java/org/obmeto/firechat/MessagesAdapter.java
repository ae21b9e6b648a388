/*
 * Renders the message list of MessagesActivity as incoming rows (type 0) and outgoing rows (type
 * 1), grouped under sticky per-day headers, and runs a contextual action mode to copy or delete
 * selected messages. The list belongs to the activity and is shared by reference. The selection
 * lives in selectedMessages, which maps each chosen Message to its adapter position at the time it
 * was chosen. The static actionMode is started by a long press. While it is open, plain clicks
 * toggle selection, and onDestroyActionMode clears it and rebinds the rows that were highlighted.
 * Delete removes database nodes only; the rows go away when the activity's child-removed listener
 * fires.
 */
package org.obmeto.firechat;

import android.annotation.SuppressLint;
import android.text.Html;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.obmeto.firechat.models.Message;

public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements StickyHeaderAdapter<MessagesAdapter.HeaderHolder>, ActionMode.Callback {

    private final ArrayList<Message> messages;
    /**
     * Selected message mapped to the position it had when chosen. The stored positions confirm
     * selection in onBindViewHolder and pick which rows to rebind when the mode ends.
     */
    private final Map<Message, Integer> selectedMessages;
    /**
     * Static, so one action mode is shared by all adapters. It is null whenever no mode is open.
     */
    static ActionMode actionMode;

    MessagesAdapter (ArrayList<Message> messagesList) {
        messages = messagesList;
        selectedMessages = new HashMap<>();

        // Finishing a mode left over from an earlier screen runs that mode's onDestroyActionMode,
        // which sets the field back to null.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView headerText;

        HeaderHolder (View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.header_text);
        }
    }

    class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {

        MessageViewHolder (View itemView) {
            super(itemView);
        }

        @Override
        public boolean onLongClick (View v) {
            // startActionMode needs an AppCompatActivity context. NO_POSITION means the row has no
            // current adapter position, so there is no message to select.
            if (!(v.getContext() instanceof AppCompatActivity) || getAdapterPosition() == RecyclerView.NO_POSITION) {
                return false;
            }

            // A new mode starts with an empty selection, so stale entries from the last mode
            // cannot carry over.
            if (actionMode == null) {
                actionMode = ((AppCompatActivity) v.getContext()).startActionMode(MessagesAdapter.this);
                selectedMessages.clear();
            }

            // startActionMode may return null when no mode was started; selection is then refused.
            if (actionMode == null) {
                return false;
            }

            // Toggles the message in or out of the selection, and the title shows the new count.
            if (selectedMessages.containsKey(messages.get(getAdapterPosition()))) {
                selectedMessages.remove(messages.get(getAdapterPosition()));
                actionMode.setTitle(String.valueOf(selectedMessages.size()));
                v.setSelected(false);
            }

            else {
                selectedMessages.put(messages.get(getAdapterPosition()), getAdapterPosition());
                actionMode.setTitle(String.valueOf(selectedMessages.size()));
                v.setSelected(true);
            }

            // Removing the last selected message ends the mode. onPrepareActionMode is re-run only
            // at counts 1 and 2, the only counts where the copy item changes: it is shown at 1 and
            // hidden at 2 or more.
            if (selectedMessages.size()==0) {
                actionMode.finish();
            }

            else if (selectedMessages.size()<=2) {
                actionMode.invalidate();
            }

            return true;
        }

        @Override
        public void onClick (View v) {
            // A plain tap toggles selection only while a mode is open; otherwise it does nothing.
            if (actionMode != null) {
                onLongClick(v);
            }
        }
    }

    class IncomingViewHolder extends MessageViewHolder {
        final TextView messageTextView;
        final TextView timeTextView;

        IncomingViewHolder (View itemView) {
            super(itemView);

            messageTextView = itemView.findViewById(R.id.textview_message);
            timeTextView = itemView.findViewById(R.id.textview_time);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }
    }

    class OutgoingViewHolder extends MessageViewHolder {
        final TextView messageTextView;
        final TextView timeTextView;
        final ImageView messageStatus;

        OutgoingViewHolder (View itemView) {
            super(itemView);

            messageTextView = itemView.findViewById(R.id.textview_message);
            timeTextView = itemView.findViewById(R.id.textview_time);
            messageStatus = itemView.findViewById(R.id.status_message);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup viewGroup, int viewType) {
        // View types come from getItemViewType. Any other value falls back to the outgoing layout.
        switch (viewType) {
            case 0:
                View view0 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.firechat_adapter_messages_incoming,
                        viewGroup, false);
                return new IncomingViewHolder(view0);

            case 1:
                View view1 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.firechat_adapter_messages_outgoing,
                        viewGroup, false);
                return new OutgoingViewHolder(view1);
        }

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.firechat_adapter_messages_outgoing,
                viewGroup, false);
        return new OutgoingViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder viewHolder, int position) {
        Message message = messages.get(position);
        // A row is highlighted only if its message is stored with this exact position, so a
        // recycled view bound at a shifted position shows as unselected.
        viewHolder.itemView.setSelected(selectedMessages.containsKey(messages.get(position)) &&
                selectedMessages.get(messages.get(position)) == position);

        switch (viewHolder.getItemViewType()) {
            case 0:
                ((IncomingViewHolder) viewHolder).messageTextView.setText(Html.fromHtml(Html.escapeHtml(message.getMessageText())
                        + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));
                ((IncomingViewHolder) viewHolder).timeTextView.setText(FirechatInit.TIME_FORMAT.format(message.getMessageTime()));
                break;

            case 1:

                ((OutgoingViewHolder) viewHolder).messageTextView.setText(Html.fromHtml(Html.escapeHtml(message.getMessageText())
                        + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));
                ((OutgoingViewHolder) viewHolder).timeTextView.setText(FirechatInit.TIME_FORMAT.format(message.getMessageTime()));

                // Server-receipt icon when 0 <= lastOnlineTime <= message time, otherwise
                // target-receipt icon. For example, with last online at 1000, a message at 1500
                // gets the server icon and one at 500 gets the target icon. A negative value
                // (online) always gives the target icon, and 0 gives the server icon for any
                // non-negative time.
                if (viewHolder.itemView.getContext() instanceof MessagesActivity) {
                    long lastOnlineTime = ((MessagesActivity) viewHolder.itemView.getContext()).lastOnlineTime;
                    if (lastOnlineTime >= 0 && lastOnlineTime <= message.getMessageTime()) {
                        ((OutgoingViewHolder) viewHolder).messageStatus.setImageDrawable(viewHolder.itemView.getContext().getResources()
                                .getDrawable(R.drawable.message_got_receipt_from_server));
                    }
                    else {
                        ((OutgoingViewHolder) viewHolder).messageStatus.setImageDrawable(viewHolder.itemView.getContext().getResources()
                                .getDrawable(R.drawable.message_got_receipt_from_target));
                    }
                }
                break;
        }
    }

    @Override
    public int getItemViewType (int position) {
        // A message addressed to the signed-in user is incoming (0); every other message is
        // outgoing (1).
        boolean userIsRecipient = messages.get(position).getRecipientId().equals(FirebaseAuth.getInstance().getUid());

        if (userIsRecipient) {
            return 0;
        }
         else {
            return 1;
        }
    }

    @Override
    public int getItemCount () {
        return messages.size();
    }

    @Override
    public long getItemId (int position) {
        // Ids equal positions, so an id changes whenever rows shift.
        return position;
    }

    /**
     * Only the database node is removed. The local list changes later, through the activity's
     * child-removed listener.
     */
    private void deleteMessage (Message message) {
        FirebaseDatabase.getInstance().getReference("FireChat/Chat").child(message.getChatId()).child("messages")
                .child(message.getMessageId()).removeValue();
    }

    @Override
    public long getHeaderId (int position) {
        // Returns local midnight of the message's day in milliseconds, so all messages from one
        // day share a header. For example, 09:05 and 14:30 on the same date map to the same value.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(messages.get(position).getMessageTime());

        return new GregorianCalendar(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
    }

    @Override
    public HeaderHolder onCreateHeaderViewHolder (ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.firechat_adapter_header,
                parent, false);

        return new HeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder (HeaderHolder headerHolder, int position) {
        GregorianCalendar calendar = new GregorianCalendar();
        // The header id is itself a midnight timestamp, so it is formatted straight back into that
        // day's full date.
        calendar.setTimeInMillis(getHeaderId(position));

        headerHolder.headerText.setText(FirechatInit.FULL_DATE_FORMAT.format(calendar.getTime()));
    }

    @Override
    public boolean onCreateActionMode (ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.firechat_menu_context_messages, menu);

        return true;
    }

    @Override
    public boolean onPrepareActionMode (ActionMode mode, Menu menu) {
        // Copy is offered only for exactly one selected message. With nothing selected, false is
        // returned and the menu is not updated.
        if (selectedMessages.size()==1) {
            menu.findItem(R.id.menu_copy_message).setVisible(true);
            return true;
        }
        else if (selectedMessages.size()>1) {
            menu.findItem(R.id.menu_copy_message).setVisible(false);
            return true;
        }

        return false;
    }

    @Override
    public boolean onActionItemClicked (ActionMode mode, MenuItem item) {
        if (item.getItemId()==R.id.menu_delete_message) {
            // Deletes every selected message. The toast reads the count before mode.finish clears
            // the selection in onDestroyActionMode.
            for (Message message : selectedMessages.keySet()) {
                deleteMessage(message);
            }

            FirechatInit.showToast(selectedMessages.size()+" "+FirechatInit.application.getString(R.string.firechat_message_deleted));
            if (mode != null) {
                mode.finish();
            }
            return true;
        }
         else if (item.getItemId()==R.id.menu_copy_message) {
            // Copy is visible only with one message selected, so in normal use this loop copies a
            // single text.
            for (Message message : selectedMessages.keySet()) {
                FirechatInit.copyToClipboard(FirechatInit.application, message.getMessageText());
            }

            FirechatInit.showToast(FirechatInit.application.getString(R.string.firechat_message_copied));
            if (mode != null) {
                mode.finish();
            }
            return true;
        }

        return false;
    }

    @Override
    public void onDestroyActionMode (ActionMode mode) {
        // Clearing the static field lets the next long press start a fresh mode. The stored
        // positions are rebound and the map is cleared; because binding happens on a later layout
        // pass, those rows redraw as unselected.
        actionMode = null;

        for (int index : selectedMessages.values()) {
            notifyItemChanged(index);
        }
        selectedMessages.clear();
    }
}
