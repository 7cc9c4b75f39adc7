/*
 * Base RecyclerView adapter holding one item-click listener that subclasses reach through a
 * protected field.
 */
package tv.federal.ui.base.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * Null until setOnItemClickListener is called, so any use must allow for that.
     */
    protected OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }
}
