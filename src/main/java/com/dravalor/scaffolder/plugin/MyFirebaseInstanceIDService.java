/*
 * Receives Firebase instance-ID token refreshes, passes the new token to FCMPlugin and registers
 * it with the web server. onTokenRefresh reads the current token and calls
 * sendRegistrationToServer, which stores it as FCM_TOKEN and POSTs it asynchronously only when the
 * user has agreed to share phone information; otherwise it records SET_WEBSERVER_FCM_TOKEN as
 * false. The propertyManager field is first assigned inside sendRegistrationToServer before the
 * request is enqueued, so requestCallback can later set SET_WEBSERVER_FCM_TOKEN from the server's
 * reply.
 */
package com.dravalor.scaffolder.plugin;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import garberix.hslc.com.main.PropertyManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FCMPlugin";
    PropertyManager propertyManager;
    private final String WEB_SERVER_DOMAIN = "app.webserver.example";

    /**
     * Runs on an OkHttp thread after the token POST; a network failure is only logged and leaves
     * SET_WEBSERVER_FCM_TOKEN unchanged.
     */
    private Callback requestCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d(TAG, "Callback ERROR Message : " + e.getMessage() );
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            String bodyStr = response.body().string();
            Log.d(TAG, "서버에서 응답한 Body:" + bodyStr);

            try{
                JSONObject jObject = new JSONObject(bodyStr);

                // Expects a body like {"customResponse":{"success":true}}; a missing object or key
                // throws JSONException, which is rethrown as IOException, and no flag is written.
                JSONObject customResponse  = jObject.getJSONObject("customResponse");
                boolean success = customResponse.getBoolean("success");
                if(success){
                    propertyManager.setProperty("SET_WEBSERVER_FCM_TOKEN", true);
                } else {
                    propertyManager.setProperty("SET_WEBSERVER_FCM_TOKEN", false);
                }

            } catch (JSONException e){
                throw new IOException(e);
            }


        }
    };

    @Override
    public void onTokenRefresh() {


        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //Displaying token on logcat
        Log.d(TAG, "Refreshed token: " + refreshedToken);


        FCMPlugin.sendTokenRefresh(refreshedToken);



        sendRegistrationToServer(refreshedToken);

    }

    private void sendRegistrationToServer(String token) {
        Log.d(TAG, "sendRegistrationToServer 1 >>>>>>>>>>>>>>>>" );
        propertyManager = PropertyManager.getInstatnce(getApplicationContext());

        // Stored before the consent check, so the token is kept locally even when it is not sent
        // to the server.
        propertyManager.setProperty("FCM_TOKEN", token);

        if(propertyManager.isAgreePhoneinfo()){
            OkHttpClient postClient = new OkHttpClient();
            FormBody formBody = new FormBody.Builder()
                    .add("Token", propertyManager.getToken())
                    .build();

            // The PersonNo and PhoneNo headers identify the user to the server alongside the Token
            // form field.
            Request postRequest = new Request.Builder()
                    .url("https://" + WEB_SERVER_DOMAIN  +"/push/insToken.hslc")
                    .header("PersonNo", propertyManager.getPersonNo() )
                    .header("PhoneNo",  propertyManager.getPhoneNo() )
                    .post(formBody)
                    .build();

            postClient.newCall(postRequest).enqueue(requestCallback);

        } else{
        	
        	//전화번호 제공 동의 하지 않으면 FCM 토큰 서버 전달 하지 않음
            propertyManager.setProperty("SET_WEBSERVER_FCM_TOKEN", false);
            
        }
    }

}
