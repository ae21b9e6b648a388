/*
 * Shows the chat list from ChatFragmentViewModel in a RecyclerView with an empty placeholder. The
 * view model is scoped to this fragment, so its Firebase listeners survive view recreation and end
 * when the fragment is destroyed. Each list update is copied into the fragment's own chatList,
 * which the adapter reads, and then a full notifyDataSetChanged runs. An adapter observer toggles
 * the placeholder on every change. Deletion events go to the attached activity when it implements
 * ChatInteractionListener and are then acknowledged so each fires once.
 */
package org.obmeto.firechat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.obmeto.firechat.models.Chat;
import org.obmeto.firechat.models.ChatPair;

public class ChatsFragment extends Fragment {

    /**
     * Passed once to the adapter constructor, so updates refill this list instead of replacing it.
     */
    private final ArrayList<ChatPair> chatList = new ArrayList<>();

    private ChatInteractionListener mListener;

    public static ChatsFragment newInstance() {
        return new ChatsFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only a host that implements the interface receives deletion callbacks.
        if (context instanceof ChatInteractionListener) {
            mListener = (ChatInteractionListener) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final ChatFragmentViewModel chatFragmentViewModel = ViewModelProviders.of(this).get(ChatFragmentViewModel.class);

        View view = inflater.inflate(R.layout.firechat_fragment_chats, container, false);
        setHasOptionsMenu(true);
        Context context = view.getContext();

        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        final ChatsFragmentAdapter chatsFragmentAdapter = new ChatsFragmentAdapter(chatList);
        final View emptyPlaceholder = view.findViewById(R.id.empty_placeholder);
        // Shown until the first non-empty update arrives.
        emptyPlaceholder.setVisibility(View.VISIBLE);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(chatsFragmentAdapter);
        // notifyDataSetChanged reaches onChanged, and the range callbacks route there too, so any
        // update recomputes visibility from the item count.
        Objects.requireNonNull(recyclerView.getAdapter()).registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                //noinspection ConstantConditions
                if (recyclerView.getAdapter().getItemCount() == 0) {
                    emptyPlaceholder.setVisibility(View.VISIBLE);
                } else {
                    emptyPlaceholder.setVisibility(View.GONE);
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }
        });
        // Observed with the view as owner, so a recreated view replaces the old observers.
        chatFragmentViewModel.getChatListData().observe(getViewLifecycleOwner(), new Observer<List<ChatPair>>() {
            @Override
            public void onChanged(List<ChatPair> chatPairs) {
                // Clear then addAll copies the view model's list, so its later in-place edits show
                // only after the next notification.
                chatList.clear();
                chatList.addAll(chatPairs);
                chatsFragmentAdapter.notifyDataSetChanged();
            }
        });
        chatFragmentViewModel.getChatDeleted().observe(getViewLifecycleOwner(), new Observer<Chat>() {
            @Override
            public void onChanged(Chat chat) {
                // The reset to null in chatDeleteHandled triggers this observer again; skipping
                // null stops it from forwarding the deletion twice.
                if (chat != null) {
                    mListener.onChatDeleted(chat);
                    chatFragmentViewModel.chatDeleteHandled();
                }
            }
        });

        return view;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to the old host.
        mListener = null;
    }

    public interface ChatInteractionListener {
        @SuppressWarnings("EmptyMethod")
        void onChatDeleted(Chat chat);
    }
}
