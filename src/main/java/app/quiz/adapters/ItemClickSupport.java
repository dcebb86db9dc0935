/*
 * Adds item click handling to a RecyclerView by attaching one shared click listener to each child
 * view as it is attached. The instance is stored as a tag on the RecyclerView, so forView returns
 * the same helper on later calls.
 */
package app.quiz.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import qualatix.com.quiz360.R;

public class ItemClickSupport {

    private final RecyclerView recyclerView;
    private OnItemClickListener listener;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            if (listener != null)
            {
                // getAdapterPosition can be -1 (NO_POSITION) while a layout is pending, and the
                // listener receives that value as it is.
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                listener.onItemClick(recyclerView, holder.getAdapterPosition(), view);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
           return false;
        }

    };

    private RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {

            // Only children attached while a listener is set get the click handler, so set the
            // listener before items are laid out.
            if (listener != null)
                view.setOnClickListener(clickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport forView(RecyclerView view) {
        // The tag lookup keeps one helper per RecyclerView, so attach listeners are not added
        // twice.
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }



    public interface OnItemLongClickListener {
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }
}
