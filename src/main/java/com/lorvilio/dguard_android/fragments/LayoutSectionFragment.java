/*
 * Loads the camera layouts of the current server and lists them; tapping a layout opens the camera
 * section filtered to that layout's name. Once the views are injected, afterInject starts
 * doRequest on a background thread. doRequest posts the loading dialog to the UI thread, fetches
 * the list through LayoutBusiness, and hands the result to updateUI, which is also posted to the
 * UI thread. A NetworkException instead closes the dialog and shows its message. Rows get a click
 * listener only after a non-empty list has been loaded.
 */
package com.lorvilio.dguard_android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;
import com.lorvilio.dguard_android.adapter.LayoutListAdapter;
import com.lorvilio.dguard_android.business.LayoutBusiness;
import com.lorvilio.dguard_android.business.ServidorBusiness;
import com.lorvilio.dguard_android.fragments.camera.CameraSectionFragment;
import com.lorvilio.dguard_android.interfaces.OnFragmentInteractionListener;
import com.lorvilio.dguard_android.model.LayoutCamera;
import com.lorvilio.dguard_android.util.MiscUtil;
import com.lorvilio.dguard_android.util.network.NetworkException;
import com.lorvilio.dguard_android.util.ui.RotateFragmentListener;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_layout_list)
public class LayoutSectionFragment extends RotateFragmentListener implements  AdapterView.OnItemClickListener {
    /**
     * Bundle key under which newInstance stores the section number.
     */
    private static final String ARG_SECTION_NUMBER = "section_number2";
    private ListAdapter mAdapter;
    @ViewById(R.id.layout_list)
    public ListView mListView;

    private OnFragmentInteractionListener mListener;

    public static LayoutSectionFragment newInstance(int sectionNumber) {
        // Builds the LayoutSectionFragment_ subclass rather than this class, because that subclass
        // injects mListView and moves the @Background and @UiThread methods onto their threads; a
        // bare instance would keep mListView null.
        LayoutSectionFragment fragment = new LayoutSectionFragment_();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public LayoutSectionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Background
    void doRequest(){
        openLoading();
        // The server comes from the ServidorBusiness instance current for the host activity, so
        // each load uses whichever server is selected at that moment.
        LayoutBusiness layoutBusiness = new LayoutBusiness(ServidorBusiness.getCurrentInstance(getActivity()).getServidor(), getActivity());

        try {
            ArrayList<LayoutCamera> layoutCameras = layoutBusiness.listAll();
            updateUI(layoutCameras);
        }catch (final NetworkException e){
            // If the fragment was detached while the request ran, getActivity() is null and
            // nothing is shown.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Closes the dialog opened by openLoading before the error alert appears.
                        MiscUtil.dismissProgressDialog();
                        MiscUtil.alertDialogMaterialErro(e.getMessage(), getActivity());
                    }
                });
            }
        }
    }

    /**
     * On every resume, the host is cast to DGuardMainActivity and asked to rebuild its menu, so
     * this fragment assumes that host.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((DGuardMainActivity)getActivity()).refreshMenu();
    }

    @UiThread
    void openLoading() {
        if (getActivity() != null) {
            MiscUtil.showProgressDialog(getString(R.string.lbl_action_load), getActivity());
        }
    }

    /**
     * The dialog is closed on both outcomes. A null or empty list, for example zero layouts, shows
     * the "layout unavailable" alert and leaves any earlier adapter in place.
     */
    @UiThread
    void updateUI(ArrayList<LayoutCamera> cams) {
        MiscUtil.dismissProgressDialog();
        // The section may have been left while the request ran: its views are gone.
        if (mListView == null) {
            return;
        }
        if (cams != null && cams.size() > 0) {
            mAdapter = new LayoutListAdapter(cams, getActivity());
            mListView.setAdapter(mAdapter);
            // The click listener is installed only together with a loaded adapter, so onItemClick
            // always has a row to read.
            mListView.setOnItemClickListener(this);
        } else {
            MiscUtil.alertDialogMaterialErro(getString(R.string.error_general_layout_unavailable), getActivity());
        }
    }

    /**
     * Runs after view injection, so mListView is set. It starts a fresh load each time the view is
     * created.
     */
    @AfterViews
    void afterInject() {
        doRequest();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null leaves inflation of the @EFragment layout to the subclass. The menu is
        // invalidated so onCreateOptionsMenu runs again for this section.
        getActivity().invalidateOptionsMenu();
        setHasOptionsMenu(true);
        return null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setHasOptionsMenu(true);
        // Removes every item already in the menu, so no options appear while this section is
        // shown.
        menu.clear();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Relies on LayoutListAdapter returning LayoutCamera items.
        LayoutCamera layout_cam = (LayoutCamera) parent.getItemAtPosition(position);

        // Replaces the container with the camera section for the chosen layout name.
        // addToBackStack lets Back return to this list.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, CameraSectionFragment.newInstance(DGuardMainActivity.SECTION_CAMERAS, layout_cam.getName()))
                .addToBackStack(null)
                .commit();
    }


}
