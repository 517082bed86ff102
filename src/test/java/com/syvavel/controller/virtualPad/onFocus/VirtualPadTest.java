/*
 * Runs GamePlayActivity straight from an intent with a game that defines two virtual controllers,
 * against a local GameServer. play waits until the stream is drawn, and pad returns the controller
 * view shown over it. The tests touch the pad's views and wait in receives for the JSON lines the
 * server got. tearDown destroys the player before closing the server.
 */
package com.syvavel.controller.virtualPad.onFocus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syvavel.androidsdk.om.Game;
import com.syvavel.androidsdk.utils.Utils;

import com.syvavel.app.modules.play.PlayerFragmentsHandler;
import com.syvavel.app.run.PlayerHost;
import com.syvavel.app.run.PlayerTestRunner;
import com.syvavel.controller.virtualPad.onFocus.pads.keyboard.KeyboardFragment;
import com.syvavel.controller.virtualPad.onFocus.pads.touchScreen.TouchScreenView;
import com.syvavel.player.GamePlayActivity;
import com.syvavel.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import gameserver.GameServer;

/**
 * The player of a game with virtual controllers on a phone, against the game-server stand-in: the
 * pad over the stream and what its pads send.
 */
@RunWith(PlayerTestRunner.class)
public class VirtualPadTest {
    /**
     * Two virtual controllers: "racing", with a stick, a circle of buttons and a touch screen
     * placed by fractions of the screen, and "mouse", with one trackpad. maxGamepad is 2.
     */
    private static final String GAME = "{\"id\":\"7\",\"name\":\"Pad Racer\",\"maxGamepad\":2,\"videoWidth\":1280,\"videoHeight\":720,\"virtualControllers\":["
            + "{\"id\":\"racing\",\"components\":["
            + "{\"id\":\"stick\",\"layoutType\":\"Joystick\",\"position\":{\"x\":0,\"y\":0.5,\"width\":0.3,\"height\":0.5}},"
            + "{\"id\":\"buttons\",\"layoutType\":\"ButtonCircle\",\"position\":{\"x\":0.7,\"y\":0.6,\"width\":0.3,\"height\":0.3},"
            + "\"elements\":[{\"name\":\"A\",\"actions\":[\"KEYCODE_BUTTON_A\"]},{\"name\":\"Keys\",\"actions\":[\"keyboard\"]}]},"
            + "{\"id\":\"screen\",\"layoutType\":\"TouchScreen\",\"position\":{\"x\":0.3,\"y\":0,\"width\":0.4,\"height\":1}}]},"
            + "{\"id\":\"mouse\",\"components\":[{\"id\":\"pad\",\"layoutType\":\"MouseTrackPad\"}]}]}";

    private final List<String> received = new CopyOnWriteArrayList<>();
    private GameServer server;
    private PlayerHost host;

    @Before
    public void setUp() throws Exception {
        // A phone held in landscape.
        RuntimeEnvironment.setQualifiers("w780dp-h360dp-land");
        // The device's UI mode tells a TV: no JavaScript override left by an earlier test.
        ReflectionHelpers.setStaticField(Utils.class, "fgIsTVRemoteDevice", null);
        // Here the whole "input N <- " prefix is stripped, so lines are bare JSON.
        server = new GameServer(0, 1280, 720, 30, 500, line -> received.add(line.replaceFirst("^input \\d+ <- ", "")));
        host = new PlayerHost();
    }

    @After
    public void tearDown() throws Exception {
        // The player is destroyed before the server closes.
        host.player.pause().stop().destroy();
        server.close();
    }

    private GamePlayActivity play() {
        Intent intent = new Intent();
        intent.putExtra("Game", GAME);
        intent.putExtra("GameId", "{\"id\":\"s7\",\"rtsp\":\"" + server.getRtspUrl() + "\",\"protocol\":\"tcp\",\"inputPort\":" + server.getInputPort() + "}");
        // The fragments handler is built from the parsed game and an empty map, and passed as an
        // intent extra.
        intent.putExtra("playerFragment", new PlayerFragmentsHandler(new Gson().fromJson(GAME, Game.class), new HashMap<>()));
        GamePlayActivity player = host.launch(intent);
        // The stream plays once the spinner is gone and the video is placed in the renderer.
        assertTrue(host.waitFor(() -> player.findViewById(R.id.play_page_spinner).getVisibility() != View.VISIBLE
                && !((TextureView) player.findViewById(R.id.gamerenderer)).getTransform(null).isIdentity(), 5000));
        return player;
    }

    private ViewGroup pad(GamePlayActivity player) {
        ViewGroup frame = player.findViewById(R.id.frg_pad);
        // Returns null when the frame is empty, as it is on a TV.
        return frame.getChildCount() == 0 ? null : (ViewGroup) frame.getChildAt(0);
    }

    private static void touch(View view, int action, float x, float y) {
        // A single pointer at coordinates local to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void receives(String line) {
        assertTrue(line + " in " + received, host.waitFor(() -> received.contains(line), 5000));
    }

    @Test
    public void padOverTheStreamSendsEachTouchToTheGameServer() {
        GamePlayActivity player = play();
        // Placed by their positions on the 780x360 screen; the stick is square.
        ViewGroup pad = pad(player);
        View stick = pad.getChildAt(0);
        ViewGroup buttons = (ViewGroup) pad.getChildAt(1);
        View screen = pad.getChildAt(2);
        // On 780x360, y 0.5 gives a top of 180 and height 0.5 gives 180. The width of 0.3 would
        // give 234, but the stick is kept square at 180.
        assertEquals("0,180 180x180", stick.getLeft() + "," + stick.getTop() + " " + stick.getWidth() + "x" + stick.getHeight());
        assertEquals("A Keys", ((TextView) buttons.getChildAt(0)).getText() + " " + ((TextView) buttons.getChildAt(1)).getText());
        // 0.3 of 780 is 234.
        assertEquals(234, screen.getLeft());

        touch(stick, MotionEvent.ACTION_DOWN, 130, 90);
        // Down then up on the stick sends x 0.6 and then 0, 0 for player 1.
        touch(stick, MotionEvent.ACTION_UP, 130, 90);
        touch(buttons.getChildAt(0), MotionEvent.ACTION_DOWN, 5, 5);
        touch(buttons.getChildAt(0), MotionEvent.ACTION_UP, 5, 5);
        // The 1280x720 video is shown 640x360 in the middle of the screen: (334 - 70) * 2, 100 * 2.
        touch(screen, MotionEvent.ACTION_DOWN, 100, 100);
        receives("{\"type\":\"axis\",\"stick\":\"left\",\"x\":0.6,\"y\":0.0,\"player\":1}");
        receives("{\"type\":\"axis\",\"stick\":\"left\",\"x\":0.0,\"y\":0.0,\"player\":1}");
        receives("{\"type\":\"key\",\"code\":96,\"down\":true,\"player\":1}");
        receives("{\"type\":\"key\",\"code\":96,\"down\":false,\"player\":1}");
        // A single-finger touch has size 1.0.
        receives("{\"type\":\"touch\",\"index\":0,\"x\":528,\"y\":200,\"size\":1.0,\"down\":true,\"player\":1}");
        // A second finger stays down, under its own index, when the first is lifted, and moves on.
        MotionEvent.PointerCoords first = new MotionEvent.PointerCoords(), second = new MotionEvent.PointerCoords();
        first.x = first.y = 100;
        second.x = second.y = 50;
        // Pointer 0 is lifted while pointer 1 stays at 50, 50. That gives x (234 + 50 - 70) * 2 =
        // 428 and y 50 * 2 = 100, with size 0.0.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 2, new int[] {0, 1}, new MotionEvent.PointerCoords[] {first, second}, 0, 1, 1, 0, 0, 0, 0));
        second.x = 60;
        // Moving pointer 1 to x 60 gives (234 + 60 - 70) * 2 = 448.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new int[] {1}, new MotionEvent.PointerCoords[] {second}, 0, 1, 1, 0, 0, 0, 0));
        receives("{\"type\":\"touch\",\"index\":1,\"x\":428,\"y\":100,\"size\":0.0,\"down\":true,\"player\":1}");
        receives("{\"type\":\"touch\",\"index\":1,\"x\":448,\"y\":100,\"size\":0.0,\"down\":true,\"player\":1}");

        // The keyboard pad types into the game until back closes it.
        touch(buttons.getChildAt(1), MotionEvent.ACTION_DOWN, 5, 5);
        host.settle(100);
        View keyboard = player.getSupportFragmentManager().findFragmentByTag(KeyboardFragment.TAG).requireView();
        // W is sent as keycode 51 for player 1.
        keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
        receives("{\"type\":\"key\",\"code\":51,\"down\":true,\"player\":1}");
        // Back, taken before the IME, closes the keyboard fragment.
        keyboard.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.settle(100);
        assertNull(player.getSupportFragmentManager().findFragmentByTag(KeyboardFragment.TAG));
    }

    @Test
    public void menuChangesTheVirtualController() {
        GamePlayActivity player = play();
        player.dialogLeaveGame();
        host.settle(100);
        player.findViewById(R.id.menu_change_virtual_pad).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // One entry for each virtual controller in GAME.
        assertEquals(2, choice.getListView().getCount());
        // Index 1 is the "mouse" controller.
        choice.getListView().performItemClick(null, 1, 1);
        host.settle(100);

        assertEquals("mouse", player.getPlayerInt().getVirtualControllerSelected().getId());
        assertEquals(1, pad(player).getChildCount());
        // Its MouseTrackPad is shown as a single TouchScreenView.
        assertTrue(pad(player).getChildAt(0) instanceof TouchScreenView);
        // Choosing a controller also closes the menu.
        assertNull(player.getSupportFragmentManager().findFragmentByTag("frgLeaveGame"));
    }

    @Test
    public void tvShowsNoPad() {
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // In TV mode the player shows no virtual pad, so pad returns null.
        assertNull(pad(play()));
    }
}
