/*
 * Hosts the Cordova web view and chooses the first page from stored login and consent state.
 * onCreate registers a JavaScript bridge named Android. A logged-in user gets launchUrl with
 * ?go=web plus a server session check. Otherwise the app requests phone permissions, stores the
 * phone number and device description once they are granted, and loads launchUrl. The session
 * check and a follow-up mobile login are chained asynchronous OkHttp calls whose callbacks report
 * to the page through javascript: URLs, and loadUrl is overridden so those calls reach the UI
 * thread.
 */
package garberix.hslc.com.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity
{

    PropertyManager propertyManager;
    MyPhoneAPI myPhone;
    /**
     * 1.웹서버와 세션연결 상태 확인
     * 2. 필요시 로그인 처리
     * 3. 웹서버 화면 호출 (로그인 또는 웹서버 메인 중 택 1)
     * */


    private final String WEB_SERVER_DOMAIN = "app.webserver.example";
    /**
     * Passed to the page's setMessage inside single quotes, so the text must not contain an
     * apostrophe.
     */
    private final String ERR_MESSAGE = "서버 접속 오류입니다. 네트워크 상태를 확인해주세요.";

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG,"===================== onCreate ================= ");
        super.onCreate(savedInstanceState);

        // Assigned before any callback can run, because all three callbacks and resetBadeg read
        // this field.
        this.propertyManager = PropertyManager.getInstatnce(getApplicationContext());
        myPhone = new MyPhoneAPI();

        // The page calls Android.loadComplete() once it has loaded.
        init();
        WebView webView = (WebView) appView.getView();
        // Attached after init() because Cordova creates appView there; before that call there is
        // no view to add the bridge to.
        webView.addJavascriptInterface(new WebViewInterface(this, webView), "Android");

        Bundle extras = getIntent().getExtras();

        // When the launching intent sets cdvStartInBackground to true the task is sent to the
        // back, but the page loading below still proceeds.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        //로그인 되어있음..웹서버 화면 호출 ?go=web
        if(this.propertyManager.isLogin()){
            Log.d(TAG,"로그인 되어있음..");

            // The page loads right away while the session is verified in parallel; the session
            // callback may then log in again and call goWebServerView.
            loadUrl(launchUrl + "?go=web");

            Request request = new Request.Builder()
                    .url("https://" + WEB_SERVER_DOMAIN + "/checkLogin.hslc")
                    .build();
            new OkHttpClient().newCall(request).enqueue(sessionCheckRequestCallback);

        } else {

            if(!propertyManager.isAgreePhoneinfo()) {
                Log.d(TAG,"로그인 안되었음. 전화번호 동의 안했음");
                // The permission dialog is asynchronous and this returns before the user answers,
                // so the check below succeeds only if permission was already granted; otherwise
                // phone info is captured on a later launch.
                requestReadPermission();
                //전화번호 제공 확인
                if (isReadPermission())
                {
                    TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    String phoneNumber = telManager.getLine1Number();
                    if(phoneNumber != null){
                        // Converts the +82 international form to the domestic form, e.g.
                        // +821012345678 becomes 01012345678.
                        if(phoneNumber.indexOf("+82") == 0){
                            phoneNumber = phoneNumber.replace("+82", "0");
                        }
                    }
                    Log.d(TAG,"DEVICE_INFO MOBILE_APP : android " + Build.VERSION.SDK_INT + "-"+Build.BRAND+"- "+Build.DEVICE+"-"+Build.MODEL);
                    // With SDK 28 the stored string begins "MOBILE_APP : android 28-", followed by
                    // brand, device and model; it is sent later as deviceInfo during mobile login.
                    this.propertyManager.setProperty("DEVICE_INFO", "MOBILE_APP : android " + Build.VERSION.SDK_INT + "-"+Build.BRAND+"- "+Build.DEVICE+"-"+Build.MODEL);
                    this.propertyManager.setProperty("PHONE_NO", phoneNumber);
                    // Consent is recorded only when the permissions are granted, so after a denial
                    // the next launch asks again.
                    this.propertyManager.setAgreePhoneinfo(true);
                }

                loadUrl(launchUrl);

            } else {
                Log.d(TAG,"로그인 안되었음. 전화번호 동의 했음");

                loadUrl(launchUrl);
            }
        }


    }

    /** The OkHttp callbacks below call this off the UI thread, so it hands the load to that thread. */
    @Override
    public void loadUrl(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // MainActivity.super reaches CordovaActivity's loadUrl from the anonymous
                // Runnable; a plain loadUrl call here would re-enter this override and loop
                // forever.
                MainActivity.super.loadUrl(url);
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        this.resetBadeg();
    }


    /**
     * Sends the BADGE_COUNT_UPDATE broadcast with count 0 for this package and activity class and
     * resets the stored badeg_number, so the badge clears on every resume.
     */
    private void resetBadeg() {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", 0);
        intent.putExtra("badge_count_package_name", getApplicationContext().getPackageName());
        intent.putExtra("badge_count_class_name", MainActivity.class.getName());
        this.propertyManager.setProperty("badeg_number",0);
        sendBroadcast(intent);
    }

    //권한 확인
    public boolean isReadPermission(){
        // Before Android 6.0 (API 23) permissions are granted at install time, so no runtime check
        // is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        int readPhoneStateResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        int readSmsResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_SMS);
        int readPhoneNumbersResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_NUMBERS);

        LOG.i(TAG, "READ_PHONE_STATE:" + readPhoneStateResult);
        LOG.i(TAG, "READ_SMS:" + readSmsResult);
        LOG.i(TAG, "READ_PHONE_NUMBERS:" + readPhoneNumbersResult);

        // Only READ_PHONE_STATE and, from Android 8.0 (API 26) where it exists, READ_PHONE_NUMBERS
        // decide the result. READ_SMS is logged but never required.
        if(readPhoneStateResult != PackageManager.PERMISSION_GRANTED || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && readPhoneNumbersResult != PackageManager.PERMISSION_GRANTED)){
            return false;
        }else{
            return true;
        }

    }

    /**
     * Checks a single named permission with the same pre-API 23 shortcut; e.g. passing READ_SMS on
     * API 23 or later returns true only if that permission is granted.
     */
    public boolean isReadPermission(String permissionName){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        int result = ContextCompat.checkSelfPermission(getApplicationContext(), permissionName);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public void requestReadPermission(){

        LOG.i(TAG, "requestReadPermission");
        if(!isReadPermission()) {

            // Request code 1 matches the only case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    int result = grantResults[0];
                }
                return;
            }
        }

    }



    /**
     * Expects JSON with a boolean sessionOut from checkLogin.hslc. When it is true the app logs in
     * again with the stored person number, phone number and device info and chains
     * webLoginRequestCallback. When it is false nothing more happens, because the ?go=web page is
     * already loaded.
     */
    private Callback sessionCheckRequestCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {

            Log.d(TAG, "Callback ERROR Message : " + e.getMessage() );
            // Runs on the OkHttp thread; loadUrl hands the page call to the UI thread.
            loadUrl("javascript:setMessage('"+ERR_MESSAGE+"')");

            e.printStackTrace();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            if (!response.isSuccessful()) {
                loadUrl("javascript:setMessage('"+ERR_MESSAGE+"')");
                response.close();
                // The error message is queued for the page and the unread body is closed before
                // the exception ends this callback on OkHttp's thread.
                throw new IOException("Unexpected code " + response);
            }

            String bodyStr = response.body().string();
            Log.d(TAG, "서버에서 응답한 Body:" + bodyStr);

            try{
                JSONObject jObject = new JSONObject(bodyStr);
                boolean sessionOut = jObject.getBoolean("sessionOut");

                if(sessionOut){
                    //로그인을 수행하여 세션 연결한다.
                    String personNo = MainActivity.this.propertyManager.getPersonNo();
                    String phoneNo  = MainActivity.this.propertyManager.getPhoneNo();
                    // DEVICE_INFO is written only in the consent branch of onCreate.
                    String deviceInfo = MainActivity.this.propertyManager.getString("DEVICE_INFO");
                    OkHttpClient postClient = new OkHttpClient();
                    FormBody formBody = new FormBody.Builder()
                            .add("personNo", personNo)
                            .add("phoneNo", phoneNo)
                            .add("deviceInfo", deviceInfo)
                            .build();

                    Request postRequest = new Request.Builder()
                            .url("https://" + WEB_SERVER_DOMAIN + "/loginProcMobile.hslc")
                            .post(formBody)
                            .build();

                    postClient.newCall(postRequest).enqueue(webLoginRequestCallback);

                    // Runs right after enqueueing, without waiting for the login reply, which
                    // arrives separately in webLoginRequestCallback.
                    loadUrl("javascript:goWebServerView()");

                }


            } catch (JSONException e){
                // A malformed body or a missing sessionOut is reported to the page the same way as
                // an HTTP error.
                loadUrl("javascript:setMessage('"+ERR_MESSAGE+"')");
                throw new IOException(e);
            }


        }
    };



    /**
     * Handles the loginProcMobile.hslc reply and expects {"success":boolean}; on failure the body
     * also carries a message array whose first entry is shown, e.g.
     * {"success":false,"message":["..."]}.
     */
    private Callback webLoginRequestCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {

            Log.d(TAG, "Callback ERROR Message : " + e.getMessage() );
            loadUrl("javascript:setMessage('"+ERR_MESSAGE+"')");
            e.printStackTrace();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            if (!response.isSuccessful()) {
                loadUrl("javascript:setMessage('"+ERR_MESSAGE+"')");
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            String bodyStr = response.body().string();
            Log.d(TAG, "두번 째 서버에서 응답한 Body:" + bodyStr);

            try{
                JSONObject jObject = new JSONObject(bodyStr);
                boolean success = jObject.getBoolean("success");
                if(!success){
                    // Only element 0 is used; an empty or missing array throws JSONException, so
                    // the page shows ERR_MESSAGE instead.
                    JSONArray messageJsonArray = jObject.getJSONArray("message");
                    Log.d(TAG, "    응답 message : " + messageJsonArray.getString(0));

                    // quoted as a JS string literal so the server text cannot break out of the call
                    loadUrl("javascript:setMessage(" + JSONObject.quote(messageJsonArray.getString(0)) + ")");

                } else {
                    Log.d(TAG, "    접속 성공" );
                }
            } catch (JSONException e){
                loadUrl("javascript:setMessage('"+ERR_MESSAGE+"')");
                throw new IOException(e);
            }
        }
    };
}
