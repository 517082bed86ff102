/*
 * Calls AppPackage's native modules and its web view manager the way a React Native host would.
 * start binds a fake app-support service that keeps the view listener SkyModule registers. It
 * resumes a React context on an AppCompatActivity and routes every JavaScript module call into js,
 * so js lists promise results, callbacks and events in the order they happened. The tests then
 * drive one module, or the view from renderWebView, and compare js or the views with what is
 * expected. idle runs posted main-thread work, and results that are posted show up in js only
 * after it runs.
 */
package com.syvavel.app.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.sky.cherry.appsupport.Coordinates;
import com.sky.cherry.appsupport.ICherryAppSupport;
import com.sky.cherry.appsupport.ICherryAppSupportViewListener;
import com.syvavel.androidsdk.utils.Utils;
import com.syvavel.app.R;
import com.syvavel.app.modules.ImmersiveModule;
import com.syvavel.app.modules.UtilityModule;
import com.syvavel.app.run.PageWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** AppPackage's modules and view manager, called as a React Native host calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class AppPackageTest {
    /** What JavaScript got: promise results, callback calls and emitted events, in order. */
    private final List<String> js = new ArrayList<>();
    /**
     * Records a resolve as "resolved value" and either reject as "rejected code". Only the code is
     * kept, not the message.
     */
    private final Promise promise = new Promise() {
        @Override
        public void resolve(Object value) {
            js.add("resolved " + value);
        }

        @Override
        public void reject(String code, String message) {
            js.add("rejected " + code);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            js.add("rejected " + code);
        }
    };
    private AppCompatActivity activity;
    private ReactApplicationContext context;
    private List<NativeModule> modules;
    /**
     * Set when SkyModule registers with the bound service. The PIP test drives view changes
     * through it.
     */
    private ICherryAppSupportViewListener viewListener;

    @Before
    public void start() {
        // The device's app-support service, which SkyModule binds.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName("com.sky.cherry.appsupport", "AppSupport"), new ICherryAppSupport.Stub() {
                @Override
                public void registerDeviceViewListener(ICherryAppSupportViewListener listener) {
                    viewListener = listener;
                }
            });
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The context is resumed on the activity, so modules that need a current activity find
        // one. The E_NO_ACTIVITY test builds its own context without this step.
        context = new ReactApplicationContext(activity);
        context.onHostResume(activity);
        // Every method called on a JavaScript module, such as emit or receiveEvent, is recorded as
        // its name followed by its arguments, for example emit[IMMERSIVE_STATE_CHANGED,
        // {immersive=true}].
        context.initializeWithInstance((proxy, method, args) -> js.add(method.getName() + Arrays.deepToString(args)));
        modules = new AppPackage().createNativeModules(context);
        // Runs the work the modules posted while they were created, such as binding the
        // app-support service, before any test starts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T> T module(Class<T> type) {
        // Takes the first module of the given type. get throws if AppPackage creates none.
        return type.cast(modules.stream().filter(type::isInstance).findFirst().get());
    }

    private Callback callback(String name) {
        // Records only the given name, so tests see which button's callback ran and not its
        // arguments.
        return args -> js.add(name);
    }

    /** JavaScript renders the SyvavelRNCWebView component in the activity. */
    private WebView renderWebView() {
        // The first view manager is the web view manager. The view is created under tag 1 and
        // added to the content view, so it has a root view and receives layout callbacks.
        ViewManager manager = new AppPackage().createViewManagers(context).get(0);
        WebView view = (WebView) manager.createView(1, new ThemedReactContext(context, activity, "App", 1));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        return view;
    }

    @Test
    public void packageRegistersTheModulesThisBuildHolds() {
        // The order matters here, because the lists are compared with equals.
        assertEquals(Arrays.asList("GamePlayModule", "UtilityModule", "DatadogModule", "ImmersiveModule", "GstPlayerModule", "SkyModule"),
            modules.stream().map(NativeModule::getName).collect(Collectors.toList()));
        assertEquals("SyvavelRNCWebView", new AppPackage().createViewManagers(context).get(0).getName());
    }

    @Test
    public void savedThemeWinsAndNightModeFallsBackToDark() {
        UtilityModule utility = module(UtilityModule.class);
        // With no saved theme in day mode, the result is null. Night mode gives "dark", and a
        // saved "light" wins even at night.
        utility.getLastUsedTheme(args -> js.add("theme " + args[0]));
        RuntimeEnvironment.setQualifiers("+night");
        utility.getLastUsedTheme(args -> js.add("theme " + args[0]));
        utility.saveLastUsedTheme("light");
        utility.getLastUsedTheme(args -> js.add("theme " + args[0]));
        assertEquals(Arrays.asList("theme null", "theme dark", "theme light"), js);
    }

    @Test
    public void headerInfosTellTheDeviceAndTheTvOverride() {
        UtilityModule utility = module(UtilityModule.class);
        // The first call sees a plain device. After the TV feature is added and setRemoteTVDevice
        // is called, isAmazon and isTV are both true.
        utility.getHeaderInfos(promise);
        shadowOf(activity.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        utility.setRemoteTVDevice(true);
        utility.getHeaderInfos(promise);
        // The override is static: take it away so that later tests see the device as it is.
        ReflectionHelpers.setStaticField(Utils.class, "fgIsTVRemoteDevice", null);
        assertEquals(Arrays.asList("resolved {isTablet=false, isAmazon=false, isTV=false}",
            "resolved {isTablet=false, isAmazon=true, isTV=true}"), js);
    }

    @Test
    public void dialogAnswersItsButtonsAndOnlyTheLatestIsClosed() {
        UtilityModule utility = module(UtilityModule.class);
        // Only the negative button is clicked. js then holds "no", and the dialog has closed
        // itself.
        utility.showDialog(Arguments.makeNativeMap(Map.of("title", "Quit?", "message", "Sure?",
            "positiveBtnText", "Yes", "negativeBtnText", "No")), callback("yes"), callback("no"));
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals("Quit?", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("No", ((TextView) first.findViewById(R.id.btn_negative)).getText().toString());
        first.findViewById(R.id.btn_negative).performClick();
        assertFalse(first.isShowing());

        // A dialog without negative text hides that button; shown over another, only it is tracked.
        utility.showDialog(Arguments.makeNativeMap(Map.of("title", "A")), callback("a"), callback("never"));
        Dialog older = ShadowDialog.getLatestDialog();
        // The second dialog is shown while the first is still open, and only this second one is
        // clicked.
        utility.showDialog(Arguments.makeNativeMap(Map.of("title", "B", "positiveBtnText", "OK")), callback("b"), callback("never"));
        Dialog latest = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, latest.findViewById(R.id.btn_negative).getVisibility());
        latest.findViewById(R.id.btn_positive).performClick();
        assertFalse(latest.isShowing());
        // The older dialog stays open after the click, and neither of its callbacks has run.
        assertTrue(older.isShowing());
        // "a" and the "never" callbacks never ran.
        assertEquals(Arrays.asList("no", "b"), js);
    }

    @Test
    public void immersiveModeIsSetReadAndEmitted() {
        ImmersiveModule immersive = module(ImmersiveModule.class);
        immersive.init();
        // Each call is followed by idle, which keeps js in call order. A set resolves null and
        // also emits IMMERSIVE_STATE_CHANGED.
        immersive.setImmersive(true, promise);
        idle();
        immersive.getImmersive(promise);
        idle();
        // While immersive, the window carries FLAG_FULLSCREEN.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        immersive.setImmersive(false, promise);
        idle();
        immersive.getImmersive(promise);
        idle();
        assertEquals(Arrays.asList("resolved null", "emit[IMMERSIVE_STATE_CHANGED, {immersive=true}]",
            "resolved {immersive=true}", "resolved null", "emit[IMMERSIVE_STATE_CHANGED, {immersive=false}]",
            "resolved {immersive=false}"), js);

        // The user reveals the bars: the view root clears the hide flags, the layout flags stay.
        immersive.setImmersive(true, promise);
        idle();
        // Only what follows the bars being revealed is checked.
        js.clear();
        View decor = activity.getWindow().getDecorView();
        // Only the layout flags are kept; the navigation-hide and fullscreen-hide flags are left
        // out.
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // A mask of -1 replaces the view root's whole local visibility with the layout flags, as
        // the system does when the user reveals the bars.
        ReflectionHelpers.callInstanceMethod(decor, "updateLocalSystemUiVisibility",
            ReflectionHelpers.ClassParameter.from(int.class, layoutFlags), ReflectionHelpers.ClassParameter.from(int.class, -1));
        decor.dispatchSystemUiVisibilityChanged(layoutFlags);
        immersive.getImmersive(promise);
        idle();
        // Only the first two entries are compared.
        assertEquals(Arrays.asList("emit[IMMERSIVE_STATE_CHANGED, {immersive=false}]", "resolved {immersive=false}"), js.subList(0, 2));
    }

    @Test
    public void immersiveWithoutAnActivityIsRejected() {
        // This context was never resumed on the activity, so there is no current activity.
        modules = new AppPackage().createNativeModules(new ReactApplicationContext(activity));
        ImmersiveModule immersive = module(ImmersiveModule.class);
        immersive.init();
        immersive.getImmersive(promise);
        immersive.setImmersive(true, promise);
        idle();
        assertEquals(Arrays.asList("rejected E_NO_ACTIVITY", "rejected E_NO_ACTIVITY"), js);
        // The rejected set leaves the window without FLAG_FULLSCREEN.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void webViewTakesItsThemeUserAgentTagAndScripts() {
        // The manager drops "; wv" from the default agent, so "Mozilla/5.0 (Linux; Android 14; wv)
        // Chrome/120" becomes "Mozilla/5.0 (Linux; Android 14) Chrome/120".
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 14; wv) Chrome/120");
        WebView webView = renderWebView();
        assertEquals("Mozilla/5.0 (Linux; Android 14) Chrome/120", webView.getSettings().getUserAgentString());
        ContextThemeWrapper themed = (ContextThemeWrapper) ((ThemedReactContext) webView.getContext()).getBaseContext();
        assertEquals(R.style.Webview, themed.getThemeResId());
        assertEquals("SyvavelRNCWebView", webView.getTag());

        ((com.reactnativecommunity.webview.RNCWebViewManager) new AppPackage().createViewManagers(context).get(0))
            .setInjectedJavaScript(webView, "window.ready = 1");
        PageWebView page = Shadow.extract(webView);
        // A finished page load runs the injected script and emits topLoadingFinish for view tag 1.
        page.loadPage("https://app.syvavel.com");
        assertTrue(page.getLastEvaluatedJavascript().contains("window.ready = 1"));
        assertEquals(Arrays.asList("receiveEvent[1, topLoadingFinish, {url=https://app.syvavel.com}]"), js);
    }

    @Test
    public void keysBecomePageEventsUnlessTheGameIsPlayingOrTheKeyboardIsUp() {
        WebView webView = renderWebView();
        PageWebView page = Shadow.extract(webView);
        // BACK, BUTTON_B and DPAD_LEFT are all consumed. BUTTON_B becomes a repeated
        // ctrl+Backspace, and DPAD_LEFT becomes an ArrowLeft keydown with keyCode 37.
        assertTrue(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)));
        assertTrue(page.getLastEvaluatedJavascript().contains("key:'Backspace',keyCode:8,ctrlKey:true,repeat:true"));
        assertTrue(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(page.getLastEvaluatedJavascript().contains("new KeyboardEvent('keydown',{key:'ArrowLeft',keyCode:37})"));

        // The soft keyboard covers half the screen: keys are left to it.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // With the display at half the root height, the keyboard counts as shown, so DPAD_UP is
        // not consumed.
        display.setHeight(webView.getRootView().getHeight() / 2);
        webView.getRootView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        // Back to full height, the keyboard counts as closed, and the page's focused element is
        // blurred.
        display.setHeight(webView.getRootView().getHeight());
        webView.getRootView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(page.getLastEvaluatedJavascript().contains("e.blur()"));

        // On a game play URL, DPAD_UP produces no new script; the last one is still the blur.
        webView.loadUrl("https://app.syvavel.com/games/42/play");
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(page.getLastEvaluatedJavascript().contains("e.blur()"));
    }

    @Test
    public void skyPipMutesThePageAndFullscreenUnmutesIt() throws Exception {
        PageWebView page = Shadow.extract(renderWebView());
        // PIP mutes the page and FULLSCREEN unmutes it. HIDDEN sends nothing, so the page gets
        // exactly two events.
        viewListener.onViewChanged("com.syvavel.app", new Coordinates("PIP"));
        viewListener.onViewChanged("com.syvavel.app", new Coordinates("FULLSCREEN"));
        viewListener.onViewChanged("com.syvavel.app", new Coordinates("HIDDEN"));
        idle();
        assertEquals(Arrays.asList("new CustomEvent('muteWebView', {detail: true})",
            "new CustomEvent('muteWebView', {detail: false})"), page.toPage);
    }
}
