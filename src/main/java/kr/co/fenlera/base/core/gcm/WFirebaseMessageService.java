/*
 * Registers this app instance for push messages and turns incoming data messages into
 * notifications. A token is fetched when the service is created and also taken from onNewToken.
 * Both paths go through sendRegistrationToServer, which stores the token via WInfo and posts it to
 * the server under the "add_token" tag. The push-key flag in WInfo is cleared when the token
 * changes and is set again only by the success callback, so it tracks whether the server accepted
 * the current token.
 */
package kr.co.fenlera.base.core.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kr.co.fenlera.base.core.nofi.NotificationHelper;
import kr.co.fenlera.common.AppProperties;
import kr.co.fenlera.common.http.ApiFormApp;
import kr.co.fenlera.common.http.ResourceBase;
import kr.co.fenlera.common.tools.WInfo;

import rsea.tool.http.RSHttp;
import rsea.tool.http.resource.HttpBaseResource;

public class WFirebaseMessageService extends FirebaseMessagingService implements RSHttp.RSHttpCallback {

    /**
     * Broadcast action sent after each data message is handed to the notification helper, so other
     * components can react to a new push.
     */
    public static final String ACTION_PUSH_RECEIVE = "kr.co.fenlera.magic.PUSH";

    @Override
    public void onCreate() {
        refreshToken();
        super.onCreate();
    }

    public void refreshToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // A failed fetch is ignored and no retry is scheduled here.
                if (!task.isSuccessful()) return;
                String token = task.getResult();
                sendRegistrationToServer(token);
            }
        });
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Only messages with a data payload are handled; a message without one changes no badge
        // and sends no broadcast.
        if(remoteMessage.getData().size() > 0) {

            // Messages whose type is "direct" skip the badge increment; any other type, or a
            // missing one, adds one.
            if(!"direct".equals(remoteMessage.getData().get("type")))
                WInfo.setAppBadge(this, WInfo.getAppBadge(this) + 1);

            Bundle bundle = new Bundle();
            for(String key: remoteMessage.getData().keySet()) {
                bundle.putString(key, remoteMessage.getData().get(key));
            }

            NotificationHelper.doNotification(this, bundle);

            sendBroadcast(new Intent(ACTION_PUSH_RECEIVE));
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        // A changed token resets the accepted flag. An unchanged one leaves the flag as it was, so
        // a token the server never accepted stays unflagged until a later request succeeds.
        if(!token.equals(WInfo.getGCM_KEY(this)))
            WInfo.setPushKeyRespOK(this, false);

        WInfo.setGCM_KEY(getApplicationContext(), token);

        Log.d("checkTheToken", "sendRegistrationToServer");

        HttpBaseResource[] resource = new HttpBaseResource[] {
                ResourceBase.instance(ApiFormApp.class, this)
                        .ap("mode", "add_token")
                        .ap("pack_name", AppProperties.getInstance().get("app.id"))
                        .ap("token", token)
        };

        // The tag given here is the one cbRSHttpSuccess matches on.
        RSHttp.session(this, "add_token")
                .callback(this)
                .progress(false)
                .showError(false)
                .req(resource);
    }

    @Override
    public void cbRSHttpSuccess(String tagName, HttpBaseResource... result) {
        if(tagName.equals("add_token")) {
            WInfo.setPushKeyRespOK(WFirebaseMessageService.this, true);
        }
    }

    /**
     * A failed request leaves the accepted flag as it was.
     */
    @Override
    public void cbRSHttpFail(String tagName, int code, HttpBaseResource... result) {

    }
}
