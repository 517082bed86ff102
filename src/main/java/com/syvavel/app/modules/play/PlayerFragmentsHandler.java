/*
 * Drives the player's in-game UI: a dialog for switching virtual controllers, the leave-game menu
 * fragment and a short hint toast. The single toast field is shared. Each new hint cancels the
 * previous one, and opening the menu cancels any hint still on screen. Both menu variants swap the
 * container's content for the menu and push the swap onto the back stack.
 */
package com.syvavel.app.modules.play;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Toast;

import com.syvavel.androidsdk.om.Game;
import com.syvavel.androidsdk.om.virtualcontroller.VirtualController;
import com.syvavel.app.R;
import com.syvavel.app.fragments.MenuFragment;
import com.syvavel.player.playerDependencies.PlayerFragments;
import com.syvavel.player.playerDependencies.PlayerInt;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class PlayerFragmentsHandler implements PlayerFragments, Serializable {
    private static final String TAG = "PlayerFragmentsHandler";
    private Game mGame;
    private Map<String, String> i18n;

    /**
     * The last hint shown, kept only so it can be cancelled; null until the first hint.
     */
    private Toast toast;

    public PlayerFragmentsHandler(Game game, Map<String, String> i18n) {
        mGame = game;
        this.i18n = i18n;
    }


    @Override
    public void showChangeVirtualPadFrg(PlayerInt playerInt, int containerId) {
        StreamLogger.d(TAG, "showChangeVirtualPadFrg");
        // The game's virtual controllers by id, the shown one checked: the one picked replaces it
        // and the menu closes.
        List<VirtualController> controllers = playerInt.getVirtualControllers();
        // A null list shows nothing, while an empty list opens a dialog with no items.
        if (controllers == null) {
            return;
        }
        String[] ids = new String[controllers.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = controllers.get(i).getId();
        }
        new AlertDialog.Builder(playerInt.getActivity())
                .setSingleChoiceItems(ids, controllers.indexOf(playerInt.getVirtualControllerSelected()), (dialog, which) -> {
                    dialog.dismiss();
                    playerInt.replaceVirtualController(controllers.get(which));
                    playerInt.closeFragment();
                })
                .show();
    }

    @Override
    public void showLeaveGameFrg(PlayerInt playerInt, int containerId) {
        if (toast != null) {
            toast.cancel();
        }
        // containerId goes to the fragment as well as to the transaction below.
        MenuFragment fragment = new MenuFragment(playerInt, containerId, mGame);
        fragment.setI18n(i18n);
        // Replacing under the tag "frgLeaveGame" and adding to the back stack lets Back pop the
        // menu and restore what the container held.
        playerInt.getActivity().getSupportFragmentManager()
             .beginTransaction()
             .replace(containerId, fragment, "frgLeaveGame")
             .addToBackStack(null)
             .commit();
    }

    @Override
    public void showLeaveGameFrg(PlayerInt playerInt, int containerId, KeyEvent triggerEvent) {
        if (toast != null) {
            toast.cancel();
        }
        MenuFragment fragment = new MenuFragment(playerInt, containerId, mGame);
        // The only difference from the overload above is that the triggering key event is handed
        // to the menu.
        fragment.setTrigger(triggerEvent);
        fragment.setI18n(i18n);
        playerInt.getActivity().getSupportFragmentManager()
             .beginTransaction()
             .replace(containerId, fragment, "frgLeaveGame").
                addToBackStack(null)
             .commit();
    }

    @Override
    public void showDialogPressLongToOpenMenu(PlayerInt playerInt) {
        StreamLogger.d(TAG, "showDialogPressLongToOpenMenu");
        if (toast != null) {
            toast.cancel();
        }
        // The hint text comes from Android resources, not from the i18n map.
        toast = Toast.makeText(playerInt.getActivity(), playerInt.getActivity().getString(R.string.long_back_press_show_menu), Toast.LENGTH_SHORT);
        toast.show();
    }

}
