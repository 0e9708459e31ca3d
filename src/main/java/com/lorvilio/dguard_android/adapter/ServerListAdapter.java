/*
 * An adapter showing saved servers, one row per Servidor with name, login, an icon and an address
 * line. A row whose address equals the monuv_host resource is shown as a cloud server. Any other
 * row shows its host when isRedirecionador is true, and IP:port otherwise.
 */
package com.lorvilio.dguard_android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.model.Servidor;

import java.util.ArrayList;

public class ServerListAdapter extends BaseAdapter {

    private ArrayList<Servidor> servidores;
    private Context mContext;

    public ServerListAdapter(ArrayList<Servidor> servidores, Context context) {
        this.servidores = servidores;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return servidores.size();
    }

    @Override
    public Object getItem(int i) {
        return servidores.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.server_list_cell, viewGroup, false);
            holder.nome = view.findViewById(R.id.labelModelIP);
            holder.icon = view.findViewById(R.id.icon_thumbnail);
            holder.address = view.findViewById(R.id.labelAddress);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.server = (Servidor) getItem(i);
        // The title reads name then login in brackets, e.g. "Office (admin)".
        holder.nome.setText(holder.server.getNome() + " (" + holder.server.getLogin() + ")");
        // getEnderecoIp must be non-null since equals is called on it, and the match is exact, so
        // the cloud host written in different case shows as a normal server.
        if (holder.server.getEnderecoIp().equals(mContext.getString(R.string.monuv_host))) {
            holder.address.setText(mContext.getString(R.string.lbl_server_cloud));
            holder.icon.setImageResource(R.mipmap.server_list_thumbnail_cloud);
        } else {
            holder.icon.setImageResource(R.mipmap.server_list_thumb);
            holder.address.setText(holder.server.isRedirecionador() ?
                    holder.server.getHost() :
                    holder.server.getEnderecoIp() + ":" + holder.server.getPorta());
        }
        return view;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView nome, address;
        Servidor server;
    }

}
