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
    public void listsDevicesFromServer_permanentToasts_otherOpensPurchase() {
        StandInServer server = StandInServer.start();
        String savedDeviceId = UserManager.getInstance().getDeviceId();
        UserManager.getInstance().setDeviceId("auth-list-device");
        // The licence server's list of this account's devices, answered only to a signed request.
        server.handle("/v1/license/devices", (request, s) -> {
            String time = request.getHeader("time");
            String deviceId = request.getRequestUrl().queryParameter("deviceId");
            if (!hmacHex(s.values().get("ys_license_api_secret"), deviceId + time).equals(request.getHeader("sign"))) {
                return new MockResponse().setBody("{\"code\":401,\"message\":\"sign does not match\"}");
            }
            JsonArray devices = new JsonArray();
            devices.add(device("Earbuds A", "AA:BB:CC:00:00:01", "b1", "p1", true));
            devices.add(device("Earbuds B", "AA:BB:CC:00:00:02", "b2", "p2", false));
            JsonObject data = new JsonObject();
            data.add("devices", devices);
            JsonObject body = new JsonObject();
            body.addProperty("code", 0);
            body.add("data", data);
            return new MockResponse().setBody(body.toString());
        });

        AuthDeviceListActivity activity = Robolectric.buildActivity(AuthDeviceListActivity.class).setup().get();
        long end = System.currentTimeMillis() + 15000;
        while (activity.adapter.getItemCount() < 2 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, activity.adapter.getItemCount());
        assertEquals(View.GONE, activity.binding.emptyView.getVisibility());

        RecyclerView list = activity.binding.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(activity.getString(R.string.ysai_device_permanent_activation), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertNotNull(pay);
        assertEquals(AuthPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("Earbuds B", pay.getStringExtra("device_name"));
        assertEquals("AA:BB:CC:00:00:02", pay.getStringExtra("device_mac"));
        assertEquals("b2", pay.getStringExtra("device_bid"));
        assertEquals("p2", pay.getStringExtra("device_pid"));
        UserManager.getInstance().setDeviceId(savedDeviceId);
    }

    private static String hmacHex(String key, String data) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(key.getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(java.nio.charset.StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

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
