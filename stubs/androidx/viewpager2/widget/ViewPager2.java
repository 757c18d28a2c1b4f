// Stand-in for androidx.viewpager2.widget.ViewPager2 (androidx viewpager2 library): a FrameLayout
// that holds one page per adapter position, shows only the current one, and moves between them
// with setCurrentItem or a horizontal swipe.
package androidx.viewpager2.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public final class ViewPager2 extends FrameLayout {
    public static final int ORIENTATION_HORIZONTAL = 0;

    private final List<OnPageChangeCallback> callbacks = new ArrayList<>();
    private final int touchSlop;
    private int orientation = ORIENTATION_HORIZONTAL;
    private int offscreenPageLimit = -1;
    private int currentItem;
    private float downX;
    private float downY;
    private boolean swiping;

    public ViewPager2(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /** Stored only: every page is created and bound once in setAdapter. */
    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = limit;
    }

    /**
     * Replaces all pages: creates and binds one holder per position, adds their views as children
     * and shows the current item's page (clamped to the new page count).
     */
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        removeAllViews();
        if (adapter != null) addPages(adapter);
        int count = getChildCount();
        currentItem = count == 0 ? 0 : Math.max(0, Math.min(currentItem, count - 1));
        showCurrentPage();
    }

    private <VH extends RecyclerView.ViewHolder> void addPages(RecyclerView.Adapter<VH> adapter) {
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            VH holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, position);
            addView(holder.itemView);
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Shows the page at item (clamped to the pages there are) and tells every registered callback.
     * Does nothing without pages or when item is already showing. smoothScroll has no animation here.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        int count = getChildCount();
        if (count == 0) return;
        item = Math.max(0, Math.min(item, count - 1));
        if (item == currentItem) return;
        currentItem = item;
        showCurrentPage();
        for (OnPageChangeCallback callback : new ArrayList<>(callbacks)) {
            callback.onPageSelected(item);
        }
    }

    private void showCurrentPage() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == currentItem ? View.VISIBLE : View.GONE);
        }
    }

    public void registerOnPageChangeCallback(OnPageChangeCallback callback) {
        if (callback != null) callbacks.add(callback);
    }

    public void unregisterOnPageChangeCallback(OnPageChangeCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Takes the gesture from the page once it moves sideways further than the touch slop and more
     * than it moves vertically; vertical moves stay with the page (a ScrollView, for example).
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (orientation != ORIENTATION_HORIZONTAL) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                if (dx > touchSlop && dx > Math.abs(event.getY() - downY)) swiping = true;
                break;
            default:
                break;
        }
        return swiping;
    }

    /** A sideways swipe longer than the touch slop moves one page: leftwards shows the next one. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (orientation != ORIENTATION_HORIZONTAL) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                swiping = false;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    setCurrentItem(currentItem + (dx < 0 ? 1 : -1), true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                return true;
            default:
                return true;
        }
    }

    /** Told of the page that becomes the current one. */
    public abstract static class OnPageChangeCallback {
        public void onPageSelected(int position) {
        }
    }
}
