/*
 * Implements a Cordova plugin that the web layer calls by action name to log in, read device
 * details, record login results and send a messaging token to a web server. Both network actions
 * build a fresh OkHttp client, post form data over HTTPS and handle the reply asynchronously, so
 * the Cordova callback is answered from an OkHttp worker thread after execute has already returned
 * true. Login state, person and phone numbers, device info and the token-sent flag all live in the
 * shared PropertyManager preferences. requestLogin sends whatever PHONE_NO and DEVICE_INFO were
 * last stored, or empty strings if none were.
 */
package garberix.hslc.com.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPhoneAPI extends CordovaPlugin {
    private static final String TAG = "CordovaPluginMyPhone";
    /**
     * Action names the JavaScript side passes to execute; matching is exact and case-sensitive
     * through String.equals.
     */
    private static final String LOGIN_FAIL = "loginFail";
    private static final String LOGIN_SUCCESS = "loginSuccess";
    private static final String REQUEST_DEVICE = "requestDevice";
    private static final String REQUEST_LOGIN = "requestLogin";
    private final String WEB_SERVER_DOMAIN = "info.server.example";
    private CallbackContext callback;
    private PropertyManager propertyManager;
    /**
     * Shared handler for the token upload reply: it records in preferences whether the server
     * accepted the token, and that flag decides whether the next loginSuccess call uploads again.
     */
    private Callback webServerFcmtokenInsertRequestCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d(TAG, "Callback ERROR Message : " + e.getMessage());
        }
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // string() reads and closes the body, so it can be read only once.
            String resBody = response.body().string();
            Log.d(TAG, "서버에서 응답한 Body:" + resBody);
            try {
                JSONObject resBodyJson = new JSONObject(resBody);
                // The reply must wrap its result in a customResponse object holding a boolean
                // success; a missing key or a non-JSON body throws JSONException, rethrown as
                // IOException, and the flag is left unchanged.
                JSONObject customRes = resBodyJson.getJSONObject("customResponse");

                if (customRes.getBoolean("success")) {
                    // 응답 성공
                    propertyManager.setProperty("SET_WEBSERVER_FCM_TOKEN", true);
                } else {
                    propertyManager.setProperty("SET_WEBSERVER_FCM_TOKEN", false);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    };

    public void initialize(CordovaInterface cordovaInterface, CordovaWebView webView) {
        super.initialize(cordovaInterface, webView);
        Log.d(TAG, "==> MyPhoneAPI initialize");
        // The application context is passed so the process-wide PropertyManager instance, also
        // used by WebViewInterface, does not hold the activity; only the first context given to
        // getInstatnce is kept.
        this.propertyManager = PropertyManager.getInstatnce(cordovaInterface.getActivity().getApplicationContext());
    }

    @SuppressLint("HardwareIds")
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        this.callback = callbackContext;
        LOG.i(TAG, "execute:" + args);

        if (REQUEST_LOGIN.equals(action)) {
            LOG.i(TAG, "REQUEST_LOGIN:" + action);
            // args[0] is the person number; a null or empty array fails at once and clears the
            // login state.
            if (args != null && args.length() > 0) {

                final String personNo = args.getString(0);
                final String phoneNo = this.propertyManager.getPhoneNo();
                String deviceInfo = propertyManager.getString("DEVICE_INFO");
                OkHttpClient loginCheckClient = new OkHttpClient();
                // Phone number and device info come from preferences as requestDevice stored them;
                // before that they are empty strings.
                RequestBody body = new FormBody.Builder()
                        .add("personNo", personNo)
                        .add("phoneNo", phoneNo)
                        .add("deviceInfo", deviceInfo)
                        .build();

                Request loginCheckRequest = new Request.Builder()
                        .url("https://" + WEB_SERVER_DOMAIN + "/loginProcMobile.do")
                        .post(body)
                        .build();
                // enqueue runs the request off the calling thread, so these handlers run on an
                // OkHttp worker and answer callbackContext after execute has returned.
                loginCheckClient.newCall(loginCheckRequest).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callbackContext.error("서버 접속 오류입니다. 네트워크 상태를 확인해주세요.");
                        Log.d(TAG, "Callback ERROR Message : " + e.getMessage());
                        e.printStackTrace();
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.d(TAG, "Callback onResponse START");
                        // Any non-2xx status counts as a connection error: the body is closed
                        // unread and the stored person number is cleared.
                        if (!response.isSuccessful()) {
                            propertyManager.setLogin(false, null);
                            response.close();
                            callbackContext.error("서버 접속 오류입니다. 네트워크 상태를 확인해주세요.");
                            return;
                        }
                        try {
                            String resBody = response.body().string();
                            Log.d(TAG, "두번 째 서버에서 응답한 Body:" + resBody);
                            JSONObject resBodyJson = new JSONObject(resBody);

                            // success true marks the user logged in under the given person number;
                            // otherwise the first entry of the message array goes back to the
                            // page, and the person number is still stored with login false.
                            if (resBodyJson.getBoolean("success")) {
                                // 응답 성공
                                propertyManager.setLogin(true, personNo);
                                callbackContext.success();
                            } else {
                                JSONArray responseMessageArray = resBodyJson.getJSONArray("message");
                                Log.d(TAG, "    응답 message : " + responseMessageArray.getString(0));

                                callbackContext.error(responseMessageArray.getString(0));
                                propertyManager.setLogin(false, personNo);
                            }
                        } catch (JSONException | IOException e) {
                            propertyManager.setLogin(false, null);
                            callbackContext.error("서버 접속 오류입니다. 네트워크 상태를 확인해주세요.");
                        }
                    }
                });
            } else {
                propertyManager.setLogin(false, null);
                callbackContext.error("사번을 입력하세요.");
            }
            return true;
        } else if (REQUEST_DEVICE.equals(action)) {
            LOG.i(TAG, "REQUEST_DEVICE:" + action);
            // 기기정보 가져오기
            if (!this.propertyManager.isAgreePhoneinfo()) {
                Log.d(TAG, "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
                // 기기정보 없으면 권한체크->권한있으면 기기정보가져오기->권한없으면 에러
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // 23 - android 6.0 - M(marshmallow)
                    // 6.0 버전 이전은 권한 필요 없음
                    // 6.0 버전 이후는 버전 체크 하고, checkSelfPermission(로 권한 확인 후 승인 받거나 거절당함.)
                    this.propertyManager.setAgreePhoneinfo(true);
                    Log.d(TAG, "if안");
                } else {
                    Log.d(TAG, "else 안");
                    // 권한체크
                    // PackageManager.PERMISSION_GRANTED : 권한 부여됨
                    // PackageManager.PERMISSION_DENIED  : 권한 부여 안됨
                    int permissionCheckReadPhone = ContextCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.READ_PHONE_STATE);
                    int permissionCheckReadNum = ContextCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.READ_PHONE_NUMBERS);
                    Log.d(TAG, "permissionCheckReadPhone:" + permissionCheckReadPhone);
                    Log.d(TAG, "permissionCheckReadNum:" + permissionCheckReadNum);
                    boolean allow = false;
                    // API 23 to 25 need only READ_PHONE_STATE; from API 26 both READ_PHONE_STATE
                    // and READ_PHONE_NUMBERS must be granted.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {  // 8 버전 이하 - Phone_Read_State만 필요
                        allow = (permissionCheckReadPhone == PackageManager.PERMISSION_GRANTED);
                    } else {
                        allow = (permissionCheckReadPhone == PackageManager.PERMISSION_GRANTED)
                                && (permissionCheckReadNum == PackageManager.PERMISSION_GRANTED);
                    }
                    if (allow)  //이전에 이미 승락한 경우 Go~
                    {
                        //get Phone state 부분
                        TelephonyManager telManager = (TelephonyManager) cordova.getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                        String telNum = telManager.getLine1Number();
                        Log.d(TAG, "phoneNo:" + telNum + "," + (telNum == null ? -1 : telNum.indexOf("+82")));
                        // A leading +82 becomes a domestic 0 prefix, e.g. +821012345678 becomes
                        // 01012345678; replace swaps every occurrence, while the check looks only
                        // at the start.
                        if (telNum != null && telNum.indexOf("+82") == 0) {
                            telNum = telNum.replace("+82", "0");
                        }
                        Log.d(TAG, "phoneNo:" + telNum);
                        Log.d(TAG, "DEVICE_INFO MOBILE_APP : android " + Build.VERSION.SDK_INT +
                                "-" + Build.BRAND + "- " + Build.DEVICE + "-" + Build.MODEL);
                        // Stored as "MOBILE_APP : android <sdk>-<brand>- <device>-<model>", the
                        // same text requestLogin later posts as deviceInfo.
                        this.propertyManager.setProperty("DEVICE_INFO", "MOBILE_APP : android " + Build.VERSION.SDK_INT +
                                "-" + Build.BRAND + "- " + Build.DEVICE + "-" + Build.MODEL);
                        Log.d(TAG, "toString : " + telManager.toString());
                        // A null telNum given to putString removes PHONE_NO, so getPhoneNo then
                        // returns an empty string.
                        this.propertyManager.setProperty("PHONE_NO", telNum);
                        // Set only after both values are stored, so a denied permission leaves the
                        // flag false and the next call checks again.
                        this.propertyManager.setAgreePhoneinfo(true);

                    } else {
                        // 권한 없이 업데이트 시도하면 error 보냄
                        callbackContext.error("기기접속 정보 활용에 동의해주세요.");
                        // Returning true after error marks the action as handled, so Cordova does
                        // not report it as unknown.
                        return true;
                    }
                }
            }
            // The reply is built from preferences, not from the values just read, so it reflects
            // whatever is stored even when no read took place.
            JSONObject data = new JSONObject();

            if (args != null && args.length() > 0) {
                String deviceId = args.getString(0);
            }
            // Empty until a login action has stored a person number.
            data.put("personNo", this.propertyManager.getPersonNo());
            data.put("phoneNo", this.propertyManager.getPhoneNo());
            String deviceinfo = propertyManager.getString("DEVICE_INFO");
            data.put("deviceInfo", deviceinfo);
            callbackContext.success(data);
            return true;
        } else if (LOGIN_SUCCESS.equals(action)) {
            // args[0] is the person number and args[1] tells whether the page already uploaded the
            // token; getBoolean throws JSONException if it is missing, before any state changes.
            String personNo = args.getString(0);
            boolean FcmTokenUploaded = args.getBoolean(1);
            propertyManager.setLogin(true, personNo);
            // The page is answered before the token upload starts, so the upload's outcome never
            // reaches callbackContext.
            callbackContext.success();

            // Uploads when the server has not confirmed the token or the page reports it was not
            // uploaded; e.g. a stored flag of true with FcmTokenUploaded false still uploads.
            if (!propertyManager.getBoolean("SET_WEBSERVER_FCM_TOKEN") || !FcmTokenUploaded) {
                OkHttpClient fcmTokenToWebServerClient = new OkHttpClient();
                RequestBody tokenInsertBody = new FormBody.Builder()
                        .add("Token", propertyManager.getToken())
                        .build();
                Request tokenInsertRequest = new Request.Builder()
                        .url("https://" + this.WEB_SERVER_DOMAIN + "/push/insToken.do")
                        .header("PersonNo", propertyManager.getPersonNo())
                        .header("PhoneNo", propertyManager.getPhoneNo())
                        .post(tokenInsertBody)
                        .build();
                fcmTokenToWebServerClient.newCall(tokenInsertRequest).enqueue(this.webServerFcmtokenInsertRequestCallback);
            }
            return true;
        } else if (LOGIN_FAIL.equals(action)) {
            // Clears login and removes the person number; the phone number and the agreement flag
            // remain.
            this.propertyManager.setLogin(false, null);
            callbackContext.success();
            return true;
        } else {
            return false;
        }
    }

    public void setSession() {
    }

    @Deprecated
    public boolean getWebServerSession() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://" + this.WEB_SERVER_DOMAIN + "/checkLogin.do")
                .build();
        // One-element array so the anonymous callback can write the result, since a captured local
        // must be effectively final.
        final boolean[] returnValue = {false};
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "Callback ERROR Message : " + e.getMessage());
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status closes the response and throws, leaving the slot false.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                String resBody = response.body().string();
                Log.d(TAG, "서버에서 응답한 Body:" + resBody);
                try {
                    JSONObject resBodyJson = new JSONObject(resBody);
                    // sessionOut false in the reply means the server session is alive and sets the
                    // slot to true.
                    if (!resBodyJson.getBoolean("sessionOut")) {
                        // 세션 살아 있음
                        returnValue[0] = true;
                    }
                } catch (JSONException e) {
                    throw (new IOException(e));
                }
            }
        });
        return returnValue[0];
    }

}
