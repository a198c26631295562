/*
 * Drives MyPhoneAPI's actions through the PluginManager of a freshly launched MainActivity, as the
 * page's bridge would. Each test compares the exact callback script that Cordova queues for the
 * page, along with the PropertyManager state and the maps in StubServers. Results are built with
 * Cordova's status codes: 1 for OK, 9 for ERROR and 7 for an invalid action. Login failures are
 * forced through the stub's status field or by stopping the stub.
 */
package garberix.hslc.com.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.StubServers;

/** MyPhoneAPI reached as the page's JS bridge reaches it, through Cordova's PluginManager. */
public class MyPhoneAPITest extends AppTest {
    /**
     * The same message is expected both for a non-200 answer and for a server that can't be
     * reached.
     */
    private static final String CONNECTION_ERROR = "서버 접속 오류입니다. 네트워크 상태를 확인해주세요.";

    private MainActivity activity;
    private NativeToJsMessageQueue page;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // pageQueue switches to the bridge mode where results stay queued, so awaitPageMessage can
        // pop them.
        page = pageQueue(activity);
    }

    /** Runs the action and returns the result that Cordova sends back to the page. */
    private String exec(String action, String args) throws InterruptedException {
        // The callback id MyPhoneAPI1 must match the one that result() puts into the expected
        // script.
        cordovaWebView(activity).getPluginManager().exec("MyPhoneAPI", action, "MyPhoneAPI1", args);
        return awaitPageMessage(page);
    }

    private static String result(boolean success, int status, String message) {
        // For example, result(true, 1, "\"OK\"") gives
        // cordova.callbackFromNative('MyPhoneAPI1',true,1,["OK"],false);.
        return "cordova.callbackFromNative('MyPhoneAPI1'," + success + "," + status + ",[" + message + "],false);";
    }

    private static final String OK = result(true, 1, "\"OK\"");

    private static String error(String message) {
        // quote makes the message a JSON string literal inside the argument array.
        return result(false, 9, JSONObject.quote(message));
    }

    @Test
    public void requestLoginLogsInRegisteredPerson() throws InterruptedException {
        // The stub accepts 1001 only with the phone number registered for it, and this test
        // expects that number to be 01012345678.
        properties().setProperty("PHONE_NO", "01012345678");

        assertEquals(OK, exec("requestLogin", "[\"1001\"]"));
        assertTrue(properties().isLogin());
        assertEquals("1001", properties().getPersonNo());
    }

    @Test
    public void requestLoginErrors() throws Exception {
        properties().setProperty("PHONE_NO", "01012345678");
        assertEquals(error("unknown person number"), exec("requestLogin", "[\"9999\"]"));
        assertFalse(properties().isLogin());

        // An empty argument array yields the prompt for a person number, not a server call.
        assertEquals(error("사번을 입력하세요."), exec("requestLogin", "[]"));

        // status is static and applies to every stub answer, so the finally block must restore 200
        // for later tests.
        StubServers.status = 503;
        try {
            assertEquals(error(CONNECTION_ERROR), exec("requestLogin", "[\"1001\"]"));
        } finally {
            StubServers.status = 200;
        }
        assertFalse(properties().isLogin());

        // With the server stopped, the connection itself fails. start() in the finally block
        // brings it back for the rest of the class.
        StubServers.stop();
        try {
            assertEquals(error(CONNECTION_ERROR), exec("requestLogin", "[\"1001\"]"));
        } finally {
            StubServers.start();
        }
        assertFalse(properties().isLogin());
    }

    @Test
    public void requestDeviceCapturesPhoneInfoOnceGranted() throws InterruptedException {
        // With no permission granted, the action refuses. After the grant, a null line number is
        // sent as an empty phoneNo.
        assertEquals(error("기기접속 정보 활용에 동의해주세요."), exec("requestDevice", "[]"));

        grantPhoneInfo(null);
        assertTrue(exec("requestDevice", "[]").contains("true,1,[{\"personNo\":\"\",\"phoneNo\":\"\",\"deviceInfo\":\"MOBILE_APP : android 35-"));
        assertTrue(properties().isAgreePhoneinfo());

        // Consent is cleared so that the next call captures the phone info again, now with a
        // number to normalize.
        properties().setAgreePhoneinfo(false);
        grantPhoneInfo("+821012345678");
        String device = exec("requestDevice", "[]");
        assertTrue(device, device.contains("true,1,[{\"personNo\":\"\",\"phoneNo\":\"01012345678\",\"deviceInfo\":\"MOBILE_APP : android 35-"));
        assertTrue(properties().isAgreePhoneinfo());
    }

    @Test
    public void loginSuccessUploadsToken() throws InterruptedException {
        properties().setProperty("PHONE_NO", "01012345678");
        properties().setProperty("FCM_TOKEN", "token-1");

        // The token upload runs after the OK result, so the test waits for the upload flag.
        assertEquals(OK, exec("loginSuccess", "[\"1001\", false]"));
        assertTrue(properties().isLogin());
        await(() -> properties().getBoolean("SET_WEBSERVER_FCM_TOKEN"));
        assertEquals("token-1", StubServers.tokens.get("1001"));
    }

    @Test
    public void loginFailLogsOutAndUnknownActionIsNotHandled() throws InterruptedException {
        properties().setLogin(true, "1001");

        assertEquals(OK, exec("loginFail", "[]"));
        assertFalse(properties().isLogin());
        assertEquals(result(false, 7, "\"Invalid action\""), exec("unknown", "[]"));
    }
}
