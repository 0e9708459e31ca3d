/*
 * Fetches the names of a server's camera layouts and wraps each in a LayoutCamera, in the order
 * received.
 */
package com.lorvilio.dguard_android.business;

import android.app.Activity;

import com.lorvilio.dguard_android.model.LayoutCamera;
import com.lorvilio.dguard_android.model.Servidor;
import com.lorvilio.dguard_android.util.network.NetworkException;
import com.lorvilio.dguard_android.util.network.NetworkUtils;

import java.util.ArrayList;

/**
 * The camera layouts defined on a server.
 */
public class LayoutBusiness {

    private Servidor server;
    private Activity context;

    public LayoutBusiness(Servidor server, Activity context) {
        this.server = server;
        this.context = context;
    }

    /**
     * layoutslist.cgi answers the layout names joined by '&'.
     */
    public ArrayList<LayoutCamera> listAll() throws NetworkException {
        ArrayList<LayoutCamera> layouts = new ArrayList<>();
        String result = NetworkUtils.executeRequest(this.server, this.context, "layoutslist.cgi");
        // Each piece the splitter yields becomes a layout with no further checks; if the request
        // throws NetworkException, nothing is built and the exception propagates.
        for (String name : NetworkUtils.ampersandSplitter.split(result)) {
            layouts.add(new LayoutCamera(name));
        }
        return layouts;
    }
}
