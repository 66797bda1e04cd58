package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.activity.BuildingDetailActivity;
import com.elletix.funsoso.activity.CopyBuildingInfoActivity;
import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.activity.NewBuildingActivity;
import com.elletix.funsoso.fragment.BuildingListFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 9 and 10: the buildings of an estate, and a building's detail. */
public class BuildingTest extends SurveyTestBase {

    /** The building names the list shows, in order. */
    private static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
            names.add(row(lv, i, R.id.tv_name).replace("楼栋：      ", ""));
        }
        return names;
    }

    /** Drags a finger down the list at its top (refresh) or up at its end (next page) and waits for the load. */
    private static void pull(BuildingListFragment buildings, boolean down) {
        ListView lv = list(buildings);
        lv.setSelection(down ? 0 : lv.getCount() - 1);
        // lets the list lay out and an earlier pull's closing animation end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View pull = buildings.getView().findViewById(R.id.pull);
        long t = SystemClock.uptimeMillis();
        float y = down ? 10 : pull.getHeight() - 10;
        float dy = down ? 60 : -60;
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 50, y + dy * i, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, y + dy * 10, 0));
        waitUntil(() -> buildings.getView().findViewById(R.id.rl_wait).getVisibility() == View.GONE);
    }

    private JSONObject building(String name) {
        for (JSONObject b : server.data().getJSONArray("Buildings").toJavaList(JSONObject.class)) {
            if (b.getJSONObject("Values").getString("BuildName").equals(name)) return b;
        }
        return null;
    }

    @Test
    public void addedBuildingIsListedAndASearchKeepsItsKeywordForRefreshAndNextPage() {
        MyTaskDetailActivity task = openTask("e1");
        BuildingListFragment buildings = fragment(task, BuildingListFragment.class);
        ListView lv = list(buildings);
        waitUntil(() -> lv.getAdapter() != null);
        assertEquals(15, names(lv).size());
        assertEquals("1号楼", names(lv).get(0));

        NewBuildingActivity add = add(task, " 商铺A ");
        waitUntil(add::isFinishing);
        assertEquals("e1", building("商铺A").getString("Eid"));
        shadowOf(task).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        waitUntil(() -> buildings.getView().findViewById(R.id.rl_wait).getVisibility() == View.GONE);
        pull(buildings, false);
        assertEquals(17, names(lv).size());
        assertEquals("16号楼", names(lv).get(15));
        assertEquals("商铺A", names(lv).get(16));

        EditText search = (EditText) buildings.getView().findViewById(R.id.et_search);
        search.setText("号楼");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> names(lv).size() == 15);
        pull(buildings, false);
        assertEquals(16, names(lv).size());
        assertEquals("16号楼", names(lv).get(15));
        pull(buildings, true);
        assertEquals(15, names(lv).size());
        pull(buildings, false);
        assertEquals(16, names(lv).size());
        assertFalse(names(lv).contains("商铺A"));
    }

    /** The value shown in the building detail's row of the given field name. */
    private static String field(BuildingDetailActivity building, String name) {
        ListView lv = (ListView) building.findViewById(R.id.lv_content);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (row(lv, i, R.id.tv_name).equals(name)) return row(lv, i, R.id.tv_value);
        }
        return null;
    }

    @Test
    public void buildingDetailCopiesEditsKeepsTheEditsAndRefreshes() {
        MyTaskDetailActivity task = openTask("e1");
        ActivityController<BuildingDetailActivity> opened = openBuilding(task, 1);
        BuildingDetailActivity b2 = opened.get();
        assertEquals("楼栋详情", ((TextView) b2.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("2号楼", field(b2, "楼栋名称"));
        assertEquals("", field(b2, "地上层数"));
        assertNull(field(b2, "纬度"));

        b2.findViewById(R.id.bt_copy).performClick();
        CopyBuildingInfoActivity copy = next(b2, CopyBuildingInfoActivity.class);
        ListView choices = (ListView) copy.findViewById(R.id.lv_content);
        waitUntil(() -> choices.getAdapter() != null);
        assertEquals(15, choices.getCount());
        assertEquals("1号楼", row(choices, 0, R.id.tv_content));
        shadowOf(choices).performItemClick(0);
        copy.findViewById(R.id.tv_confirm).performClick();
        assertEquals(100, shadowOf(copy).getResultCode());
        shadowOf(b2).receiveResult(copy.getIntent(), 100, shadowOf(copy).getResultIntent());
        waitUntil(() -> "18".equals(field(b2, "地上层数")));
        assertEquals("2号楼", field(b2, "楼栋名称"));
        assertEquals("钢混", field(b2, "建筑结构"));

        shadowOf((ListView) b2.findViewById(R.id.lv_content)).performItemClick(1);
        editText(b2, "20");
        assertEquals("20", field(b2, "地上层数"));
        opened.pause().stop().destroy();

        // opened again, the building shows its edits from the cache, while the server still has none
        BuildingDetailActivity again = openBuilding(task, 1).get();
        assertEquals("20", field(again, "地上层数"));
        assertEquals("钢混", field(again, "建筑结构"));
        assertNull(record("Buildings", "b2").getJSONObject("Values").getString("Floors"));
        again.findViewById(R.id.bt_confirm).performClick();
        Intent submit = shadowOf(again).getNextStartedActivity();
        assertEquals("39.9150", submit.getStringExtra("lat"));
        assertEquals("116.4055", submit.getStringExtra("lng"));

        again.findViewById(R.id.tv_refresh).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "".equals(field(again, "地上层数")));
        assertEquals("", field(again, "建筑结构"));
        assertEquals("数据刷新成功！", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the building list's add screen, confirms the name and returns the screen. */
    private static NewBuildingActivity add(MyTaskDetailActivity task, String name) {
        fragment(task, BuildingListFragment.class).getView().findViewById(R.id.bt_new).performClick();
        NewBuildingActivity add = next(task, NewBuildingActivity.class);
        ((EditText) add.findViewById(R.id.et_one)).setText(name);
        add.findViewById(R.id.tv_confirm).performClick();
        return add;
    }

    @Test
    public void buildingScreensRefuseAnEmptyNameAndShowTheServerRefusalOrAFailedRequest() {
        MyTaskDetailActivity task = openTask("e1");
        BuildingDetailActivity b1 = openBuilding(task, 0).get();
        JSONObject data = server.data();
        int count = data.getJSONArray("Buildings").size();
        NewBuildingActivity empty = add(task, "  ");
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());

        refuseRequests();
        String refused = "登录已失效，请重新登录！";
        ListView lv = list(fragment(task, BuildingListFragment.class));
        shadowOf(lv).performItemClick(1);
        BuildingDetailActivity b2 = next(task, BuildingDetailActivity.class);
        waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((ListView) b2.findViewById(R.id.lv_content)).getAdapter());
        b1.findViewById(R.id.bt_copy).performClick();
        next(b1, CopyBuildingInfoActivity.class);
        awaitDialog(refused);
        NewBuildingActivity add = add(task, "商铺A");
        awaitDialog(refused);
        assertFalse(add.isFinishing());

        failRequests();
        shadowOf(lv).performItemClick(1);
        next(task, BuildingDetailActivity.class);
        waitUntil(() -> "数据加载失败".equals(ShadowToast.getTextOfLatestToast()));
        b1.findViewById(R.id.bt_copy).performClick();
        next(b1, CopyBuildingInfoActivity.class);
        awaitDialog("获取数据失败！");
        add = add(task, "商铺A");
        awaitDialog("请求数据失败！");
        assertFalse(add.isFinishing());
        assertEquals(count, data.getJSONArray("Buildings").size());
    }
}
