/*
 * Implemented by fragments that hand out a result callback for another fragment.
 */
package com.evvania.screenoverlays.fragments.common;

import android.support.v4.app.Fragment;

public interface IFragmentResultReceiver {
    Object getResultReceiverForFragment(Fragment fragment);
}
