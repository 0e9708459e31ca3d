package com.lorvilio.dguard_android.util.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A section fragment that its activity holds while it is shown: on start it registers with the
 * activity, which must implement RotateInterface.
 */
public class RotateFragmentListener extends Fragment {

    protected RotateInterface rotateInterface;

    public interface RotateInterface {
        void setSelectedFragment(RotateFragmentListener rotateFragmentListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rotateInterface = (RotateInterface) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        rotateInterface.setSelectedFragment(this);
    }
}
