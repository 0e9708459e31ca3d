/*
 * A list adapter for picking cameras in a multiple-choice ListView, keeping the selection as a
 * list of camera ids shared with the caller. The shown list is the caller's own list, which filter
 * narrows in place from a snapshot taken in the constructor, while checks are stored by id so they
 * outlast filtering. getView and the check helpers cast their view to ListView and set each row's
 * checked state from the id list.
 */
package com.lorvilio.dguard_android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvilio.dguard_android.model.Camera;

import java.util.ArrayList;

public class CameraListAdapter extends BaseAdapter {

    private ArrayList<Camera> cameras;
    /**
     * A snapshot of all cameras taken at construction; filter rebuilds the visible list from it,
     * so cameras added to the caller's list later are not in it.
     */
    private ArrayList<Camera> mCameraFilter = new ArrayList<>();

    private Context mContext;
    private ArrayList<String> mCheckedCameras;

    public CameraListAdapter(ArrayList<Camera> cameras, ArrayList<String> checkedCameras, Context context) {
        this.cameras = cameras;
        this.mContext = context;
        this.mCheckedCameras = checkedCameras;
        this.mCameraFilter.addAll(this.cameras);
    }

    @Override
    public int getCount() {
        return cameras.size();
    }

    @Override
    public Object getItem(int i) {
        return cameras.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_multiple_choice, viewGroup, false);
            holder.nome = view.findViewById(android.R.id.text1);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.camera = (Camera) getItem(position);
        holder.nome.setText(holder.camera.getName());

        // The ListView's check state is reset from the id list on every bind, so a recycled row
        // does not keep another camera's check; viewGroup must be a ListView or the cast throws.
        if (mCheckedCameras.contains(holder.camera.getId())) {
            ListView listView = (ListView) viewGroup;
            listView.setItemChecked(position, true);
        } else {
            ListView listView = (ListView) viewGroup;
            listView.setItemChecked(position, false);
        }

        return view;
    }

    public ArrayList<String> getItemsChecked() {
        // Returns the caller's list itself, so changes made here and by the caller are seen by
        // both.
        return mCheckedCameras;
    }

    /**
     * check=false toggles the id (a tapped row) and leaves the ListView row as it is; check=true
     * adds it and checks the row, and view must then be the ListView.
     */
    public void changeItemPosition(int position, View view, boolean check) {
        Camera camera = ((Camera) getItem(position));
        if (mCheckedCameras.contains(camera.getId()) && !check) {
            mCheckedCameras.remove(camera.getId());
        } else {
            if (!mCheckedCameras.contains(camera.getId())) {
                mCheckedCameras.add(camera.getId());
            }
        }
        if (check) {
            ListView listView = (ListView) view;
            listView.setItemChecked(position, true);
        }
    }

    public void clearItemPosition(int position, View view) {
        Camera camera = ((Camera) getItem(position));
        if (mCheckedCameras.contains(camera.getId())) {
            mCheckedCameras.remove(camera.getId());
        }
        // view must be the ListView; the row is unchecked even when its id was not in the list.
        ListView listView = (ListView) view;
        listView.setItemChecked(position, false);
    }

    public void filter(String searchTXT) {
        // The caller's list is cleared and refilled, so it holds only the matches afterwards. Null
        // restores every camera; otherwise matching is a case-insensitive substring test, e.g.
        // "gate" keeps "Front Gate", and "" keeps every camera.
        cameras.clear();
        if (searchTXT == null) {
            cameras.addAll(this.mCameraFilter);
        } else {
            for (Camera camera : this.mCameraFilter) {
                if (camera.getName().toLowerCase().contains(searchTXT.toLowerCase())) {
                    cameras.add(camera);
                }
            }
        }
        this.notifyDataSetChanged();
    }

    public boolean hasItemChecked() {
        // Example: visible [A, B] with checked {A} gives false, checked {A, B} gives true, and
        // with no visible cameras any non-empty check list gives true.
        return (this.getItemsChecked().size() > 0) && (allItemsFilterChecked());
    }

    private boolean allItemsFilterChecked() {
        // An empty visible list counts as all checked; otherwise the first camera is tested before
        // the loop, which then needs every visible camera's id in the list.
        if (cameras.size() > 0 && cameras.size() == getCount()) {
            if (this.getItemsChecked().contains(cameras.get(0).getId())) {
                for (Camera camera : cameras) {
                    if (!this.getItemsChecked().contains(camera.getId())) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private static class ViewHolder {
        TextView nome;
        Camera camera;
    }

}
