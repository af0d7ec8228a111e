/*
 * Shows a cancelable list of items in a translucent dialog, styling each row by its item's type
 * and position. The dialog keeps the caller's list, and the inner adapter reads it on every call,
 * so counts, texts and types come straight from it. Type 0 rows are plain messages that can't be
 * clicked. Type 1 rows use the red option layout, and any other type uses the blue one. Item
 * clicks reach the listener passed to setOnItemClickListener.
 */
package com.jaltatia.wearablecamera.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.cardv.R;

import java.util.ArrayList;

public class ListDialog extends Dialog implements AdapterView.OnItemClickListener{
    /**
     * Held as given and not copied; the adapter indexes into this same list.
     */
    ArrayList<ListDialogItem> items;
    ListView listView;
    ListDialogAdapter adapter;
    AdapterView.OnItemClickListener itemClickListener;

    public ListDialog(Context context, ArrayList<ListDialogItem> items) {
        super(context, R.style.dialog_translucent);
        setContentView(R.layout.dialog_list);
        setCancelable(true);
        listView = (ListView)findViewById(R.id.listview);
        this.items = items;
        adapter = new ListDialogAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Installs l directly on the list view, replacing the forwarding listener set in the
     * constructor, and also keeps it for onItemClick.
     */
    public ListDialog setOnItemClickListener(AdapterView.OnItemClickListener l) {
        itemClickListener = l;
        listView.setOnItemClickListener(itemClickListener);
        return this;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(parent, view, position, id);
        }
    }

    /**
     * One row. type picks the layout and whether the row is clickable, text is displayed, and
     * extra is a payload that the dialog itself never reads.
     */
    public static class ListDialogItem {
        public int type;
        public String text;
        public Object extra;

        public ListDialogItem(int type, String text) {
            this.type = type;
            this.text = text;
            this.extra = null;
        }

        public ListDialogItem(int type, String text, Object extra) {
            this.type = type;
            this.text = text;
            this.extra = extra;
        }
    }

    private class ListDialogAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ListDialogAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Three view types, matching the only values getItemViewType returns: 0, 1 and 2.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Any type other than 0 or 1 maps to 2; for example, type 5 becomes 2, the blue option
         * row.
         */
        @Override
        public int getItemViewType(int position) {
            int type = items.get(position).type;
            return (type == 0 || type == 1) ? type : 2;
        }

        /**
         * Message rows (type 0) can't be clicked; every other type can.
         */
        @Override
        public boolean isEnabled(int position) {
            return items.get(position).type != 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View view;
            ViewHolder viewHolder;
            // A recycled view arrives only for the same view type, so its holder from the matching
            // layout can be reused.
            if (convertView == null) {
                switch (type) {
                    case 0:
                        view = inflater.inflate(R.layout.item_listview_dialog_msg, parent, false);
                        break;
                    case 1:
                        view = inflater.inflate(R.layout.item_listview_dialog_option_red, parent, false);
                        break;
                    default:
                        view = inflater.inflate(R.layout.item_listview_dialog_option_blue, parent, false);
                        break;
                }
                viewHolder = new ViewHolder();
                viewHolder.textView = (TextView)view.findViewById(R.id.text);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
                view = convertView;
            }

            viewHolder.textView.setText(items.get(position).text);

            // Corner shape depends on position. A single item is rounded on all sides; with three
            // items, rows 0, 1 and 2 get top, normal and bottom.
            if (items.size() == 1) {
                view.setBackgroundResource(R.drawable.dialog_item_corner_single);
            } else if (position == 0) {
                view.setBackgroundResource(R.drawable.dialog_item_corner_top);
            } else if (position == items.size() - 1) {
                view.setBackgroundResource(R.drawable.dialog_item_corner_bottom);
            } else {
                view.setBackgroundResource(R.drawable.dialog_item_corner_normal);
            }

            return view;
        }

        final class ViewHolder {
            public TextView textView;
        }
    }
}
