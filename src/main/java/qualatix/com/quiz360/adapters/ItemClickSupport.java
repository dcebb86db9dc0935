/*
 * Gives RecyclerView rows item-level click and long-click callbacks that report the adapter
 * position. One instance is kept per RecyclerView as a view tag. A child-attach listener puts
 * shared handlers on each row as it is attached, so rows created or recycled later get them too.
 * The handlers look up the row's holder at click time, so the reported position is the current
 * one, not the one from binding.
 */
package qualatix.com.quiz360.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import g2.IdRes;

public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an adapter change
                // for this holder is still pending.
                itemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), view);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                return itemLongClickListener.onItemLongClicked(recyclerView, holder.getAdapterPosition(), view);
            }
            // Returning false leaves the long click unconsumed, so the view's default handling
            // still runs.
            return false;
        }
    };

    private RecyclerView.OnChildAttachStateChangeListener attachListener
            = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // A handler is attached only if its listener is already set when the row attaches.
            if (itemClickListener != null) {
                view.setOnClickListener(clickListener);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(longClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag is what lets obtain hand back this same instance later instead of adding a
        // second attach listener.
        this.recyclerView.setTag(IdRes.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport obtain(RecyclerView recyclerView) {
        ItemClickSupport instance = (ItemClickSupport) recyclerView.getTag(IdRes.item_click_support);
        if (instance == null) {
            instance = new ItemClickSupport(recyclerView);
        }
        return instance;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }
}
