/*
 * Exercises the list of devices tied to licence requests, in two rounds against a local server.
 * First it sets the device identity in UserManager, calls activate and waits for onFail. The
 * refused device then appears as the single row, and tapping it starts AuthPayActivity with the
 * device id, MAC, bid and pid as extras. Next it replaces the devices endpoint with a handler that
 * checks an HMAC-SHA256 signature and returns one permanent device, whose tap only shows a toast.
 * openList builds the activity, waits for the adapter count and lays the list out so that rows
 * exist to click.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selviro.ai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;
import stubs.server.StandInServer;
import unnamed.AuthDevice;
import unnamed.UserManager;

@RunWith(RobolectricTestRunner.class)
public class AuthDeviceListActivityTest {

    @Test
    public void listsTheDeviceThatAskedForALicence_otherOpensPurchase_permanentToasts() {
        StandInServer server = StandInServer.start();
        // UserManager is a singleton, so the test saves the device id here and puts it back at the
        // end.
        String savedDeviceId = UserManager.getInstance().getDeviceId();
        UserManager.getInstance().setDeviceId("asking-device");
        UserManager.getInstance().setDeviceMac("AA:BB:CC:00:00:02");
        UserManager.getInstance().setAuthBid("b2");
        UserManager.getInstance().setAuthPid("p2");
        // the device asks for a licence; the licence stand-in refuses it and lists the device
        int[] refused = {0};
        UserManager.getInstance().activate("scanned-code", new UserManager.ActivateCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(int code, String msg) {
                refused[0] = code;
            }
        });
        long end = System.currentTimeMillis() + 15000;
        // The callback is delivered through the main looper, so the loop idles it until onFail
        // sets a nonzero code or 15 s of wall time pass.
        while (refused[0] == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        // The test expects exactly this refusal code. If onSuccess runs instead, the value stays 0
        // and the test fails here.
        assertEquals(40301, refused[0]);

        AuthDeviceListActivity activity = openList(1);
        assertEquals(View.GONE, activity.binding.emptyView.getVisibility());
        // findViewHolderForAdapterPosition returns null until the list is measured and laid out,
        // which openList has done.
        activity.binding.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertNotNull(pay);
        assertEquals(AuthPayActivity.class.getName(), pay.getComponent().getClassName());
        // The device id set above arrives as device_name; the MAC, bid and pid each arrive under
        // their own extra.
        assertEquals("asking-device", pay.getStringExtra("device_name"));
        assertEquals("AA:BB:CC:00:00:02", pay.getStringExtra("device_mac"));
        assertEquals("b2", pay.getStringExtra("device_bid"));
        assertEquals("p2", pay.getStringExtra("device_pid"));

        // A permanently authorised device (the licence stand-in grants none), answered only to a signed request.
        server.handle("/v1/license/devices", (request, s) -> {
            String time = request.getHeader("time");
            String deviceId = request.getRequestUrl().queryParameter("deviceId");
            // The handler recomputes the signature as the lowercase hex HMAC-SHA256 of deviceId
            // followed directly by the time header, keyed with the ys_license_api_secret value the
            // server holds. For deviceId "d" and time "t", the signed text is "dt". On a mismatch
            // it answers code 401 instead of the list.
            if (!hmacHex(s.values().get("ys_license_api_secret"), deviceId + time).equals(request.getHeader("sign"))) {
                return new MockResponse().setBody("{\"code\":401,\"message\":\"sign does not match\"}");
            }
            JsonArray devices = new JsonArray();
            devices.add(device("Earbuds A", "AA:BB:CC:00:00:01", "b1", "p1", true));
            JsonObject data = new JsonObject();
            data.add("devices", devices);
            JsonObject body = new JsonObject();
            body.addProperty("code", 0);
            body.add("data", data);
            return new MockResponse().setBody(body.toString());
        });
        // A fresh activity fetches the list again, this time from the replaced handler, and still
        // expects a single row.
        activity = openList(1);
        activity.binding.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(activity.getString(R.string.ysai_device_permanent_activation), ShadowToast.getTextOfLatestToast());
        // A permanent device starts no purchase screen; the toast is the only reaction.
        assertNull(shadowOf(activity).getNextStartedActivity());
        UserManager.getInstance().setDeviceId(savedDeviceId);
    }

    /** Opens the list and waits for that many devices, laid out. */
    private static AuthDeviceListActivity openList(int count) {
        AuthDeviceListActivity activity = Robolectric.buildActivity(AuthDeviceListActivity.class).setup().get();
        long end = System.currentTimeMillis() + 15000;
        // Idles until the adapter holds at least count items or 15 s pass. The assertion that
        // follows demands exactly count, so extra rows also fail.
        while (activity.adapter.getItemCount() < count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, activity.adapter.getItemCount());
        RecyclerView list = activity.binding.recyclerView;
        // Without an explicit measure and layout at 1080×1920, the RecyclerView creates no child
        // views to find or click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return activity;
    }

    private static String hmacHex(String key, String data) throws Exception {
        // Encodes both the key and the data as UTF-8 and writes each MAC byte as two lowercase hex
        // digits, so a SHA-256 result gives 64 characters.
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(key.getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(java.nio.charset.StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Builds one device entry with the fields the list shows. The permanent flag separates the row
     * that opens purchase from the row that only toasts.
     */
    private static JsonObject device(String name, String mac, String bid, String pid, boolean permanent) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("mac", mac);
        o.addProperty("bid", bid);
        o.addProperty("pid", pid);
        o.addProperty("permanent", permanent);
        return o;
    }
}
