package com.dravotec.petnfans.fragment;

/**
 * One-method callback; NotificationFragment implements it to reload an empty or unloaded list.
 */
public interface OnResumeFragmentListener {
    public void onResumeFragment();
}
