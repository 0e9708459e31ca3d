/*
 * Lists the current server's cameras with check marks so the user can choose which are selected,
 * filter them by name and save the choice. afterInject starts doRequest in the background.
 * doRequest loads the cameras through CameraBusiness, keeps a copy in mCameras and passes the list
 * to updateUI. updateUI marks the ids already saved in the server properties and makes row taps
 * toggle them. The menu offers search, check or uncheck all, and save, which writes the checked
 * cameras through ServidorBusiness. Saving, other menu items, home and Back all switch the
 * activity to the cameras section.
 */
package com.lorvilio.dguard_android.fragments.camera;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;
import com.lorvilio.dguard_android.adapter.CameraListAdapter;
import com.lorvilio.dguard_android.business.CameraBusiness;
import com.lorvilio.dguard_android.business.ServidorBusiness;
import com.lorvilio.dguard_android.interfaces.OnFragmentInteractionListener;
import com.lorvilio.dguard_android.model.Camera;
import com.lorvilio.dguard_android.model.ServidorProperties;
import com.lorvilio.dguard_android.util.MiscUtil;
import com.lorvilio.dguard_android.util.ReloaderSettings;
import com.lorvilio.dguard_android.util.network.NetworkException;
import com.lorvilio.dguard_android.util.ui.BackHandledFragment;

import io.realm.RealmList;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_list_camera)
public class ListCameraFragment extends BackHandledFragment {

    /**
     * Read in onAttach to tell the activity which section is attached.
     */
    private static final String ARG_SECTION_NUMBER = "section_number10";
    /**
     * Cameras from the last successful load. Saving picks the checked ones from this list.
     */
    private ArrayList<Camera> mCameras;
    private CameraListAdapter mAdapter;
    @ViewById(R.id.list_view_camera)
    public ListView mListView;
    private OnFragmentInteractionListener mListener;
    private SearchView mSearchView;

    public static ListCameraFragment newInstance(int sectionNumber) {
        // Uses the ListCameraFragment_ subclass, which injects mListView and dispatches the
        // annotated methods to their threads.
        ListCameraFragment fragment = new ListCameraFragment_();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public ListCameraFragment() {}

    /**
     * Reloads settings, then switches the activity to the cameras section. Returning true reports
     * the press as consumed.
     */
    @Override
    public boolean onBackPressed() {
        ReloaderSettings.reload(getActivity());

        if (getActivity() != null)
            ((DGuardMainActivity) getActivity()).onNavigationDrawerItemSelected(DGuardMainActivity.SECTION_CAMERAS);

        backHandlerInterface.setSelectedFragment(null);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ReloaderSettings.reload(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Background
    void doRequest(){
        openLoading();
        // Runs on a background thread, and the calls to openLoading and updateUI are posted to the
        // main thread.
        CameraBusiness cameraBusiness = new CameraBusiness(ServidorBusiness.getCurrentInstance(getActivity()).getServidor(), getActivity());
        try {
            ArrayList<Camera> myCameras= cameraBusiness.listAll();
            // Each load builds a new list, so cameras from an earlier load do not remain in
            // mCameras.
            mCameras = new ArrayList<Camera>();
            mCameras.addAll(myCameras);
            updateUI(myCameras);
        }catch (final NetworkException e){
            // The screen may have been left while the request ran: there is nowhere to show it.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        ((DGuardMainActivity)getActivity()).changeTitle(getString(R.string.lbl_cams));
                        MiscUtil.dismissProgressDialog();
                        MiscUtil.alertDialogMaterialErro(e.getMessage(), getActivity());
                    }
                });
            }
        }
    }

    @UiThread
    void openLoading() {
        MiscUtil.showProgressDialog(getString(R.string.lbl_action_load), getActivity());
    }

    @UiThread
    void updateUI(ArrayList<Camera> cams) {
        // Nothing is updated when the fragment is no longer attached.
        if (getActivity() != null) {
            ReloaderSettings.reload(getActivity());
            ((DGuardMainActivity) getActivity()).changeTitle(getString(R.string.lbl_cams));

            ServidorProperties servidorProperties = ServidorBusiness.getCurrentInstance(getActivity()).getProperties();

            // The saved selection is reduced to ids for the adapter. If no cameras are saved, the
            // list is empty.
            ArrayList<String> idSelected = new ArrayList<String>();
            for (Camera iCam: servidorProperties.getSelectedCameras()) {
                idSelected.add(iCam.getId());
            }

            mAdapter = new CameraListAdapter(cams, idSelected, getActivity());
            mListView.setAdapter(mAdapter);


            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A row tap passes false, while check-all passes true for each row.
                    mAdapter.changeItemPosition(position, view, false);
                }
            });

            // The dialog closes only after the adapter and listener are in place.
            MiscUtil.dismissProgressDialog();
        }
    }

    @AfterViews
    void afterInject() {
        doRequest();
        // Multiple choice mode makes getCheckedItemPositions return an array, which the check-all
        // branch relies on.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null leaves inflation to the subclass. The menu is invalidated so this
        // section's options are rebuilt.
        getActivity().invalidateOptionsMenu();
        setHasOptionsMenu(true);
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ReloaderSettings.reload(getActivity());
        ((DGuardMainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        try {
            // A host that does not implement the listener fails here, with a message naming the
            // activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ReloaderSettings.reload(getActivity());
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setHasOptionsMenu(true);
        menu.clear();

        // The menu is filled only while the drawer is closed. With the drawer open it stays empty
        // after clear.
        if (!(((DGuardMainActivity)getActivity()).isOpenDrawer())) {

            getActivity().getMenuInflater().inflate(R.menu.menu_camera_list, menu);
            SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
            MenuItem searchItem = menu.findItem(R.id.search_camera_name);
            mSearchView = (SearchView) searchItem.getActionView();
            // Search configuration is skipped if the search service is unavailable. Filtering on
            // text change still works either way.
            if (null != searchManager) {
                mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            }

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting does nothing extra here, since filtering already happened as the
                    // text changed.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filters on every keystroke, once the list has loaded. Returning false leaves
                    // the default handling in place.
                    if (mAdapter != null)
                        mAdapter.filter(newText);
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button behaves exactly like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.check_all_view) {
            // Nothing to check before the list has loaded.
            if (mAdapter == null)
                return true;
            // Captured once and cleared inside the loop below.
            SparseBooleanArray checked = mListView.getCheckedItemPositions();

            // Unchecks everything if anything is checked, otherwise checks all
            if (mAdapter.hasItemChecked()) {
                // If any row is checked, every row is cleared and the adapter refreshed. For
                // example, with 5 rows the clear-and-refresh runs 5 times. If no row is checked,
                // every row is checked instead.
                for (int i = 0; i < mListView.getAdapter().getCount(); i++) {
                    checked.clear();
                    mAdapter.clearItemPosition(i, mListView);
                    ((CameraListAdapter)mListView.getAdapter()).notifyDataSetChanged();
                }
            } else {
                for (int i = 0; i < mListView.getAdapter().getCount(); i++) {
                    mAdapter.changeItemPosition(i, mListView, true);
                }
            }
        } else if (item.getItemId() != R.id.search_camera_name) {

            // Without a loaded list the saved choice stays as it was.
            if (item.getItemId() == R.id.save_camera_view && mAdapter != null) {

                // Keeps the order of mCameras. For example, cameras A, B, C with only B's id
                // checked give [B]. With nothing checked, an empty list is saved.
                RealmList selectedCameras = new RealmList<>();

                for (Camera iCamera: mCameras) {
                    if (mAdapter.getItemsChecked().contains(iCamera.getId()))
                        selectedCameras.add(iCamera);
                }

                ServidorBusiness.getCurrentInstance(getActivity()).saveSelectedCameras(selectedCameras);
            }

            ((DGuardMainActivity) getActivity()).onNavigationDrawerItemSelected(DGuardMainActivity.SECTION_CAMERAS);
        }

        // Every item is reported as handled, including ids this method does not act on.
        return true;
    }
}
