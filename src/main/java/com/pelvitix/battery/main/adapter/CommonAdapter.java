package com.pelvitix.battery.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Simple adapter to extend for code reduction. It is suitable for most of the common cases
 * where just a layout has to be inflated and need to be set up.
 * 
 * Usage example:
 * ListView listView = (ListView) view.findViewById(R.id.myList);
 * List<String> strings = new ArrayList<String>();
 * listView.setAdapter(new CommonAdapter<String>(context, R.layout.list_item, strings) {
 * 	public void convert(ViewHolder viewHolder, String item, int position) {
 * 		viewHolder.setText(R.id.tv, item);
 * 	}
 * });
 *
 * @param <T> type of the list items
 */

public abstract class CommonAdapter<T> extends BaseAdapter
{
    protected LayoutInflater mInflater;
    protected Context  context;
    protected List<T> datas;
    protected int layoutId;

    /**
     * Keeps the caller's list itself, not a copy, so changes to it show once notifyDataSetChanged
     * is called.
     */
    public CommonAdapter(Context context, int layoutId, List<T> datas)
    {
        this.context = context;
        this.layoutId = layoutId;
        this.datas = datas;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return datas.size();
    }

    @Override
    public T getItem(int position)
    {
        // A position past the end returns the first item instead of throwing. On an empty list
        // get(0) still throws.
        if(position < datas.size()) {
            return datas.get(position);
        }else {
            return datas.get(0);
        }
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so it changes whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Reuses the holder tagged on a recycled convertView, or inflates a new row when
        // convertView is null.
        final ViewHolder viewHolder = ViewHolder.get(context, convertView, parent, layoutId, position);
        if (position < datas.size()){
            convert(viewHolder, getItem(position), position);
        }else{
            // A position past the end draws the first item and passes 0 as the position.
            convert(viewHolder, getItem(0), 0);
        }

        return viewHolder.getConvertView();

    }

    /**
     * Subclasses fill the row's views from item. The holder may come from a recycled row, so every
     * view that can differ must be set each time.
     */
    public abstract void convert(ViewHolder viewHolder, T item, int position);

    /**
     * Indicates whether all the items in this adapter are enabled. If the value
     * returned by this method changes over time, there is no guarantee it will
     * take effect.  If true, it means all items are selectable and clickable (there is
     * no separator.)
     *
     * @return True if all items are enabled, false otherwise.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return super.areAllItemsEnabled();
    }

    /**
     * Returns true if the item at the specified position is not a separator.
     * (A separator is a non-selectable, non-clickable item).
     *
     * The result is unspecified if position is invalid. An {@link ArrayAdapter}
     * returns values without doing any type checks; an {@link CursorAdapter}
     * returns {@code true} if the position is valid and the cursor can move to
     * the specified position.
     *
     * @param position Index of the item
     *
     * @return True if the item is not a separator
     *
     * @see #areAllItemsEnabled()
     */
    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

}
