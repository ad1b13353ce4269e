/*
 * Shows the about screen: a layout whose version label is filled with the number read from
 * ApplicationExt. Each time the fragment resumes it also puts its own title on the host activity.
 */
package com.evvania.screenoverlays.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvania.screenoverlays.ApplicationExt;
import com.evvania.screenoverlays.R;

/**
 * Shows the app's name and version.
 */
public class AboutFragment extends Fragment {

    public static final String FRAGMENT_TAG = "AboutFragment";

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves the view unattached, because the fragment manager adds the returned
        // view to the container.
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        TextView aboutVersionLab = (TextView) view.findViewById(R.id.aboutVersionLab);
        // The number from ApplicationExt.getVersionNumber is filled into the format string
        // fragment_about_version_lab.
        aboutVersionLab.setText(getString(R.string.fragment_about_version_lab, ApplicationExt.getVersionNumber(getContext())));

        return view;
    }

    @Override
    public void onResume() {
        // Setting the title here rather than in onCreateView puts it back each time the fragment
        // resumes, for example after another screen has changed it.
        super.onResume();

        // Refresh Activity Title
        getActivity().setTitle(getString(R.string.fragment_about_title));
    }
}
