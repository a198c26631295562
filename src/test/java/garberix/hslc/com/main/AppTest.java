package garberix.hslc.com.main;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubServers;

/** Starts the stub servers and gives each test fresh app state, with ways to reach the app's web view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.UiThreadWebView.class)
public abstract class AppTest {

    /** Android's WebView may only be called on the UI thread: a load from another thread is lost. */
    @Implements(WebView.class)
    public static class UiThreadWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // A load from any other thread fails the test here instead of going missing.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            super.loadUrl(url);
        }
    }

    @BeforeClass
    public static void startStubServers() throws Exception {
        StubServers.start();
    }

    @Before
    public void freshState() {
        // Drops the PropertyManager instance kept from the previous test.
        PropertyManager.propertyManager = null;
        // These maps are static and outlive each test; clearing them keeps one test's logins and
        // tokens out of the next.
        StubServers.sessions.clear();
        StubServers.tokens.clear();
    }

    protected static PropertyManager properties() {
        return PropertyManager.getInstatnce(RuntimeEnvironment.getApplication());
    }

    protected static void grantPhoneInfo(String lineNumber) {
        // A null lineNumber leaves the line without a number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number(lineNumber);
    }

    protected static CordovaWebView cordovaWebView(CordovaActivity activity) {
        return (CordovaWebView) field(CordovaActivity.class, "appView", activity);
    }

    /** The page that Cordova loaded last, as opposed to the javascript: URLs loaded after it. */
    protected static String loadedPage(CordovaActivity activity) {
        return (String) field(CordovaWebViewImpl.class, "loadedUrl", cordovaWebView(activity));
    }

    protected static String lastLoadedUrl(CordovaActivity activity) {
        return shadowOf((WebView) cordovaWebView(activity).getView()).getLastLoadedUrl();
    }

    /** Cordova's queue of messages for the page, in the bridge mode where the page fetches them. */
    protected static NativeToJsMessageQueue pageQueue(CordovaActivity activity) {
        NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, "nativeToJsMessageQueue", cordovaWebView(activity));
        queue.setBridgeMode(0);
        return queue;
    }

    protected static String awaitPageMessage(NativeToJsMessageQueue queue) throws InterruptedException {
        // A one-element array, since the lambda can't assign a local variable.
        String[] message = {null};
        await(() -> (message[0] = queue.popAndEncodeAsJs()) != null);
        return message[0];
    }

    /** Runs the UI thread's tasks while OkHttp's callbacks finish, until the condition holds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give about 10 seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            // Runs tasks posted to the UI thread, such as those from network callbacks, before
            // each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    private static Object field(Class<?> owner, String name, Object instance) {
        try {
            // getDeclaredField sees only fields declared by owner itself, not inherited ones, so
            // owner must be the declaring class.
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
