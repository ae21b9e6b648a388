/*
 * Shows nearby users as a swipeable card list fed by the repository's LiveData map, with a pulsing
 * placeholder shown whenever the list is empty. An adapter observer shows or hides the placeholder
 * on every change, and switches its text and colour saturation after one minute of emptiness. A
 * touch helper turns right and left swipes into likes and dislikes. onDestroyView cancels any
 * pending placeholder switch.
 */
package org.obmeto.mingle;

import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.obmeto.buddyutils.BaseApplication;
import org.obmeto.mingle.repository.DataRepository;
import org.obmeto.mingle.repository.UserPair;

public class MainFragment extends Fragment {
    /**
     * 1000 * 60 = 60,000 ms, so the failure message appears after one minute of an empty list.
     */
    private static final int ANIM_DELAY = 1000 * 60;
    private RecyclerView recyclerView;
    /**
     * This handler carries only the delayed placeholder switch, so removing all of its messages
     * cancels the countdown.
     */
    private final Handler handler = new Handler();

    static MainFragment newInstance() {
        return new MainFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Assign view
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        final View emptyPlaceholder = view.findViewById(R.id.empty_placeholder);
        // The observer below runs only when the adapter changes, so the empty state before the
        // first list arrives has to be set here.
        emptyPlaceholder.setVisibility(View.VISIBLE);

        final ImageView emptyAnimation = view.findViewById(R.id.empty_animation);
        emptyAnimation.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pulse));
        final TextView emptyText = view.findViewById(R.id.empty_text);
        emptyText.setText(R.string.main_empty_placeholder);

        // Assign recycler view
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        final MainFragmentAdapter mainFragmentAdapter = new MainFragmentAdapter();
        recyclerView.setAdapter(mainFragmentAdapter);

        // Display the empty placeholder message if there are no list items
        Objects.requireNonNull(recyclerView.getAdapter()).registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Each change cancels the pending switch and restores the normal text and full
                // saturation. For example, an empty list followed by an empty update 40 s later
                // still waits a full minute from the second update.
                handler.removeCallbacksAndMessages(null);
                emptyText.setText(R.string.main_empty_placeholder);
                BaseApplication.setImageSaturation(1f, emptyAnimation);
                if (recyclerView.getAdapter().getItemCount() == 0) {
                    // After a delay, switch to the failure message
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            emptyText.setText(R.string.main_empty_placeholder_fail);
                            BaseApplication.setImageSaturation(0.05f, emptyAnimation);
                        }
                    }, ANIM_DELAY);
                    emptyPlaceholder.setVisibility(View.VISIBLE);
                } else {
                    emptyPlaceholder.setVisibility(View.GONE);
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // ListAdapter reports diffs as range events rather than onChanged, so insertions
                // and removals are sent through the same empty-state logic.
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }
        });

        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Dragging to reorder is turned off, and only the swipe directions above are
                // active.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Every holder this adapter creates is a MainFragmentAdapter.ViewHolder, and the
                // swiped user's id comes from its bound data.
                MainFragmentAdapter.ViewHolder holder = (MainFragmentAdapter.ViewHolder) viewHolder;
                if (direction == ItemTouchHelper.RIGHT) {
                    MainFragmentAdapter.swipeRight(holder.binding.getUserData().getId());
                } else if (direction == ItemTouchHelper.LEFT) {
                    MainFragmentAdapter.swipeLeft(holder.binding.getUserData().getId());
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder instanceof MainFragmentAdapter.ViewHolder) {
                    // Fade the like / dislike buttons in and out
                    float valueSwiped = Math.abs(2 * dX / (viewHolder.itemView.getRight() - viewHolder.itemView.getLeft()));

                    // Fade in or out the like icon
                    ImageView icon = ((MainFragmentAdapter.ViewHolder)viewHolder).binding.iconLike;
                    icon.setAlpha(valueSwiped);
                    // A positive dX means a rightward drag, which is a like, so it shows the
                    // heart. A leftward drag shows the cross.
                    if (dX > 0) {
                        icon.setImageResource(R.drawable.ic_favorite_green_24dp);
                    }else{
                        icon.setImageResource(R.drawable.ic_clear_red_24dp);
                    }
                }
                // The superclass still moves the row with the finger. The code above only adjusts
                // the icon.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }).attachToRecyclerView(recyclerView);

        // Refresh displays when data changes
        DataRepository.getInstance().getNearbyUsers().observe(getViewLifecycleOwner(), new Observer<Map<String, UserPair>>() {
            @Override
            public void onChanged(Map<String, UserPair> usersList) {
                // The map's values are copied into a new list because submitList diffs against the
                // previous list instance. Row order follows the map's iteration order.
                mainFragmentAdapter.submitList(new ArrayList<>(usersList.values()));
                Log.i("myapplication", "List Updated");
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending switch so it cannot update views that belong to the destroyed view
        // hierarchy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
