/*
 * Host activity hook giving the active fragment and a listener for a given fragment.
 */
package com.evvania.screenoverlays.fragments.common;

import android.support.v4.app.Fragment;

public interface IFragmentManagerActivity {
    Fragment getActiveFragment();
    Object getActivityListenerForFragment(Object fragment);
}
