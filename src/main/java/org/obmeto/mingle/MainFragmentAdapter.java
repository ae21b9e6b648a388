/*
 * Binds nearby UserPair entries to card rows through data binding and turns row actions into like,
 * dislike and snap calls. ListAdapter diffs each submitted list by user id. Each ViewHolder passes
 * itself to its binding as the callback, so row actions reach onSnap, onImage, onLike and
 * onDislike. These show a short icon flash and call the static swipe helpers that MainFragment's
 * swipe gestures also use. Each helper removes the user from the repository list when its callback
 * returns.
 */
package org.obmeto.mingle;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import org.obmeto.buddyutils.BaseApplication;
import org.obmeto.mingle.databinding.AdapterMainBinding;
import org.obmeto.mingle.repository.DataRepository;
import org.obmeto.mingle.repository.UserPair;

public class MainFragmentAdapter extends ListAdapter<UserPair, MainFragmentAdapter.ViewHolder> {

    private static final DiffUtil.ItemCallback<UserPair> DIFF_CALLBACK = new DiffUtil.ItemCallback<UserPair>() {
        @Override
        public boolean areItemsTheSame(UserPair userPair1, UserPair userPair2) {
            // Row identity is the user id, so when a list is resubmitted, rows for users still
            // present are kept rather than re-created.
            return (userPair1.getId().equals(userPair2.getId()));
        }

        // Because contents always match, DiffUtil sends no change updates. An existing row is
        // bound again only when its holder is recycled.
        @Override
        public boolean areContentsTheSame(UserPair userPair1, UserPair userPair2) {
            // Contents are always treated as unchanged
            return true;
        }
    };

    MainFragmentAdapter() {
        super(DIFF_CALLBACK);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(AdapterMainBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    /**
     * A snap removes the user only when the result is true, whereas swipeRight and swipeLeft
     * remove the user whatever the result.
     */
    static void swipeSnap(final String userKey) {
        MyApplication.snapMatch(userKey, new BaseApplication.Callback<Boolean>() {
            @Override
            public void result(Boolean result) {
                // Remove user from the list so we don't show them again
                if (result) {
                    DataRepository.getInstance().removeUserFromList(userKey);
                }
            }
        });
    }

    /**
     * A right swipe or like sends likeDislike with true.
     */
    static void swipeRight(final String userKey) {
        MyApplication.likeDislike(userKey, true, new BaseApplication.Callback<Boolean>() {
            @Override
            public void result(Boolean result) {
                // Remove user from the list so we don't show them again
                DataRepository.getInstance().removeUserFromList(userKey);
            }
        });
    }

    /**
     * A left swipe or dislike sends likeDislike with false, which onChatDeleted in MainActivity
     * also does.
     */
    static void swipeLeft(final String userKey) {
        MyApplication.likeDislike(userKey, false, new BaseApplication.Callback<Boolean>() {
            @Override
            public void result(Boolean result) {
                // Remove user from the list so we don't show them again
                DataRepository.getInstance().removeUserFromList(userKey);
            }
        });
    }

    /**
     * Row actions that the layout's bound callback sends to its ViewHolder, each with the row
     * user's key.
     */
    public interface ItemInteractionCallback {
        void onSnap(String userKey);

        void onImage(String userKey);

        void onLike(String userKey);

        void onDislike(String userKey);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements ItemInteractionCallback {
        /**
         * MainFragment also reads this binding during swipes, to get the user id and the like
         * icon.
         */
        AdapterMainBinding binding;

        ViewHolder(AdapterMainBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(UserPair userPair) {
            // Don't try to bind a null user
            if (userPair == null || userPair.getUser() == null || userPair.getId() == null) {
                binding.getRoot().setVisibility(View.GONE);
                return;
            }
            // The callback and data are set before the image loads, so the layout's actions and
            // the swipe code see this row's user.
            binding.setCallback(this);
            binding.setUserData(userPair);
            // Load image
            binding.imageSquare.setImage(userPair.getUser().fetchPhotoUrl());

            // Reset the like icon
            binding.iconLike.setAlpha(0f);
            // Holders are recycled, so a row hidden by an earlier bind has to be made visible
            // again.
            binding.getRoot().setVisibility(View.VISIBLE);
        }

        @Override
        public void onSnap(String userKey) {
            // A snap only flashes the icon for 200 ms and does not slide the row out, because the
            // user leaves the list only if the snap succeeds.
            binding.iconLike.setImageResource(R.drawable.ic_flash_on_purple_24dp);
            binding.iconLike.setAlpha(1f);
            binding.iconLike.animate().alpha(0f).setDuration(200);

            MainFragmentAdapter.swipeSnap(userKey);
        }

        @Override
        public void onImage(String userKey) {
            // Uses the same intentUserId extra as the deep-link path in MainActivity.
            Intent intent = new Intent(binding.getRoot().getContext(), ProfileActivity.class);
            intent.putExtra("intentUserId", userKey);
            binding.getRoot().getContext().startActivity(intent);
        }

        @Override
        public void onLike(String userKey) {
            binding.iconLike.setImageResource(R.drawable.ic_favorite_green_24dp);
            binding.iconLike.setAlpha(1f);
            binding.iconLike.animate().alpha(0f).setDuration(200);
            // The slide-out runs straight away, separately from the server call that later removes
            // the user from the list.
            binding.getRoot().startAnimation(AnimationUtils.loadAnimation(binding.getRoot().getContext(), R.anim.slide_out_right));

            MainFragmentAdapter.swipeRight(userKey);
        }

        @Override
        public void onDislike(String userKey) {
            // Mirrors onLike with the cross icon, a leftward slide and a dislike.
            binding.iconLike.setImageResource(R.drawable.ic_clear_red_24dp);
            binding.iconLike.setAlpha(1f);
            binding.iconLike.animate().alpha(0f).setDuration(200);
            binding.getRoot().startAnimation(AnimationUtils.loadAnimation(binding.getRoot().getContext(), R.anim.slide_out_left));

            MainFragmentAdapter.swipeLeft(userKey);
        }
    }
}
