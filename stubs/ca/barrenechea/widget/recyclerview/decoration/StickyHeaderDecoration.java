// Stand-in for the sticky-headers library's StickyHeaderDecoration: draws a header above the first item
// of each group of equal header ids, the topmost one sticking to the top of the list.
package ca.barrenechea.widget.recyclerview.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private final StickyHeaderAdapter mAdapter;
    // Headers are kept per id and never dropped here; the library's clearHeaderCache() empties
    // this cache.
    private final Map<Long, RecyclerView.ViewHolder> mHeaders = new HashMap<>();

    public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        boolean header = position != RecyclerView.NO_POSITION && hasHeader(position);
        outRect.set(0, header ? getHeader(parent, position).itemView.getHeight() : 0, 0, 0);
    }

    private boolean hasHeader(int position) {
        return position == 0 || mAdapter.getHeaderId(position) != mAdapter.getHeaderId(position - 1);
    }

    /** Returns the header of the item's group: created and bound once per header id, measured to the list's width. */
    public RecyclerView.ViewHolder getHeader(RecyclerView parent, int position) {
        long id = mAdapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = mHeaders.get(id);
        if (holder == null) {
            holder = mAdapter.onCreateHeaderViewHolder(parent);
            mAdapter.onBindHeaderViewHolder(holder, position);
            mHeaders.put(id, holder);
        }
        View header = holder.itemView;
        ViewGroup.LayoutParams params = header.getLayoutParams();
        int heightSpec = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                0, params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height);
        header.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY), heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return holder;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int nextHeaderTop = Integer.MAX_VALUE;
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || (i > 0 && !hasHeader(position))) {
                continue;
            }
            View header = getHeader(parent, position).itemView;
            int top = (int) child.getY() - header.getHeight();
            if (i == 0) {
                // The topmost group's header sticks to the top until the next group's header pushes it up.
                top = Math.min(Math.max(top, 0), nextHeaderTop - header.getHeight());
            }
            canvas.save();
            canvas.translate(0, top);
            header.draw(canvas);
            canvas.restore();
            nextHeaderTop = top;
        }
    }
}
