package com.syvavel.controller.virtualPad.onFocus.pads;

import androidx.fragment.app.Fragment;

import com.syvavel.controller.gamecontroller.GameControllerManager;

/**
 * A pad shown as a fragment over the stream; what it sends goes to gameControllerManager, which
 * the virtual pad sets before showing it.
 */
public abstract class PadFragment extends Fragment {
    public GameControllerManager gameControllerManager;
}
