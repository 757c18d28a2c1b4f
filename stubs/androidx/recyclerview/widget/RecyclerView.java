// Stand-in for androidx.recyclerview.widget.RecyclerView (androidx recyclerview library): only the
// nested Adapter and ViewHolder types that the app's ViewPager2 pages are built from.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class RecyclerView extends FrameLayout {

    public RecyclerView(Context context) {
        super(context);
    }

    /**
     * Makes one ViewHolder per page and binds it to a position; the host view (ViewPager2 here)
     * decides when to call these.
     */
    public abstract static class Adapter<VH extends ViewHolder> {

        public Adapter() {
        }

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();
    }

    /** Holds the item's root view. */
    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }
}
