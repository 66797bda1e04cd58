/*
 * Robolectric tests for adding a store as user lisi. The user opens the add screen from the
 * my-task tab, the located map searches nearby stores, and filter popups narrow the search. A map
 * tap picks a location, and the submit form sends the new store to the test server, whose data is
 * then read back. StoreTestBase helpers drive the UI, wait for toasts and dialogs, and expose the
 * server. The device position is set through a static LocationClient call, so it is cleared after
 * every test.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.elletix.funsoso.activity.AddAgentTaskActivity;
import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.SubmitAddAgentTaskActivity;
import com.elletix.funsoso.fragment.MyTaskOfAgentFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class AddStoreTest extends StoreTestBase {

    /**
     * The position is static state shared across tests, so it is reset to keep later tests from
     * starting with a fix.
     */
    @After
    public void clearPosition() {
        LocationClient.setDevicePosition(null, null);
    }

    @Test
    public void locateSearchNearbyAndCreateStore() {
        // Permissions and the device position are set before the add screen starts, so its first
        // location fix uses these coordinates.
        grantLocationPermissions();
        LocationClient.setDevicePosition(39.9140, 116.4115);
        MainActivity main = signIn("lisi");
        find(fragment(main, MyTaskOfAgentFragment.class), R.id.bt_add_task).performClick();
        AddAgentTaskActivity add = next(main, AddAgentTaskActivity.class);
        BaiduMap map = baiduMap(add);

        // The first fix centres the map, marks it and searches 连锁中介 within 500m.
        waitUntil(() -> {
            // Advances the main looper in 500 ms steps until the result toast appears, letting the
            // location callback and the search response run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return "附近共有3家门店".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(39.9140, map.getMapStatus().target.latitude, 1e-9);
        assertEquals("连锁中介", text(add, R.id.tv_type));
        assertEquals("500m", text(add, R.id.tv_radius));
        // Four markers: the user's position plus the three stores found.
        assertEquals(4, map.getMarkers().size());

        add.findViewById(R.id.tv_type).performClick();
        pickPopup(1); // 独立中介
        add.findViewById(R.id.tv_radius).performClick();
        pickPopup(1); // 300m
        // Re-runs the search with the new type and a 300m radius, leaving one matching store.
        add.findViewById(R.id.tv_query).performClick();
        waitForToast("附近共有1家门店");
        Marker found = null;
        // Only store markers carry extra info, so the loop ends holding the store marker, here the
        // single match.
        for (Marker m : map.getMarkers()) if (m.getExtraInfo() != null) found = m;
        map.performMarkerClick(found);
        // The marker dialog joins name and address with a blank line between them.
        assertEquals("门店名称：顺心房屋南池子店\r\n\r\n地址：北京市东城区南池子大街18号", dialogMessage());

        // The tapped point becomes the new store's location; its coordinates later appear as the
        // Lat and Lng values.
        map.performMapClick(new LatLng(39.93, 116.43));
        add.findViewById(R.id.bt_add).performClick();
        confirmDialog();
        SubmitAddAgentTaskActivity submit = next(add, SubmitAddAgentTaskActivity.class);
        // The address is filled asynchronously from the tapped point, so the test waits for it
        // before filling the other fields.
        waitUntil(() -> text(submit, R.id.et_agentAddress).equals("北京市朝阳区建国路"));
        ((EditText) submit.findViewById(R.id.et_agentName)).setText("万家房产建国路店");
        submit.findViewById(R.id.et_agentType).performClick();
        chooseInLatestDialog(0); // 连锁中介
        submit.findViewById(R.id.et_organizationName).performClick();

        // The organisation is found by searching for 万家, and the field then shows the full name.
        chooseOrganisation(submit, "万家");
        assertEquals("万家房产", text(submit, R.id.et_organizationName));

        submit.findViewById(R.id.bt_confirm).performClick();
        waitForDialogMessage("门店新增成功！");
        // The newly created store is the last entry of the server's Stores array.
        JSONArray stores = server.data().getJSONArray("Stores");
        JSONObject created = stores.getJSONObject(stores.size() - 1);
        assertEquals("lisi", created.getString("Taker"));
        // Values keep the form fields in this key order; ParentId holds the organisation name as
        // displayed, and the coordinates are stored as text.
        assertEquals("{\"Name\":\"万家房产建国路店\",\"BrokerageClass\":\"连锁中介\",\"ParentId\":\"万家房产\",\"City\":\"北京市\","
                + "\"ZoneCode\":\"朝阳区\",\"Address\":\"北京市朝阳区建国路\",\"Lat\":\"39.93\",\"Lng\":\"116.43\"}",
                created.getJSONObject("Values").toJSONString());
        // The submit screen returns RESULT_OK to the add screen.
        assertEquals(Activity.RESULT_OK, shadowOf(submit).getResultCode());
    }

    @Test
    public void storeTypeListsAreEmptyWhenTheTypesFailToLoad() {
        grantLocationPermissions();
        MainActivity main = signIn("lisi");
        // Requests are refused after sign-in, so loading store types on the add screen fails with
        // the session-expired message.
        refuseRequests();
        find(fragment(main, MyTaskOfAgentFragment.class), R.id.bt_add_task).performClick();
        AddAgentTaskActivity add = next(main, AddAgentTaskActivity.class);
        waitForDialogMessage("登录已失效，请重新登录！");
        add.findViewById(R.id.tv_type).performClick();
        // The type popup still opens, but its list is empty.
        assertEquals(0, ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getCount());

        // No device position is set in this test, but a map tap still selects a location for the
        // add flow.
        baiduMap(add).performMapClick(new LatLng(39.93, 116.43));
        add.findViewById(R.id.bt_add).performClick();
        confirmDialog();
        SubmitAddAgentTaskActivity submit = next(add, SubmitAddAgentTaskActivity.class);
        submit.findViewById(R.id.et_agentType).performClick();
        // The submit form's type chooser also opens with an empty list instead of failing.
        assertEquals(0, waitForAlertDialog().getListView().getCount());
    }
}
