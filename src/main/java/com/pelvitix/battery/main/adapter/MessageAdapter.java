/*
 * Backs a list view of warning messages, where each row shows its 1-based number, the message
 * time, a text looked up in a string table and extra details. The constructor picks the English or
 * German table from the language held statically in Config, so a language change after
 * construction does not reach an existing adapter. update swaps in a new list and asks the list to
 * redraw, and getView reads whatever list is current each time it runs.
 */
package com.pelvitix.battery.main.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvitix.battery.main.R;
import com.pelvitix.battery.main.WarnMessage;
import com.pelvitix.battery.main.utils.Config;

import java.util.List;

/**
 * Adapter for the list of warning messages
 */

public class MessageAdapter extends BaseAdapter {
    private Context mContext;
    private List<WarnMessage> messages;
    private LayoutInflater mInflater;
    private String[] warnMessagesArray;

    public MessageAdapter(Context mContext, List<WarnMessage> messages) {
        this.mContext = mContext;
        this.messages = messages;

        // The table is read once here and reused for every row.
        if(Config.getCurLanguage() == Config.ENGLISH_CHOICE){
            warnMessagesArray = mContext.getResources().getStringArray(R.array.warn_messages_list);
        }else if(Config.getCurLanguage() == Config.GERMAN_CHOICE){
            warnMessagesArray = mContext.getResources().getStringArray(R.array.warn_messages_list_ger);
        }
    }

    public void update(List<WarnMessage> warnMessages){
        messages = warnMessages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end fall back to the first message.
        if(position < messages.size()) {
            return messages.get(position);
        }else {
            return messages.get(0);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        mInflater = LayoutInflater.from(mContext);
        // A row layout is inflated only when the list offers no recycled view; the holder stored
        // in the view's tag lets recycled rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_messages, null);
            holder = new ViewHolder();

            holder.llAll = convertView.findViewById(R.id.llAll);
            holder.tvOrder = convertView.findViewById(R.id.tvOrder);
            holder.tvDetailTime = convertView.findViewById(R.id.tvDetailTime);
            holder.tvMessageStyle = convertView.findViewById(R.id.tvMessageStyle);
            holder.tvMessageMoreInfo = convertView.findViewById(R.id.tvMessageMoreInfo);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Even positions get one colour and odd positions the other, so neighbouring rows
        // alternate.
        if(position % 2 == 0){
            holder.llAll.setBackgroundColor(Color.parseColor("#F0F3FA"));
        }else{
            holder.llAll.setBackgroundColor(Color.parseColor("#D5E0FA"));
        }
        // Position 0 shows "(1)", position 1 shows "(2)".
        holder.tvOrder.setText("(" + (position + 1) + ")");
        holder.tvDetailTime.setText(messages.get(position).getDetailTime());

        // The style is a hex string used as an index into the message table, e.g. "0A" gives 10.
        // An index past the table shows no text.
        int styleIndex = Integer.valueOf(messages.get(position).getStyle(), 16);
        if(styleIndex < warnMessagesArray.length) {
            holder.tvMessageStyle.setText(warnMessagesArray[styleIndex]);

        } else {
            holder.tvMessageStyle.setText("");
        }
        holder.tvMessageMoreInfo.setText(messages.get(position).getMoreInfo());

        return convertView;
    }

    class ViewHolder {
        private LinearLayout llAll;
        private TextView tvOrder;
        private TextView tvDetailTime;
        private TextView tvMessageStyle;
        private TextView tvMessageMoreInfo;
    }
}
