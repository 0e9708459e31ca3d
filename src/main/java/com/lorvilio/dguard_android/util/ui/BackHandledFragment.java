package com.lorvilio.dguard_android.util.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A fragment that gets Back before its activity: on start it registers with the activity, which
 * must implement BackHandlerInterface and ask onBackPressed() first.
 */
public abstract class BackHandledFragment extends Fragment {

    protected BackHandlerInterface backHandlerInterface;

    public interface BackHandlerInterface {
        void setSelectedFragment(BackHandledFragment backHandledFragment);
    }

    /**
     * True when the fragment handled Back.
     */
    public abstract boolean onBackPressed();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backHandlerInterface = (BackHandlerInterface) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        backHandlerInterface.setSelectedFragment(this);
    }
}
