package com.syvavel.player.playerDependencies.keyManager;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.syvavel.controller.gamecontroller.GameControllerManager;
import com.syvavel.player.playerDependencies.PlayerFragments;
import com.syvavel.player.playerDependencies.PlayerInt;

/**
 * The player screen as its PlayerKeyManager sees it.
 *
 * @param <T> the screen's own type
 */
public interface PlayerKeyManagerInt<T> {
    GameControllerManager getGameControllerManager();
    boolean checkFragmentAreVisible();
    // The screen's own dispatch, for the events the game doesn't take.
    boolean superDispatchKeyEvent(KeyEvent event);
    boolean superDispatchGenericMotionEvent(MotionEvent event);
    void onBackPressed();
    PlayerFragments getPlayerFragments();
    void dialogLeaveGame(KeyEvent keyEvent);
    T getContext();
    PlayerInt getPlayerInt();
}
