/*
 * Tests the push token refresh by starting MyFirebaseInstanceIDService with the instance-id event,
 * as the system does. Each test checks the stored token, the onTokenRefresh call queued for the
 * page and the upload to StubServers. The token is uploaded only with phone-info consent. Without
 * consent, the upload flag ends false and nothing is uploaded.
 */
package garberix.hslc.com.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dravalor.scaffolder.plugin.MyFirebaseInstanceIDService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.StubServers;

/** The push token refresh, from the service's start by the system. */
public class TokenRefreshTest extends AppTest {

    private static void refreshToken() {
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        // startCommand hands the intent to onStartCommand, which calls onTokenRefresh only for
        // this action.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, event).create().startCommand(0, 1);
    }

    @Test
    public void refreshWithConsentStoresHandsOnAndUploadsToken() throws InterruptedException {
        properties().setLogin(false, "1001", "01012345678");
        properties().setAgreePhoneinfo(true);
        // The activity is built first so that FCMPlugin holds a web view to send the token to.
        NativeToJsMessageQueue page = pageQueue(Robolectric.buildActivity(MainActivity.class).setup().get());

        refreshToken();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, properties().getToken());
        assertEquals("onTokenRefresh(\"" + token + "\")", awaitPageMessage(page));
        await(() -> properties().getBoolean("SET_WEBSERVER_FCM_TOKEN"));
        assertEquals(token, StubServers.tokens.get("1001"));
    }

    @Test
    public void refreshWithoutConsentUploadsNothing() {
        properties().setLogin(false, "1001", "01012345678");
        // The flag is preset to true so that the test shows a refresh without consent resets it.
        properties().setProperty("SET_WEBSERVER_FCM_TOKEN", true);

        refreshToken();
        assertFalse(properties().getToken().isEmpty());
        assertFalse(properties().getBoolean("SET_WEBSERVER_FCM_TOKEN"));
        assertTrue(StubServers.tokens.isEmpty());
    }
}
