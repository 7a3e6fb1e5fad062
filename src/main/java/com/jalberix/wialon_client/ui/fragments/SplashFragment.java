/*
 * Shows a static splash layout and holds no logic of its own.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.base.BaseFragment;

public class SplashFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves adding the view to the container to the fragment
        // manager.
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

}
