package com.pelvitix.battery.main.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Convenience class that holds views.
 */

public class ViewHolder
{
    private SparseArray<View> mViews;
    private int position;
    private View convertView;

    /**
     * Inflates with attachToRoot false, so the parent's layout params apply but the list attaches
     * the row itself. The holder tags itself so get() can find it again.
     */
    public ViewHolder(Context context, ViewGroup parent, int layoutId, int position)
    {
        this.position = position;
        this.mViews = new SparseArray<View>();
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // setTag
        convertView.setTag(this);
    }

    /**
     * This method is the *single* entry point to get a ViewHolder.
     * <p/>
     * It will always return a ViewHolder, whether it needs to be created or recycled.
     *
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position)
    {

        // This is the only path that creates a holder, which keeps every inflated row tagged with
        // one.
        if (convertView == null)
        {
            return new ViewHolder(context, parent, layoutId, position);
        }
        // The tag must be a ViewHolder set by the constructor, or the cast fails. The position is
        // updated because a recycled row now shows another item.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.position = position;
        return holder;
    }

    /**
     * Retrieve a view from either the previously populated set, or by finding the view in
     * the layout.
     *
     * @param viewId the id of the view to retrieve
     */
    @SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId)
    {
        // Ids are cached in a SparseArray, so findViewById runs once per id per row.
        View view = mViews.get(viewId);
        if (view == null)
        {
            view = convertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // Unchecked cast: the caller must request the view's real type, or a ClassCastException is
        // thrown at the caller's assignment.
        return (T) view;
    }

    public int getPosition() {
        return position;
    }

    public View getConvertView() {
        return convertView;
    }

    public ViewHolder setText(int viewId, String text) {
        TextView tv = getView(viewId);
        tv.setText(text);
        return this;
    }

    public String getText(int viewId) {
        TextView tv = getView(viewId);
       return tv.getText().toString();
    }

    public ViewHolder setImageResource(int viewId, int resId) {
        ImageView view = getView(viewId);
        view.setImageResource(resId);
        return this;
    }

    public ViewHolder setImageBitmap(int viewId, Bitmap bm) {
        ImageView view = getView(viewId);
        view.setImageBitmap(bm);
        return this;
    }

    public ViewHolder setImageURI(int viewId, Uri uri) {
        ImageView view = getView(viewId);
        view.setImageURI(uri);
        return this;
    }


}
