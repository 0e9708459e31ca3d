/*
 * An adapter listing devices, where a sensor shows a coloured on/off label and any other device
 * shows a switch that changes its state on the server. The on and off colours are read once from
 * the activity's theme in the constructor. A switch click reads the new position, sends it from a
 * worker through DispositivoBusiness for the current server, and updates the device object only
 * after the request returns. On NetworkException an error dialog naming the device is shown on the
 * main thread.
 */
package com.lorvilio.dguard_android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.business.DispositivoBusiness;
import com.lorvilio.dguard_android.business.ServidorBusiness;
import com.lorvilio.dguard_android.model.Dispositivo;
import com.lorvilio.dguard_android.util.MiscUtil;
import com.lorvilio.dguard_android.util.WindowUtil;
import com.lorvilio.dguard_android.util.network.NetworkException;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;

public class DispositivoListAdapter extends BaseAdapter {

    private ArrayList<Dispositivo> dispositivos;
    private int mColorOn;
    private int mColorOff;
    /**
     * Held as an Activity rather than a Context because the error path needs runOnUiThread.
     */
    private Activity mContext;

    public DispositivoListAdapter(ArrayList<Dispositivo> dispositivos, Activity context) {
        this.dispositivos = dispositivos;
        this.mContext = context;
        this.mColorOn = WindowUtil.getColorFromAttrOnOff(this.mContext, true);
        this.mColorOff = WindowUtil.getColorFromAttrOnOff(this.mContext, false);
    }

    @Override
    public int getCount() {
        return dispositivos.size();
    }

    @Override
    public Object getItem(int i) {
        return dispositivos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.layout_cell_dispositivos, viewGroup, false);
            holder.nome = view.findViewById(R.id.textView_label);
            holder.status = view.findViewById(R.id.textView_status);
            holder.switchStatus = view.findViewById(R.id.switch_status);
            holder.switchStatus.setAnimation(null);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.dispositivo = (Dispositivo) getItem(position);
        holder.nome.setText(holder.dispositivo.getName());

        // Both tests call equals on the value, so type and state must be non-null. The state test
        // is exact, so any state other than "OFF", e.g. "ON" or "off", counts as on.
        if (holder.dispositivo.getType().equals("Sensor")) {
            if (holder.dispositivo.getState().equals("OFF")) {
                holder.status.setTextColor(mColorOff);
                holder.status.setText(mContext.getResources().getString(R.string.lbl_sensors_off));
            } else {
                holder.status.setTextColor(mColorOn);
                holder.status.setText(mContext.getResources().getString(R.string.lbl_sensors_on));
            }
            holder.status.setVisibility(View.VISIBLE);
            holder.switchStatus.setVisibility(View.GONE);
        } else {
            holder.status.setVisibility(View.GONE);
            if (holder.dispositivo.getState().equals("OFF")) {
                holder.switchStatus.setChecked(false);
            } else {
                holder.switchStatus.setChecked(true);
            }
            // Each bind replaces the previous listener, and it reads holder.dispositivo when
            // clicked, so a recycled row acts on the device it shows at that moment.
            holder.switchStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click has already toggled the switch, so the state read here is the one
                    // the user chose; the device is taken now, before the row can be rebound.
                    final boolean checked = holder.switchStatus.isChecked();
                    final Dispositivo dispositivo = holder.dispositivo;
                    //Exec service to change state
                    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
                        @Override
                        public void execute() {
                            String state;
                            // The switch position maps to the same "ON" and "OFF" strings that
                            // binding compares against.
                            if (checked) {
                                state = "ON";
                            } else {
                                state = "OFF";
                            }
                            // The name is read before the request so the error message can include
                            // it.
                            final String deviceName = dispositivo.getName();
                            try {
                                // The current server is looked up on the worker for each click.
                                ServidorBusiness serverB = ServidorBusiness.getCurrentInstance(mContext);
                                DispositivoBusiness dispositivoB = new DispositivoBusiness(serverB.getServidor(), mContext);
                                dispositivoB.changeState(dispositivo, state);
                                // Set only after changeState returns without throwing, so a failed
                                // request leaves the model at its old state.
                                dispositivo.setState(state);
                            } catch (final NetworkException e) {
                                // The dialog and the rebinding must run on the main thread, and
                                // this task runs on a worker.
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MiscUtil.alertDialogMaterialErro(deviceName + "\n" + e.getMessage(), mContext);
                                        // The device keeps its state: the rows are bound again from it.
                                        notifyDataSetChanged();
                                    }
                                });

                            }
                        }
                    });
                }
            });
            holder.switchStatus.setVisibility(View.VISIBLE);
        }
        return view;
    }

    private static class ViewHolder {
        TextView nome, status;
        Switch switchStatus;
        Dispositivo dispositivo;
    }
}
