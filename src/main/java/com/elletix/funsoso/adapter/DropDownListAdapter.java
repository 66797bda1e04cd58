/*
 * Adapter that shows a list of Info name/value pairs as single-line drop-down rows. Only the name
 * is displayed; the whole Info stays reachable through getItem.
 */
package com.elletix.funsoso.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elletix.funsoso.R;
import com.elletix.funsoso.bean.Info;

import java.util.List;

/**
 * 下拉选项列表适配器：每项一行，显示选项名称
 */
public class DropDownListAdapter extends BaseAdapter {

    private Context context;
    private List<Info> infos;

    /**
     * Keeps the caller's list reference rather than copying it, so later changes appear after
     * notifyDataSetChanged.
     */
    public DropDownListAdapter(Context context, List<Info> infos) {
        this.context = context;
        this.infos = infos;
    }

    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public Object getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflation happens only for a new row; a recycled row keeps its view, and only its text
        // is reset below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_drop_tv, parent, false);
        }
        TextView tv_text = (TextView) convertView.findViewById(R.id.tv_text);
        tv_text.setText(infos.get(position).getName());
        return convertView;
    }
}
