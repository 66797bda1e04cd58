/*
 * Checks an estate's building list and the building detail screen against the test server. It
 * covers adding a building, load-more and refresh paging with and without a search keyword,
 * copying another building's values into a detail, edits kept across reopening and discarded by a
 * refresh, and the messages the screens show when the server refuses or requests fail. Each test
 * opens estate task e1 and goes through its steps in order, with later asserts depending on the
 * earlier steps.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.activity.BuildingDetailActivity;
import com.elletix.funsoso.activity.CopyBuildingInfoActivity;
import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.activity.NewBuildingActivity;
import com.elletix.funsoso.fragment.BuildingListFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The buildings of an estate, and a building's detail. */
public class BuildingTest extends SurveyTestBase {

    /** The building names the list shows, in order. */
    private static List<String> names(ListView lv) {
        List<String> names = column(lv, R.id.tv_name);
        // The list shows each name behind a fixed label and padding. Removing that exact text
        // turns "楼栋：      1号楼" into "1号楼".
        names.replaceAll(name -> name.replace("楼栋：      ", ""));
        return names;
    }

    @Test
    public void addedBuildingIsListedAndASearchKeepsItsKeywordForRefreshAndNextPage() {
        // Paging trace for this test. The first page shows 15 rows. After the add, a load-more
        // shows 17, with "16号楼" and the new building. With the keyword "号楼", the first page is
        // again 15 and load-more adds only "16号楼", giving 16.
        MyTaskDetailActivity task = openTask("e1");
        BuildingListFragment buildings = fragment(task, BuildingListFragment.class);
        ListView lv = waitForAdapter(list(buildings));
        assertEquals(15, names(lv).size());
        assertEquals("1号楼", names(lv).get(0));

        NewBuildingActivity add = add(task, " 商铺A ");
        waitUntil(add::isFinishing);
        // The name typed with spaces around it reaches the server trimmed, and tied to estate e1.
        assertEquals("e1", serverRecordByValue("Buildings", "BuildName", "商铺A").getString("Eid"));
        handBack(task, add);
        loaded(buildings);
        pull(buildings, true);
        // Load-more appends to the list rather than replacing it: 15 rows before, 17 after.
        assertEquals(17, names(lv).size());
        assertEquals("16号楼", names(lv).get(15));
        assertEquals("商铺A", names(lv).get(16));

        search(buildings, "号楼");
        assertEquals(15, names(lv).size());
        // The refused load-more must not count as a page. If the page number had moved on, the
        // next pull would not show "16号楼" at index 15.
        whileLoginLapsed(() -> pull(buildings, true)); // refused: the same page is asked for again
        pull(buildings, true);
        assertEquals(16, names(lv).size());
        assertEquals("16号楼", names(lv).get(15));
        // A refresh keeps the keyword and goes back to the first page: 15 rows, and load-more
        // after it again gives 16 with no "商铺A".
        pull(buildings, false);
        assertEquals(15, names(lv).size());
        pull(buildings, true);
        assertEquals(16, names(lv).size());
        assertFalse(names(lv).contains("商铺A"));
    }

    /** The value shown in the building detail's row of the given field name. */
    private static String field(BuildingDetailActivity building, String name) {
        return field((ListView) building.findViewById(R.id.lv_content), name);
    }

    @Test
    public void buildingDetailCopiesEditsKeepsTheEditsAndRefreshes() {
        MyTaskDetailActivity task = openTask("e1");
        ActivityController<BuildingDetailActivity> opened = openBuilding(task, 1);
        BuildingDetailActivity b2 = opened.get();
        assertEquals("楼栋详情", text(b2, R.id.tv_title));
        // A field the building has no value for still gets a row with an empty value, while "纬度"
        // has no row at all, so field() returns null.
        assertEquals("2号楼", field(b2, "楼栋名称"));
        assertEquals("", field(b2, "地上层数"));
        assertNull(field(b2, "纬度"));

        b2.findViewById(R.id.bt_copy).performClick();
        CopyBuildingInfoActivity copy = next(b2, CopyBuildingInfoActivity.class);
        ListView choices = waitForAdapter((ListView) copy.findViewById(R.id.lv_content));
        // The copy chooser lists 15 buildings, with "1号楼" first.
        assertEquals(15, choices.getCount());
        assertEquals("1号楼", rowText(choices, 0, R.id.tv_content));
        tapRow(choices, 0);
        copy.findViewById(R.id.tv_confirm).performClick();
        // Confirming a choice finishes the copy screen with result code 100, which handBack then
        // delivers to the detail.
        assertEquals(100, shadowOf(copy).getResultCode());
        handBack(b2, copy);
        // The copied values arrive through a request, so the test waits. The building's own name
        // is kept, not overwritten by the source building's name.
        waitUntil(() -> "18".equals(field(b2, "地上层数")));
        assertEquals("2号楼", field(b2, "楼栋名称"));
        assertEquals("钢混", field(b2, "建筑结构"));

        // Row 1 of the detail list is the "地上层数" field, and its text editor's result replaces the
        // copied "18".
        editTextField(b2, b2.findViewById(R.id.lv_content), 1, "20");
        assertEquals("20", field(b2, "地上层数"));
        // Taking the controller through pause, stop and destroy closes the screen for good, so the
        // next openBuilding builds a new activity that has to restore the edits itself.
        opened.pause().stop().destroy();

        // opened again, the building shows its edits from the cache, while the server still has none
        BuildingDetailActivity again = openBuilding(task, 1).get();
        assertEquals("20", field(again, "地上层数"));
        assertEquals("钢混", field(again, "建筑结构"));
        // The server's b2 record still has no Floors value, so the shown "20" comes from the app's
        // own cache, not from a save.
        assertNull(serverRecord("Buildings", "b2").getJSONObject("Values").getString("Floors"));
        again.findViewById(R.id.bt_confirm).performClick();
        Intent submit = shadowOf(again).getNextStartedActivity();
        // The submit screen receives the coordinates as strings with four decimals.
        assertEquals("39.9150", submit.getStringExtra("lat"));
        assertEquals("116.4055", submit.getStringExtra("lng"));

        again.findViewById(R.id.tv_refresh).performClick();
        confirmDialog();
        // After the confirmation, the refresh reloads the building from the server and drops both
        // the cached edit and the copied structure, leaving the fields empty.
        waitUntil(() -> "".equals(field(again, "地上层数")));
        assertEquals("", field(again, "建筑结构"));
        assertEquals("数据刷新成功！", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the building list's add screen, confirms the name and returns the screen. */
    private static NewBuildingActivity add(MyTaskDetailActivity task, String name) {
        // Only taps and confirms; callers decide whether to wait for the screen to finish.
        find(fragment(task, BuildingListFragment.class), R.id.bt_new).performClick();
        NewBuildingActivity add = next(task, NewBuildingActivity.class);
        ((EditText) add.findViewById(R.id.et_one)).setText(name);
        add.findViewById(R.id.tv_confirm).performClick();
        return add;
    }

    @Test
    public void buildingScreensRefuseAnEmptyNameAndShowTheServerRefusalOrAFailedRequest() {
        MyTaskDetailActivity task = openTask("e1");
        // b1 is loaded while requests still work, so its copy button can be tried later once the
        // server refuses.
        BuildingDetailActivity b1 = openBuilding(task, 0).get();
        JSONObject data = server.data();
        // The count is taken before any add, so the final assert shows that neither blank, refused
        // nor failed adds created a building.
        int count = data.getJSONArray("Buildings").size();
        NewBuildingActivity empty = add(task, "  ");
        // A name of only spaces closes the add screen at once with RESULT_CANCELED.
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());

        refuseRequests();
        String refused = "登录已失效，请重新登录！";
        ListView lv = list(fragment(task, BuildingListFragment.class));
        tapRow(lv, 1);
        BuildingDetailActivity b2 = next(task, BuildingDetailActivity.class);
        waitForToast(refused);
        // A refused detail load shows the toast and never sets an adapter on its list.
        assertNull(((ListView) b2.findViewById(R.id.lv_content)).getAdapter());
        b1.findViewById(R.id.bt_copy).performClick();
        next(b1, CopyBuildingInfoActivity.class);
        awaitDialog(refused);
        NewBuildingActivity add = add(task, "商铺A");
        awaitDialog(refused);
        // A refused add keeps the screen open with the typed name.
        assertFalse(add.isFinishing());

        // Failed requests show messages different from a refusal, and each screen has its own: a
        // toast for the detail, and dialogs for copy and add.
        failRequests();
        tapRow(lv, 1);
        next(task, BuildingDetailActivity.class);
        waitForToast("数据加载失败");
        b1.findViewById(R.id.bt_copy).performClick();
        next(b1, CopyBuildingInfoActivity.class);
        awaitDialog("获取数据失败！");
        add = add(task, "商铺A");
        awaitDialog("请求数据失败！");
        assertFalse(add.isFinishing());
        assertEquals(count, data.getJSONArray("Buildings").size());
    }
}
