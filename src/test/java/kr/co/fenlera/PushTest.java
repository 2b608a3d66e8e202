/*
 * Exercises the Firebase message service directly: token updates, incoming data messages and taps
 * on the notifications they post. push builds a data-only message, has the service handle it, and
 * picks the resulting notification out by title so that earlier ones do not interfere. The token
 * tests watch the stored key, the stub's token map and the acknowledgment flag; the message tests
 * watch the app badge, the notification's extras and the screens opened when the notification's
 * intent reaches the main activity.
 */
package kr.co.fenlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import kr.co.fenlera.base.core.WMainActivity;
import kr.co.fenlera.base.core.WNofiActivity;
import kr.co.fenlera.base.core.gcm.WFirebaseMessageService;
import kr.co.fenlera.common.tools.WInfo;
import kr.co.undress.magicapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.StubServer;

public class PushTest extends PhoneCase {

    private WFirebaseMessageService service() {
        // A created service instance; onMessageReceived and onNewToken are called on it directly
        // rather than through Firebase.
        return Robolectric.buildService(WFirebaseMessageService.class).create().get();
    }

    /** Sends a data message as Firebase does and returns the notification it posts. */
    private Notification push(String type, String title, String msg, String img) {
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Posting can finish after onMessageReceived returns, so the count taken here is compared
        // until it grows.
        int before = nm.size();
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("subtitle", title + " sub");
        data.putString("msg", msg);
        data.putString("img_url", img);
        data.putString("type", type);
        // push_seq 77 is the number later seen in the notice header and the visit count.
        data.putString("push_seq", "77");
        data.putString("link", "http://127.0.0.1:" + StubServer.PORT + "/shop/event.php");
        service().onMessageReceived(new RemoteMessage(data));
        waitFor("notification", () -> nm.size() > before);
        for (Notification n : nm.getAllNotifications()) {
            // Matched by title because one test can post several notifications.
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void newTokenIsSavedSentAndAcknowledged() {
        String udid = WInfo.getUDID(app);
        WFirebaseMessageService s = service();
        // onNewToken stores the key at once; the send to the stub completes later.
        s.onNewToken("tok");
        assertEquals("tok", WInfo.getGCM_KEY(app));
        // The acknowledgment flag is expected true only once the stub holds the token for this
        // device.
        waitFor("add_token", () -> "tok".equals(stub.tokens.get(udid)) && WInfo.getPushKeyRespOK(app));
        // a changed token is unacknowledged until the server answers
        s.onNewToken("tok2");
        // Right after a changed token the flag is false again until the new send is answered.
        assertFalse(WInfo.getPushKeyRespOK(app));
        waitFor("add_token again", () -> "tok2".equals(stub.tokens.get(udid)) && WInfo.getPushKeyRespOK(app));
    }

    @Test
    public void startResendsAnUnacknowledgedToken() {
        WInfo.setGCM_KEY(app, "saved");
        // failing makes the stub refuse add_token requests.
        stub.failing.add("add_token"); // refused: the start goes on, the token stays unacknowledged
        ActivityController<WMainActivity> first = firstStart();
        // The start must neither finish the activity nor mark the refused token as acknowledged.
        assertFalse(first.get().isFinishing() || WInfo.getPushKeyRespOK(app));
        stub.failing.clear();
        first.pause().stop().destroy();
        // A later start, with the stub answering again, resends the saved token among its start
        // requests.
        launch(null);
        waitFor("add_token in the chain", () -> "saved".equals(stub.tokens.get(WInfo.getUDID(app))) && WInfo.getPushKeyRespOK(app));
    }

    @Test
    public void messageRaisesBadgeNotifiesAndShowsOnMain() {
        WMainActivity main = firstStart().get();
        View badge = main.findViewById(R.id.wisa_push_isnew);
        // The badge is hidden before any push.
        assertEquals(View.GONE, badge.getVisibility());

        String img = "http://127.0.0.1:" + StubServer.PORT + "/img/push_big.png";
        // A notice message raises the stored badge to 1.
        Notification n = push("notice", "세일", "본문", img);
        assertEquals(1, (int) WInfo.getAppBadge(app));
        // The notification's text is the subtitle, not msg.
        assertEquals("세일 sub", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // An image URL gives the notification a picture.
        assertFalse(n.extras.getParcelable(Notification.EXTRA_PICTURE) == null);
        idle();
        assertEquals(View.VISIBLE, badge.getVisibility());

        // direct: no badge; msg without image gives big text
        n = push("direct", "바로", "긴 본문", "");
        // A direct message leaves the badge at 1.
        assertEquals(1, (int) WInfo.getAppBadge(app));
        // Without an image, msg becomes the big text and no picture is set.
        assertEquals("긴 본문", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void notificationTapOpensNoticeOrMovesToLink() {
        ActivityController<WMainActivity> c = firstStart();
        WMainActivity main = c.get();

        // notice: the notice list opens showing events, with the push number
        Intent tap = shadowOf(push("notice", "공지", "", "").contentIntent).getSavedIntent();
        // Delivers the tap's saved intent to the running main activity through onNewIntent.
        c.newIntent(tap);
        // The main activity handles a notice tap by starting the notice list.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(WNofiActivity.class.getName(), started.getComponent().getClassName());
        WNofiActivity notice = Robolectric.buildActivity(WNofiActivity.class, started).setup().get();
        WebView web = notice.findViewById(R.id.wisa_webview);
        waitFor("notice page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // Keeping only what follows the last & leaves the view parameter, view=event for a notice
        // push.
        assertEquals("view=event", shadowOf(web).getLastLoadedUrl().replaceAll(".*&", ""));
        // The push number travels to the page as an extra header.
        assertEquals("77", shadowOf(web).getLastAdditionalHttpHeaders().get("MAGIC_NOTIFI_SEQ"));

        // direct: the root page moves to the link and the visit is counted
        tap = shadowOf(push("direct", "이동", "", "").contentIntent).getSavedIntent();
        c.newIntent(tap);
        // The visit is counted on the stub under push_seq 77.
        waitFor("enter_cnt", () -> Integer.valueOf(1).equals(stub.enterCnt.get("77")));
        // The root web view loads the page extra carried by the tap intent.
        assertEquals(tap.getStringExtra("page"), shadowOf(main.webRootFragment().getWebView()).getLastLoadedUrl());
    }
}
