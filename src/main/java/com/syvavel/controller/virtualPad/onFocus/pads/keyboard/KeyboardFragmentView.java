package com.syvavel.controller.virtualPad.onFocus.pads.keyboard;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.google.gson.JsonObject;
import com.syvavel.controller.gamecontroller.GameControllerManager;
import com.syvavel.controller.virtualPad.onFocus.VirtualPad;

/**
 * The view the soft keyboard types into: each key it gets is sent to the game as a key command,
 * from the virtual pad's source (so as the pad's player). Back while the keyboard is up runs
 * mOnImeBack.
 */
public class KeyboardFragmentView extends View {
    public GameControllerManager mGameControllerManager;
    public Runnable mOnImeBack;
    private final GameControllerManager.EventIdentifier mEventIdentifier = GameControllerManager.createEventIdentifier(VirtualPad.SOURCE);

    public KeyboardFragmentView(Context context) {
        super(context);
    }

    public KeyboardFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    // Not a full editor: the keyboard's text comes back as key events.
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_NULL;
        return new BaseInputConnection(this, false);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null) {
            mOnImeBack.run();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return send(keyCode, true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return send(keyCode, false);
    }

    private boolean send(int keyCode, boolean down) {
        if (mGameControllerManager == null) {
            return false;
        }
        JsonObject command = new JsonObject();
        command.addProperty("type", "key");
        command.addProperty("code", keyCode);
        command.addProperty("down", down);
        mGameControllerManager.sendInputCommand(mEventIdentifier, command.toString(), null);
        return true;
    }
}
