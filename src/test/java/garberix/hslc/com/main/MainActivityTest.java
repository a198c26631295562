/*
 * Robolectric tests of MainActivity start-up: each builds the activity through setup() and checks
 * what the launch stored in PropertyManager, which page Cordova loaded, the permission request,
 * the badge broadcast and the relogin against StubServers. Phone info comes from the shadow
 * TelephonyManager after grantPhoneInfo. Relogin results arrive after OkHttp callbacks, so those
 * tests poll with await instead of asserting at once.
 */
package garberix.hslc.com.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServers;

public class MainActivityTest extends AppTest {

    @Test
    public void startCapturesPhoneNumberAndLoadsLaunchPage() {
        grantPhoneInfo("+821012345678");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("https://localhost/index.html", loadedPage(activity));
        // The stored number drops the country code for a leading zero: +821012345678 becomes
        // 01012345678.
        assertEquals("01012345678", properties().getPhoneNo());
        // The device info starts with the SDK level, 35 here, the level that the next test
        // restores SDK_INT to.
        assertTrue(properties().getString("DEVICE_INFO").startsWith("MOBILE_APP : android 35-"));
        assertTrue(properties().isAgreePhoneinfo());
    }

    @Test
    public void startBeforeAndroid8CapturesPhoneNumberWithPhoneStateAlone() {
        // Only READ_PHONE_STATE is granted, without READ_PHONE_NUMBERS, to show that it is enough
        // at this SDK level.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("01012345678");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        // SDK_INT is static, so the finally block puts it back even when setup throws; otherwise
        // later tests would run at the old level.
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertEquals("01012345678", properties().getPhoneNo());
        assertTrue(properties().isAgreePhoneinfo());
    }

    @Test
    public void startWithoutPermissionsAsksForThem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request asks for both phone permissions under request code 1, and the launch page
        // still loads without waiting for the answer.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS}, request.requestedPermissions);
        assertFalse(properties().isAgreePhoneinfo());
        assertEquals("https://localhost/index.html", loadedPage(activity));
    }

    @Test
    public void loggedInStartWithSessionOutLogsInAgain() throws InterruptedException {
        // A stored login makes the launch page carry go=web. freshState emptied the stub's
        // sessions, so the app has no live session and must log in again.
        properties().setLogin(true, "1001", "01012345678");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://localhost/index.html?go=web", loadedPage(activity));

        // 1001 appearing among the session values shows that the relogin reached the stub and
        // succeeded; only then is goWebServerView loaded.
        await(() -> StubServers.sessions.containsValue("1001"));
        await(() -> "javascript:goWebServerView()".equals(lastLoadedUrl(activity)));
    }

    @Test
    public void refusedReloginShowsServerMessage() throws InterruptedException {
        // The stub refuses this number for 1001, and its message reaches the page through
        // setMessage as a quoted string.
        properties().setLogin(true, "1001", "01099999999");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        await(() -> "javascript:setMessage(\"phone number does not match\")".equals(lastLoadedUrl(activity)));
    }

    @Test
    public void resumeResetsBadge() {
        // The key is spelled badeg_number as the app reads it. setup() runs onResume, which
        // broadcasts a count of 0 and stores 0.
        properties().setProperty("badeg_number", 3);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent badge = shadowOf(activity).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertEquals("garberix.hslc.com.main", badge.getStringExtra("badge_count_package_name"));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        assertEquals(0, properties().getInt("badeg_number"));
    }

    @Test
    public void pageReachesLoadComplete() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) cordovaWebView(activity).getView();

        ((WebViewInterface) shadowOf(webView).getJavascriptInterface("Android")).loadComplete();
        // Idles the main looper so any UI-thread work that loadComplete queued runs before the
        // logs are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag(WebViewInterface.TAG).stream().anyMatch(log -> log.msg.endsWith("전화번호 동의 안했음.")));
    }
}
