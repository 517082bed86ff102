package com.syvavel.app.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvavel.androidsdk.om.Game;
import com.syvavel.app.R;
import com.syvavel.player.playerDependencies.PlayerInt;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-game menu over the player: back to the game, change the virtual pad (when the game has
 * several) and leave the game. Labels come from the i18n map that JavaScript sends (keys
 * "backToGame", "changeVirtualPad", "leaveGame"), else from the app's strings.
 */
public class MenuFragment extends Fragment {
    private final PlayerInt mPlayerInt;
    private final Game mGame;
    private Map<String, String> mI18n = new HashMap<>();
    private KeyEvent mTrigger;

    // containerId: where the player shows the menu.
    public MenuFragment(PlayerInt playerInt, int containerId, Game game) {
        mPlayerInt = playerInt;
        mGame = game;
    }

    public void setI18n(Map<String, String> i18n) {
        mI18n = i18n;
    }

    // The key that opened the menu: the menu then takes the focus, for the D-pad.
    public void setTrigger(KeyEvent trigger) {
        mTrigger = trigger;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        ((TextView) view.findViewById(R.id.menu_title)).setText(mGame.getName());
        label(view, R.id.menu_back_to_game, "backToGame", R.string.menu_back_to_game).setOnClickListener(v -> mPlayerInt.closeFragment());
        label(view, R.id.menu_leave_game, "leaveGame", R.string.menu_leave_game).setOnClickListener(v -> mPlayerInt.userLeaveGame());
        Button change = label(view, R.id.menu_change_virtual_pad, "changeVirtualPad", R.string.menu_change_virtual_pad);
        change.setOnClickListener(v -> mPlayerInt.changeVirtualPad());
        change.setVisibility(mPlayerInt.getVirtualControllers() != null && mPlayerInt.getVirtualControllers().size() > 1 ? View.VISIBLE : View.GONE);
        if (mTrigger != null) {
            view.findViewById(R.id.menu_back_to_game).requestFocus();
        }
        return view;
    }

    private Button label(View view, int id, String key, int defaultLabel) {
        Button button = view.findViewById(id);
        String label = mI18n.get(key);
        button.setText(label != null ? label : getString(defaultLabel));
        return button;
    }
}
