/*
 * Tells the web page whether the input device named in the request is a usable gamepad. The "id"
 * string is compared with each connected InputDevice, either by exact name or by vendor and
 * product numbers pulled out of the id. The first match decides the answer "true" or "false", and
 * no match gives RESULT_KO. It needs no peer connection, so setPeerConnection ignores the one it
 * is given.
 */
package com.syvavel.gooplayer.handlers;

import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.player.common.Utils;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.PeerConnection;

public class IsValidGamepadCommandHandler extends CommandHandler {
    private static final String TAG = "IsValidGamepadCH";



    /**
     * Matchers reused by every call through reset. Group 1 is read as hexadecimal, so an id
     * containing "Vendor: 045e" gives 1118.
     */
    private static final Matcher vendorMatcher = Pattern.compile(".*Vendor: ([a-z0-9A-Z]+).*").matcher("");
    private static final Matcher productMatcher = Pattern.compile(".*Product: ([a-z0-9A-Z]+).*").matcher("");

    @Override
    public void setPeerConnection(PeerConnection conn) {

    }

    @Override
    public void handle(JavaScriptReplyProxy proxy, int requestId, JsonObject commandObject) throws Exception {
        String deviceId = commandObject.getAsJsonPrimitive("id").getAsString();
        int vendorId = vendorMatcher.reset(deviceId).matches() ? Integer.parseInt(vendorMatcher.group(1), 16) : -1;
        // -1 stands for an id with no Product field, the same as vendorId when Vendor is absent.
        int productId = -1;
        if (productMatcher.reset(deviceId).matches()) {
            productId = Integer.parseInt(productMatcher.group(1), 16);
        }
        boolean found = false;
        for (int dId : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(dId);

            Log.d(TAG, "DEVICE ???" + device.getName() + " vendor " + device.getVendorId() + " product " + device.getProductId());

            // A device matches on its exact name, or when both the product and the vendor numbers
            // equal the ones parsed from the id.
            if (device.getName().equals(deviceId) || (device.getProductId() == productId && device.getVendorId() == vendorId)) {
                found = true;
                Log.d(TAG, "found " + deviceId);
                boolean isGamepad = device.supportsSource(InputDevice.SOURCE_GAMEPAD);
                boolean hasController = device.getControllerNumber() > 0;
                boolean[] hasKeyCode = device.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
                // The answer is true only if the device has the gamepad source, a controller
                // number above 0, and reports both the A and B buttons.
                Utils.sendResult(proxy, requestId, RESULT_OK, null, Boolean.toString(isGamepad && hasController && hasKeyCode.length == 2 && hasKeyCode[0] && hasKeyCode[1]));
                // Only the first matching device is checked, and exactly one reply is sent.
                break;
            }
        }
        if (!found) {
            Utils.sendResult(proxy, requestId, RESULT_KO, "Unable to find device matching "+deviceId, null);
        }
    }

}
