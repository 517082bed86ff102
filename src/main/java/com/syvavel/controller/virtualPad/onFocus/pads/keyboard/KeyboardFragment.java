/*
 * Shows a focusable keyboard-input view over the game and removes it when the player is done.
 * onStart gives the view the inherited gameControllerManager, focuses it and opens the soft
 * keyboard. A tap on the view and its IME back callback both lead to clearFocus, which hides the
 * keyboard, removes this fragment and then calls setViewForPlayer on the host activity, which must
 * be a GamePlayActivity.
 */
package com.syvavel.controller.virtualPad.onFocus.pads.keyboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.view.ContextThemeWrapper;

import com.syvavel.controller.virtualPad.onFocus.pads.PadFragment;
import com.syvavel.player.GamePlayActivity;
import com.syvavel.player.R;

public class KeyboardFragment extends PadFragment {
	public static final String TAG = "KeyboardFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across activity recreation, so onStart runs again on the same
		// fragment instead of on a new one.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Theme used for editable view
		ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
		LayoutInflater localInflater = inflater.cloneInContext(themeWrapper);
		return localInflater.inflate(R.layout.fragment_keyboard, container, false);
	}

	private KeyboardFragmentView getEditableView() {
		return (KeyboardFragmentView)getView();
	}

	@Override
	public void onStart() {
		super.onStart();
		KeyboardFragmentView editableView = getEditableView();
		if (editableView != null) {
			// Being focusable in touch mode lets requestFocus succeed while the user is touching
			// the screen, and showSoftInput below needs the view to hold focus.
			editableView.setFocusable(true);
			editableView.setFocusableInTouchMode(true);
			editableView.mGameControllerManager = gameControllerManager;
			editableView.mOnImeBack = this::clearFocus;
			editableView.setOnClickListener(
					(view) -> clearFocus());
			editableView.requestFocus();

			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.showSoftInput(editableView, 0);
			}
		}
	}

	private void clearFocus() {
		KeyboardFragmentView editableView = getEditableView();
		if (editableView != null) {
			editableView.clearFocus();

			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				// The window token is read here, while the view is still attached and before the
				// fragment is removed.
				inputMethodManager.hideSoftInputFromWindow(editableView.getWindowToken(), 0);
			}
			getFragmentManager().beginTransaction().remove(this).commit();
			((GamePlayActivity)getActivity()).setViewForPlayer();
		}
	}
}
