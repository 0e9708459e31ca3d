/*
 * Builds its view from the cameras passed in the arguments. Their names fill a plain list, and a
 * click maps the row's position back to the camera at the same index, whose URL the video view
 * plays until the fragment pauses.
 */
package com.lorvilio.dguard_android.fragments.video;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.VideoView;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.model.Camera;

import java.util.ArrayList;

/**
 * Cloud cameras: their names in a list; choosing one plays its live URL in the video view above.
 */
public class BasicListFragment extends Fragment {

    private static final String ARG_CAMERAS = "cameras";

    private ArrayList<Camera> mCameras;
    private VideoView mVideoView;

    public BasicListFragment() {
    }

    /**
     * Returns a new fragment listing these cameras.
     */
    public BasicListFragment newInstance(ArrayList<Camera> cameras) {
        // The cameras go into the arguments bundle rather than a field, so Android keeps them if
        // it recreates the fragment; putSerializable works because Camera is Serializable.
        BasicListFragment fragment = new BasicListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CAMERAS, cameras);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic_list, container, false);
        mVideoView = (VideoView) view.findViewById(R.id.video_view_basic);
        ListView listView = (ListView) view.findViewById(R.id.list_view_basic);

        // If the arguments or the key are missing, the list is empty, so the adapter shows no rows
        // and no click can index into null.
        mCameras = getArguments() == null ? null : (ArrayList<Camera>) getArguments().getSerializable(ARG_CAMERAS);
        if (mCameras == null) {
            mCameras = new ArrayList<>();
        }
        // names is built in the same order as mCameras, so row n is camera n; for example,
        // clicking the second row plays mCameras.get(1).
        ArrayList<String> names = new ArrayList<>();
        for (Camera camera : mCameras) {
            names.add(camera.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                play(mCameras.get(position));
            }
        });
        return view;
    }

    private void play(Camera camera) {
        mVideoView.setVideoURI(Uri.parse(camera.getUrl()));
        mVideoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops each time the fragment leaves the foreground, so a stream does not keep
        // running behind another screen.
        mVideoView.stopPlayback();
    }
}
