/*
 * Tests the tab of tasks a user can claim against the test server. It covers paging, search, the
 * three filters, a city change, claiming an estate and viewing it on the map, and the alerts for a
 * taken task, a refused token and a stopped server. open signs in, keeps the home activity in main
 * and returns the loaded tab. openRow taps a list row and picks up the detail screen that home
 * starts, so it only works after open has run. Server records are read back to prove that a claim
 * reached the backend, or that an earlier taker was kept.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.elletix.funsoso.activity.GetTaskDetailActivity;
import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.MapActivity;
import com.elletix.funsoso.activity.edit.CityChooseActivity;
import com.elletix.funsoso.fragment.GetTaskFragment;
import com.elletix.funsoso.fragment.MyTaskFragment;
import com.elletix.funsoso.utils.SPUtil;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The tasks the user can claim. */
public class GetTaskTest extends TaskScreensBase {

    /**
     * Set by open and read by openRow; it stays null until open runs.
     */
    private MainActivity main;

    private GetTaskFragment open() {
        main = signIn("zhangsan");
        main.findViewById(R.id.rb_getTask).performClick();
        GetTaskFragment claimable = fragment(main, GetTaskFragment.class);
        loaded(claimable);
        return claimable;
    }

    private GetTaskDetailActivity openRow(GetTaskFragment claimable, int position) {
        tapRow(list(claimable), position);
        return next(main, GetTaskDetailActivity.class);
    }

    @Test
    public void listSearchAndFilters() {
        GetTaskFragment claimable = open();
        ListView lv = list(claimable);
        assertEquals("北京市", text(claimable, R.id.bt_city));
        // Fourteen matches in pages of ten: the first page shows 10 rows, and one pull-up brings
        // the remaining 4.
        assertEquals("共查询到14条数据！", text(claimable, R.id.tv_count));
        assertEquals(10, column(lv, R.id.tv_name).size());
        whileLoginLapsed(() -> assertTrue(pull(claimable, true))); // refused: the same page is asked for again
        assertTrue(pull(claimable, true));
        assertEquals(14, column(lv, R.id.tv_name).size());

        search(claimable, "后海");
        assertEquals(Collections.singletonList("后海别墅"), column(lv, R.id.tv_name));
        search(claimable, "");
        // Option 1 of the building filter is the unclaimed state, which leaves two of the city's
        // estates.
        pick(claimable, R.id.tb_optionBuilding, R.id.pull, 1);
        assertEquals("未领取", text(claimable, R.id.tb_optionBuilding));
        assertEquals(Arrays.asList("灯市口小区", "后海别墅"), column(lv, R.id.tv_name));
        // The area is picked in two lists, zone row 1 and then its first region, which narrows the
        // unclaimed list to one estate.
        find(claimable, R.id.tb_optionAera).performClick();
        tapRow(popup(R.id.lv_zone), 1);
        tapRow(popup(R.id.lv_aera), 0);
        loaded(claimable);
        assertEquals("东城区", text(claimable, R.id.tb_optionAera));
        assertEquals(Collections.singletonList("灯市口小区"), column(lv, R.id.tv_name));
        // Adding type option 3 to the filters already set leaves no match, so the count reads 0.
        pick(claimable, R.id.tb_optionType, R.id.tv_type, 3);
        assertEquals("别墅", text(claimable, R.id.tb_optionType));
        assertEquals("共查询到0条数据！", text(claimable, R.id.tv_count));
    }

    @Test
    public void pickedCityShowsItsNameAndReloadsTheList() {
        GetTaskFragment claimable = open();
        find(claimable, R.id.bt_city).performClick();
        // Row 1 of the city chooser is the second city, and this tab reloads with that city's
        // estates.
        chooseRow(main, CityChooseActivity.class, 1);
        loaded(claimable);
        assertEquals("天津市", text(claimable, R.id.bt_city));
        assertEquals(Arrays.asList("劝业场小区", "友谊路花园"), column(list(claimable), R.id.tv_name));
        // the my-tasks tab keeps its city
        assertEquals("北京市", SPUtil.getString(main, "city"));
    }

    @Test
    public void claimATaskAndShowItOnTheMap() {
        GetTaskFragment claimable = open();
        search(claimable, "灯市口");
        GetTaskDetailActivity detail = openRow(claimable, 0);
        // The detail list holds label and value rows, and field finds a value by its label;
        // latitude is not one of the labels shown.
        ListView fields = waitForAdapter(detail.findViewById(R.id.lv_content));
        assertEquals("灯市口小区", field(fields, "小区名称"));
        assertEquals("北京市东城区灯市口大街40号", field(fields, "地址"));
        assertFalse(column(fields, R.id.tv_name).contains("纬度"));

        detail.findViewById(R.id.bt_getTask).performClick();
        // Two alerts come in turn: first the confirmation question, then the result once the
        // server has stored the taker.
        assertEquals("你确定要领取该任务吗？", alertText());
        assertEquals("任务领取成功！", alertText());
        assertEquals("zhangsan", serverRecord("Estates", "e13").getString("Taker"));
        main.findViewById(R.id.rb_myTask).performClick();
        MyTaskFragment tasks = fragment(main, MyTaskFragment.class);
        // After the claim, pulling down the my-tasks tab counts 12 estates, one more than the 11
        // the same user has in MyTaskTest.
        assertTrue(pull(tasks, false));
        assertEquals("共查询到12条数据", text(tasks, R.id.tv_count));

        grantLocationPermissions();
        detail.findViewById(R.id.bt_map).performClick();
        MapActivity map = next(detail, MapActivity.class);
        assertEquals(2, map.getIntent().getIntExtra("flag", -1));
        BaiduMap baiduMap = baiduMap(map);
        Marker marker = baiduMap.getMarkers().get(0);
        assertMarkerAt(39.918, 116.412, marker);
        // flag 2 only shows the place: a tap does not move the mark
        baiduMap.performMapClick(new LatLng(39.9, 116.4));
        // The tap at 39.9 leaves the marker at the estate's 39.918.
        assertEquals(39.918, marker.getPosition().latitude, 1e-9);
    }

    @Test
    public void takenTasksAndFailedLoads() {
        GetTaskFragment claimable = open();
        search(claimable, "东华");
        GetTaskDetailActivity detail = openRow(claimable, 0);
        // An estate that already has a taker labels the button as taken, and a tap gives the
        // refusal alert without asking first.
        assertEquals("已被领取", text(detail, R.id.bt_getTask));
        detail.findViewById(R.id.bt_getTask).performClick();
        assertEquals("该任务已被领取！", alertText());

        // taken by someone else after the list was shown
        search(claimable, "后海");
        detail = openRow(claimable, 0);
        // The taker is set on the server after the detail was shown, so the screen still offers
        // the claim. The server's answer decides, and the earlier taker is kept.
        serverRecord("Estates", "e14").put("Taker", "wangwu");
        detail.findViewById(R.id.bt_getTask).performClick();
        assertEquals("你确定要领取该任务吗？", alertText());
        assertEquals("该任务已被领取！", alertText());
        assertEquals("wangwu", serverRecord("Estates", "e14").getString("Taker"));

        // With a token the server refuses, opening a detail shows the login-lapsed alert.
        SPUtil.put(main, "token", "expired");
        openRow(claimable, 0);
        assertEquals("登录已失效，请重新登录！", alertText());
        // Once the server is stopped the request fails outright, and the general load-failure
        // alert is shown instead.
        server.stop();
        openRow(claimable, 0);
        assertEquals("数据加载失败！", alertText());
    }
}
