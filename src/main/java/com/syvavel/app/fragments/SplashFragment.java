/*
 * Shows the static splash screen by inflating frg_splash into the container without attaching it;
 * the fragment manager attaches the view itself.
 */
package com.syvavel.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.syvavel.app.R;

public class SplashFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frg_splash, container, false);
    }
}
