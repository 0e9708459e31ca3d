/*
 * A touch listener for a PTZ control: pressing sends the listener's action for its camera, and
 * releasing or cancelling the touch sends a stop. Both requests run as BackgroundExecutor tasks
 * against the current server from ServidorBusiness, and any throwable they raise is caught and
 * dropped.
 */
package com.lorvilio.dguard_android.adapter;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.lorvilio.dguard_android.business.PTZBusiness;
import com.lorvilio.dguard_android.business.ServidorBusiness;
import com.lorvilio.dguard_android.model.Camera;
import com.lorvilio.dguard_android.util.MiscUtil;

import org.androidannotations.api.BackgroundExecutor;

class MoveListener implements View.OnTouchListener {
    private PTZBusiness.PTZAction action;
    private Activity context;
    private Camera camera;

    public MoveListener(PTZBusiness.PTZAction action, Activity context, Camera camera) {
        this.action = action;
        this.context = context;
        // The camera passed in goes through Camera.getNormalInstance, and both requests use what
        // it returns.
        this.camera = Camera.getNormalInstance(camera);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Runs for every touch event, moves included, before the action is checked.
        MiscUtil.makeAnimationImageView(v, context);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A task with zero delay, so the move is sent as soon as the press arrives.
                BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
                    @Override
                    public void execute() {
                        try {
                            ServidorBusiness serverB = ServidorBusiness.getCurrentInstance(context);
                            PTZBusiness persistPtzB = new PTZBusiness(serverB.getServidor(), context);
                            persistPtzB.move(action, camera);
                        } catch (Throwable e) {

                        }
                    }
                });
                break;
            // The stop task runs 300 ms after release or a cancelled gesture, so a move sent at
            // ACTION_DOWN should reach the server before the stop.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                BackgroundExecutor.execute(new BackgroundExecutor.Task("", 300L, "") {
                    @Override
                    public void execute() {
                        try {
                            ServidorBusiness serverB = ServidorBusiness.getCurrentInstance(context);
                            PTZBusiness persistPtzB = new PTZBusiness(serverB.getServidor(), context);
                            persistPtzB.stop(camera);
                        } catch (Throwable e) {

                        }
                    }
                });
                break;
        }
        // Returning true consumes the whole gesture; Android needs this at ACTION_DOWN to deliver
        // the later UP or CANCEL that sends the stop.
        return true;
    }
}
