package com.syvavel.player.playerDependencies;

import android.view.KeyEvent;

/**
 * The overlays the player opens in one of its containers.
 */
public interface PlayerFragments {
    void showChangeVirtualPadFrg(PlayerInt playerInt, int containerId);
    void showLeaveGameFrg(PlayerInt playerInt, int containerId);
    // triggerEvent: the key that opened the menu, or null.
    void showLeaveGameFrg(PlayerInt playerInt, int containerId, KeyEvent triggerEvent);
    void showDialogPressLongToOpenMenu(PlayerInt playerInt);
}
