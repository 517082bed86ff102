/*
 * Declares what the fragments, events and key manager call on the player screen: leaving the game,
 * handling inactivity, switching virtual pads, reading the activity, game and renderer, and
 * sending metrics.
 */
package com.syvavel.player.playerDependencies;

import android.view.TextureView;

import androidx.appcompat.app.AppCompatActivity;

import com.syvavel.androidsdk.om.Game;
import com.syvavel.androidsdk.om.virtualcontroller.VirtualController;

import java.util.List;

/**
 * The player screen as its fragments, events and the React Native module drive it.
 */
public interface PlayerInt {
    void userLeaveGame();
    void inactiveUserReturn();
    AppCompatActivity getActivity();
    VirtualController getVirtualControllerSelected();
    void closeFragment();
    void changeVirtualPad();
    void replaceVirtualController(String virtualControllerId);
    void replaceVirtualController(VirtualController virtualController);
    void dialogLeaveGame();
    boolean setFrgInterface(PlayerFragments playerFragments, PlayerEvents playerEvents);
    TextureView getGameRenderer();
    /**
     * StatisticsSender calls this with each statistics JSON string from the decoder, passed on
     * unchanged.
     */
    void sendMetrics(String json);
    Game getGame();
    void dismissVirtualController();
    List<VirtualController> getVirtualControllers();
}
