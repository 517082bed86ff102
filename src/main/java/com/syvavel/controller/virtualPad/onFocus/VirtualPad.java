/*
 * VirtualPad builds a touch-control overlay for a streamed game and turns touches on it into JSON
 * input commands. The chained setters (showIn, setWidthServer, setHeightServer, ratio,
 * setGameControllerManager) prepare state that show reads. show removes any earlier overlay and
 * keyboard, adds a fresh FrameLayout to the container and lays out each component of the selected
 * controller. Button, joystick and touch-zone handlers each build a JsonObject with a "type". send
 * then stamps the player number on it and passes it, with the pad's event identifier, to the
 * manager. The view size drives layout, while the server and display sizes scale only touch
 * coordinates.
 */
package com.syvavel.controller.virtualPad.onFocus;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.syvavel.androidsdk.om.Game;
import com.syvavel.androidsdk.om.virtualcontroller.Component;
import com.syvavel.androidsdk.om.virtualcontroller.Element;
import com.syvavel.androidsdk.om.virtualcontroller.Position;
import com.syvavel.androidsdk.om.virtualcontroller.VirtualController;
import com.syvavel.controller.gamecontroller.GameControllerManager;
import com.syvavel.controller.virtualPad.onFocus.pads.joystick.JoyStickClass;
import com.syvavel.controller.virtualPad.onFocus.pads.keyboard.KeyboardFragment;
import com.syvavel.controller.virtualPad.onFocus.pads.touchScreen.EventTouch;
import com.syvavel.controller.virtualPad.onFocus.pads.touchScreen.TouchScreenView;
import com.syvavel.player.R;
import com.syvavel.utils.Logger;

import java.util.List;

/**
 * The game's virtual controller over the stream on touch screens. Each Component of the selected
 * VirtualController is drawn at its Position by its layout type: joysticks, buttons (one per
 * Element, pressing it sends the keys its actions name, e.g. "KEYCODE_BUTTON_A"; the action
 * "keyboard" opens the keyboard pad) and touch zones (touches sent in the server's video pixels).
 * Every command goes to the GameControllerManager as the player given with it.
 */
public class VirtualPad {
    public static final String TAG = "VirtualPad";
    // Event source of every pad: the controller manager keeps one player for it.
    public static final String SOURCE = "VirtualPad";
    public static final String ACTION_KEYBOARD = Game.ActionLabelle.KEYBOARD;

    private final FragmentActivity activity;
    private final Game game;
    /**
     * Made once per pad. The keyboard view builds its own from the same SOURCE, so its keys come
     * from the same source as the pad's buttons.
     */
    private final GameControllerManager.EventIdentifier eventIdentifier = GameControllerManager.createEventIdentifier(SOURCE);
    private GameControllerManager gameControllerManager;
    /**
     * Stays 1 until setGameControllerManager gives another player.
     */
    private int player = 1;
    private int containerId;
    private int widthServer;
    private int heightServer;
    /**
     * Zero until ratio is called or show fills it from the container's size.
     */
    private int ratioWidth;
    private int ratioHeight;
    private int displayWidth;
    private int displayHeight;
    private boolean portrait = false;
    private VirtualController virtualControllerSelected;
    private FrameLayout padLayout;

    // The game's first virtual controller is shown; a game without one shows no pad.
    public VirtualPad(FragmentActivity activity, Game game) {
        this.activity = activity;
        this.game = game;
        // A null or empty list leaves virtualControllerSelected null, so show draws nothing.
        if (game.getVirtualControllers() != null && !game.getVirtualControllers().isEmpty()) {
            virtualControllerSelected = game.getVirtualControllers().get(0);
        }
    }

    public VirtualPad showIn(int containerId) {
        this.containerId = containerId;
        return this;
    }

    // Before the stream's first frame the decoder knows no size: the game's video size stands in.
    public VirtualPad setWidthServer(int widthServer) {
        // For example, a width of 0 from a decoder that has no frame yet stores
        // game.getVideoWidth() instead.
        this.widthServer = widthServer > 0 ? widthServer : game.getVideoWidth();
        return this;
    }

    public VirtualPad setHeightServer(int heightServer) {
        this.heightServer = heightServer > 0 ? heightServer : game.getVideoHeight();
        return this;
    }

    // Size of the view the stream is rendered in, which the pad covers.
    public VirtualPad ratio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        return this;
    }

    /**
     * The player given here is added to every command in send.
     */
    public VirtualPad setGameControllerManager(GameControllerManager gameControllerManager, int player) {
        this.gameControllerManager = gameControllerManager;
        this.player = player;
        return this;
    }

    // In portrait the controls take the lower half of the screen.
    public void setToPortrait() {
        // layoutParams reads this flag only while building, so the change shows at the next show.
        portrait = true;
    }

    // Size of the video inside the view (letterboxed and centred in it).
    public void setDisplaySize(int width, int height) {
        // Read on every touch, so a new size applies to the next touch without redrawing.
        displayWidth = width;
        displayHeight = height;
    }

    public VirtualController getVirtualControllerSelected() {
        return virtualControllerSelected;
    }

    public void changeVirtualController(VirtualController virtualController) {
        virtualControllerSelected = virtualController;
        // Passing null hides the pad: show removes the old overlay, then returns before drawing.
        show();
    }

    public void show() {
        // Removing first means repeated calls never stack two overlays in the container.
        hideVirtualController();
        ViewGroup container = activity.findViewById(containerId);
        if (virtualControllerSelected == null || virtualControllerSelected.getComponents() == null || container == null) {
            return;
        }
        // A container that has not been measured yet reports 0 here, which gives every component
        // zero size.
        if (ratioWidth <= 0 || ratioHeight <= 0) {
            ratio(container.getWidth(), container.getHeight());
        }
        padLayout = new FrameLayout(activity);
        // Added as the container's last child, so the pad is drawn above the views already in it.
        container.addView(padLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (Component component : virtualControllerSelected.getComponents()) {
            addComponent(component);
        }
    }

    public void hideVirtualController() {
        if (padLayout != null && padLayout.getParent() != null) {
            ((ViewGroup) padLayout.getParent()).removeView(padLayout);
        }
        padLayout = null;
        // Found by the same tag showKeyboard adds it under, so hiding the pad also closes the
        // keyboard.
        Fragment keyboard = activity.getSupportFragmentManager().findFragmentByTag(KeyboardFragment.TAG);
        if (keyboard != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(keyboard).commitAllowingStateLoss();
        }
    }

    private void addComponent(Component component) {
        FrameLayout.LayoutParams params = layoutParams(component.getPosition());
        Component.LayoutType layoutType = component.getLayoutType();
        // A component with a null type is logged with its raw type and skipped, and the other
        // components are still drawn.
        if (layoutType == null) {
            Logger.INSTANCE.warn(TAG, "Unknown layout type " + component.getLayoutTypeOrigin());
            return;
        }
        switch (layoutType) {
            case Joystick:
            case GamePadAutoDraw:
            case GamePadAutoDrawStatic:
                // The joystick is round: a square of the smaller side.
                params.width = params.height = Math.min(params.width, params.height);
                FrameLayout stick = new FrameLayout(activity);
                padLayout.addView(stick, params);
                // Missing params, or any "stick" value other than "right", gives the left stick.
                String side = component.getParams() != null && "right".equals(component.getParams().get("stick")) ? "right" : "left";
                new JoystickPad(activity, stick, side).drawBackground();
                break;
            case Button:
            case SimpleButton:
            case ButtonSquare:
            case ButtonCircle:
            case ButtonZone:
                // Only ButtonCircle gets the circle drawable; the other button types share the
                // plain one.
                padLayout.addView(createButtons(component, layoutType == Component.LayoutType.ButtonCircle ? R.drawable.pad_button_circle : R.drawable.pad_button), params);
                break;
            case TouchScreen:
            case Mouse:
            case MouseTrackPad:
            case MouseDragAndDrop:
            case SwipeZone:
                TouchScreenView touchScreenView = new TouchScreenView(activity);
                touchScreenView.setBackgroundResource(R.color.pad_touch_zone);
                // The zone view is passed along so sendTouches can add its position in the pad to
                // each touch.
                touchScreenView.setOnEventListenner(eventTouchList -> sendTouches(touchScreenView, eventTouchList));
                padLayout.addView(touchScreenView, params);
                break;
            default:
                // UnactiveZone, ShowVirtualPad: nothing is drawn.
                break;
        }
    }

    // Without a position a component takes the whole pad.
    private FrameLayout.LayoutParams layoutParams(Position position) {
        // Positions are fractions of the control area. For example, ratioHeight 1000 in portrait
        // gives areaHeight 500 and top 500, so y 0.2 with height 0.4 gives topMargin 600 and
        // height 200.
        int areaHeight = portrait ? ratioHeight / 2 : ratioHeight;
        int top = ratioHeight - areaHeight;
        if (position == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ratioWidth, areaHeight);
            params.topMargin = top;
            return params;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (position.getWidth() * ratioWidth), (int) (position.getHeight() * areaHeight));
        params.leftMargin = (int) (position.getX() * ratioWidth);
        params.topMargin = top + (int) (position.getY() * areaHeight);
        return params;
    }

    // One button per element, side by side, each labelled with the element's name.
    private View createButtons(Component component, int background) {
        LinearLayout buttons = new LinearLayout(activity);
        if (component.getElements() == null) {
            return buttons;
        }
        for (Element element : component.getElements()) {
            TextView button = new TextView(activity);
            button.setText(element.getName());
            button.setGravity(Gravity.CENTER);
            button.setTextColor(activity.getResources().getColor(R.color.pad_button_text));
            button.setBackgroundResource(background);
            button.setOnTouchListener((view, event) -> onButtonTouch(view, event, element));
            // A width of 0 with weight 1 gives every button an equal share of the row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.setMargins(8, 8, 8, 8);
            buttons.addView(button, params);
        }
        return buttons;
    }

    private boolean onButtonTouch(View view, MotionEvent event, Element element) {
        int action = event.getActionMasked();
        // Moves and extra pointers are consumed without sending, so each press sends one key down
        // and each release one key up.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return true;
        }
        // Both UP and CANCEL release the key, so a gesture taken away from the button still sends
        // down=false.
        boolean down = action == MotionEvent.ACTION_DOWN;
        view.setPressed(down);
        if (element.getAction() == null) {
            return true;
        }
        for (String name : element.getAction()) {
            // The keyboard opens on press only; its release sends nothing, and the other actions
            // of the same element are still sent.
            if (ACTION_KEYBOARD.equals(name)) {
                if (down) {
                    showKeyboard();
                }
                continue;
            }
            JsonObject command = new JsonObject();
            command.addProperty("type", "key");
            // A name such as "KEYCODE_BUTTON_A" maps to its KeyEvent constant, and a name Android
            // does not know gives KEYCODE_UNKNOWN.
            command.addProperty("code", KeyEvent.keyCodeFromString(name));
            command.addProperty("down", down);
            send(command);
        }
        return true;
    }

    private void showKeyboard() {
        KeyboardFragment keyboard = new KeyboardFragment();
        // The manager is set before the fragment is added, as PadFragment expects.
        keyboard.gameControllerManager = gameControllerManager;
        activity.getSupportFragmentManager().beginTransaction().add(containerId, keyboard, KeyboardFragment.TAG).commitAllowingStateLoss();
    }

    // View coordinates to the server's video pixels: the video is centred in the view.
    private void sendTouches(View view, List<EventTouch> eventTouchList) {
        // Without a display size, the video is taken to fill the whole view.
        int width = displayWidth > 0 ? displayWidth : ratioWidth;
        int height = displayHeight > 0 ? displayHeight : ratioHeight;
        for (EventTouch eventTouch : eventTouchList) {
            // For example, with ratioWidth 2000 and displayWidth 1600, each side bar is 200. A
            // touch at x 300 in a zone at left 0 then gives 100, and with widthServer 1280 it is
            // sent as 100 * 1280 / 1600 = 80.
            float x = view.getLeft() + eventTouch.getX() - (ratioWidth - width) / 2f;
            float y = view.getTop() + eventTouch.getY() - (ratioHeight - height) / 2f;
            JsonObject command = new JsonObject();
            command.addProperty("type", "touch");
            command.addProperty("index", eventTouch.getIndex());
            command.addProperty("x", Math.round(x * widthServer / width));
            command.addProperty("y", Math.round(y * heightServer / height));
            command.addProperty("size", eventTouch.getSize());
            command.addProperty("down", eventTouch.isPressed());
            send(command);
        }
    }

    private void send(JsonObject command) {
        // With no manager, commands are dropped silently.
        if (gameControllerManager == null) {
            return;
        }
        command.addProperty("player", player);
        gameControllerManager.sendInputCommand(eventIdentifier, command.toString(), null);
    }

    // The joystick pad: each touch moves the stick and sends its position (-1..1, y down).
    private class JoystickPad extends JoyStickClass {
        private JoystickPad(Context context, ViewGroup layout, String side) {
            // The three colours are passed to JoyStickClass as path, background and active.
            super(context, layout, R.color.pad_joystick_path, R.color.pad_joystick_background, R.color.pad_joystick_active);
            layout.setOnTouchListener((view, event) -> {
                drawStick(event);
                // The press drawBackground makes outside the ring sends nothing.
                if (isTouchState() || event.getAction() == MotionEvent.ACTION_UP) {
                    JsonObject command = new JsonObject();
                    command.addProperty("type", "axis");
                    command.addProperty("stick", side);
                    command.addProperty("x", getX());
                    command.addProperty("y", getY());
                    send(command);
                }
                // Consuming ACTION_DOWN keeps the moves and the final up coming to this listener,
                // so the stick is updated for the whole gesture.
                return true;
            });
        }
    }
}
