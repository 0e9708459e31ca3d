/*
 * Shows the server's devices as one section of the main activity. Creating the view inflates the
 * list and starts a background load, which posts its result back to the UI thread. The list gets
 * its adapter only if the view still exists. mListView is set in onCreateView and cleared in
 * onDestroyView, and that null check ties the async result to the view's lifetime.
 */
package com.lorvilio.dguard_android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;
import com.lorvilio.dguard_android.adapter.DispositivoListAdapter;
import com.lorvilio.dguard_android.business.DispositivoBusiness;
import com.lorvilio.dguard_android.business.ServidorBusiness;
import com.lorvilio.dguard_android.model.Dispositivo;
import com.lorvilio.dguard_android.util.MiscUtil;
import com.lorvilio.dguard_android.util.network.NetworkException;
import com.lorvilio.dguard_android.util.ui.RotateFragmentListener;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;

/**
 * The devices section: lists the server's sensors (on/off label) and switchable devices (a switch
 * that sends the new state), through DispositivoListAdapter.
 */
public class DispositivoSectionFragment extends RotateFragmentListener {

    /**
     * Key for the section number in the arguments; newInstance writes it and onAttach reads it.
     */
    private static final String ARG_SECTION_NUMBER = "section_number3";
    private ListView mListView;

    public static DispositivoSectionFragment newInstance(int sectionNumber) {
        DispositivoSectionFragment fragment = new DispositivoSectionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public DispositivoSectionFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be DGuardMainActivity, because the section number is then passed to it
        // through a cast; any other host would fail that cast.
        super.onAttach(activity);
        ((DGuardMainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called, which clears the menu for this section.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_dispositivo_section, container, false);
        mListView = (ListView) view.findViewById(R.id.list_dispositivos);
        // The devices are loaded again each time the view is created, e.g. when the user returns
        // to the section.
        doRequest();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mListView = null;
    }

    /**
     * Reads the devices off the main thread; the list or the error goes back to the UI thread.
     */
    private void doRequest() {
        // The activity is captured once on the UI thread, and the background code and its
        // callbacks use this reference, because getActivity can return null once the fragment is
        // detached.
        final Activity activity = getActivity();
        MiscUtil.showProgressDialog(getString(R.string.lbl_action_load), activity);
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The network work runs here, off the UI thread; only the posted callbacks
                    // touch views.
                    DispositivoBusiness business = new DispositivoBusiness(ServidorBusiness.getCurrentInstance(activity).getServidor(), activity);
                    final ArrayList<Dispositivo> dispositivos = business.listAll();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed on both the success path and the error path.
                            MiscUtil.dismissProgressDialog();
                            // The section may have been left while the request ran.
                            if (mListView != null) {
                                mListView.setAdapter(new DispositivoListAdapter(dispositivos, activity));
                            }
                        }
                    });
                } catch (final NetworkException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MiscUtil.dismissProgressDialog();
                            // The error dialog is shown only while the fragment is still attached.
                            if (isAdded()) {
                                MiscUtil.alertDialogMaterialErro(e.getMessage(), activity);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This section has no actions; items left by other sections are removed.
        menu.clear();
    }
}
