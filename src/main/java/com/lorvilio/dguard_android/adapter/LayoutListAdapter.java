/*
 * Shows each camera layout as a one-line list row with its name, reading directly from the list
 * passed in.
 */
package com.lorvilio.dguard_android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvilio.dguard_android.model.LayoutCamera;

import java.util.ArrayList;

/**
 * Lists the server's camera layouts by name; getItem returns the LayoutCamera.
 */
public class LayoutListAdapter extends BaseAdapter {

    private ArrayList<LayoutCamera> layouts;
    private Activity mContext;

    public LayoutListAdapter(ArrayList<LayoutCamera> layouts, Activity context) {
        // The list is kept by reference, so the caller's later changes to it are what getCount and
        // getView see.
        this.layouts = layouts;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return layouts.size();
    }

    @Override
    public Object getItem(int i) {
        return layouts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Only new rows are inflated; recycled ones just get their text replaced with the layout's
        // name.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, viewGroup, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(layouts.get(position).getName());
        return view;
    }
}
