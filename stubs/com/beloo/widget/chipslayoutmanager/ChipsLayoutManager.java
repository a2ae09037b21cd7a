/*
 * Every layout pass detaches all chips, re-adds and measures each one and clamps the kept
 * scrollOffset to the new content height, whereas the library fills only the visible area and
 * recycles the chips outside it.
 */
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ChipsLayoutManager (not served): a RecyclerView layout manager that lays the chips
 * out left to right and starts a new row when the next chip does not fit the width (or the row
 * holds the maximum number of chips). A chip lower than its row sits at the top, centre or bottom
 * of it as its gravity says; the rows scroll vertically when scrolling is enabled. Rows are packed
 * to the left (the default row strategy). Every chip is laid out, which suits short chip lists.
 */
public class ChipsLayoutManager extends RecyclerView.LayoutManager {

    private int childGravity = Gravity.CENTER_VERTICAL;
    private IChildGravityResolver gravityResolver;
    private boolean scrollingEnabled = true;
    private int maxViewsInRow = Integer.MAX_VALUE;

    private int scrollOffset;
    private int contentHeight;

    private ChipsLayoutManager() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private final ChipsLayoutManager manager = new ChipsLayoutManager();

        /** The vertical place in its row of a chip lower than the row. */
        public Builder setChildGravity(int gravity) {
            manager.childGravity = gravity;
            return this;
        }

        /** Per-position gravity, taking precedence over {@link #setChildGravity}. */
        public Builder setGravityResolver(IChildGravityResolver resolver) {
            manager.gravityResolver = resolver;
            return this;
        }

        public Builder setScrollingEnabled(boolean enabled) {
            manager.scrollingEnabled = enabled;
            return this;
        }

        public Builder setMaxViewsInRow(int max) {
            if (max < 1) {
                throw new IllegalArgumentException("at least one view per row");
            }
            manager.maxViewsInRow = max;
            return this;
        }

        /** Accepted and not used: the chips are always laid out in rows (1, horizontal). */
        public Builder setOrientation(int orientation) {
            return this;
        }

        /** Accepted and not used: rows are always packed to the left (1, the default strategy). */
        public Builder setRowStrategy(int strategy) {
            return this;
        }

        /** Accepted and not used: with rows packed to the left the last row is like the others. */
        public Builder withLastRow(boolean withLastRow) {
            return this;
        }

        public ChipsLayoutManager build() {
            return manager;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (count == 0) {
            scrollOffset = 0;
            contentHeight = 0;
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        List<View> row = new ArrayList<>();
        int rowWidth = 0;
        int top = getPaddingTop();
        for (int position = 0; position < count; position++) {
            View chip = recycler.getViewForPosition(position);
            addView(chip);
            measureChildWithMargins(chip, 0, 0);
            int chipWidth = widthOf(chip);
            boolean full = row.size() >= maxViewsInRow || (width > 0 && rowWidth + chipWidth > width);
            if (!row.isEmpty() && full) {
                top += layoutRow(row, top);
                row.clear();
                rowWidth = 0;
            }
            row.add(chip);
            rowWidth += chipWidth;
        }
        top += layoutRow(row, top);
        contentHeight = top - getPaddingTop();

        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll()));
        offsetChildrenVertical(-scrollOffset);
    }

    /** Places one row of chips at the given top and returns its height. */
    private int layoutRow(List<View> row, int top) {
        int rowHeight = 0;
        for (View chip : row) {
            rowHeight = Math.max(rowHeight, heightOf(chip));
        }
        int left = getPaddingLeft();
        for (View chip : row) {
            int chipWidth = widthOf(chip);
            int chipHeight = heightOf(chip);
            int gravity = gravityResolver != null
                    ? gravityResolver.getItemGravity(getPosition(chip)) : childGravity;
            int y = top;
            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.CENTER_VERTICAL:
                    y += (rowHeight - chipHeight) / 2;
                    break;
                case Gravity.BOTTOM:
                    y += rowHeight - chipHeight;
                    break;
                default:
                    break;
            }
            layoutDecoratedWithMargins(chip, left, y, left + chipWidth, y + chipHeight);
            left += chipWidth;
        }
        return rowHeight;
    }

    private int widthOf(View chip) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) chip.getLayoutParams();
        return getDecoratedMeasuredWidth(chip) + params.leftMargin + params.rightMargin;
    }

    private int heightOf(View chip) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) chip.getLayoutParams();
        return getDecoratedMeasuredHeight(chip) + params.topMargin + params.bottomMargin;
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    public boolean canScrollVertically() {
        return scrollingEnabled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        int target = Math.max(0, Math.min(scrollOffset + dy, maxScroll()));
        int moved = target - scrollOffset;
        scrollOffset = target;
        offsetChildrenVertical(-moved);
        return moved;
    }
}
