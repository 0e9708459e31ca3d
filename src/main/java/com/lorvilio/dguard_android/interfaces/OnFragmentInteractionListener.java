package com.lorvilio.dguard_android.interfaces;

/**
 * Implemented by the activity that hosts the sections (DGuardMainActivity); fragments check for
 * it when they attach.
 */
public interface OnFragmentInteractionListener {
}
