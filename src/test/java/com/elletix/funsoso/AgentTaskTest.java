/*
 * Robolectric tests of the two store-task tabs for user lisi: my tasks and claimable tasks. Lists
 * reload asynchronously, so each step waits on the count line before checking rows. The tests
 * cover paging after a refused request, stacked filter popups, changing the city through
 * CityChooseActivity, claiming a store, and opening its map.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.elletix.funsoso.activity.AgentGetTaskDetailActivity;
import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.MapActivity;
import com.elletix.funsoso.activity.edit.CityChooseActivity;
import com.elletix.funsoso.fragment.GetTaskOfAgentFragment;
import com.elletix.funsoso.fragment.MyTaskOfAgentFragment;
import com.elletix.funsoso.utils.SPUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AgentTaskTest extends StoreTestBase {

    @Test
    public void myStoreTasksSearchFilterAndChangeCity() {
        MainActivity main = signIn("lisi");
        MyTaskOfAgentFragment tasks = fragment(main, MyTaskOfAgentFragment.class);
        // The count shows the total of 11 while the first page holds only 10 rows, so another page
        // must be pulled.
        waitUntil(() -> text(tasks, R.id.tv_count).equals("共查询到11条数据"));
        ListView list = list(tasks);
        assertEquals(10, dataRowCount(list));
        assertEquals("安居地产东华门店", rowText(list, 0, R.id.tv_agentName));
        whileLoginLapsed(() -> pull(tasks, true)); // refused: the same page is asked for again
        // With the session valid again, the pull loads the remaining row.
        pull(tasks, true);
        assertEquals(11, dataRowCount(list));

        // Filters stack on the search: 房 gives 5, the type narrows it to 2, the zone to 1, and the
        // status to 0.
        search(tasks, "房");
        waitUntil(() -> text(tasks, R.id.tv_count).equals("共查询到5条数据"));
        find(tasks, R.id.tb_optionType).performClick();
        pickPopup(2); // 独立中介
        waitUntil(() -> text(tasks, R.id.tv_count).equals("共查询到2条数据"));
        find(tasks, R.id.tb_optionZone).performClick();
        pickPopup(2); // 西城区
        waitUntil(() -> text(tasks, R.id.tv_count).equals("共查询到1条数据"));
        assertEquals("顺心房屋西单店", rowText(list, 0, R.id.tv_agentName));
        find(tasks, R.id.tb_optionStatus).performClick();
        pickPopup(2); // 已完成
        waitUntil(() -> text(tasks, R.id.tv_count).equals("共查询到0条数据"));

        // The test switches to the claimable tab and back before changing the city.
        main.findViewById(R.id.rb_getTask).performClick();
        settle();
        main.findViewById(R.id.rb_myTask).performClick();
        find(tasks, R.id.bt_city).performClick();
        // Row 1 of the city list is 天津市; choosing it reloads the list with one store.
        chooseRow(main, CityChooseActivity.class, 1); // 天津市
        waitUntil(() -> text(tasks, R.id.tv_count).equals("共查询到1条数据"));
        assertEquals("安居地产劝业场店", rowText(list, 0, R.id.tv_agentName));
        assertEquals("天津市", text(tasks, R.id.bt_city));
        // The chosen city is read back through SPUtil under the "city" key to show that it
        // persisted.
        assertEquals("天津市", SPUtil.getString(RuntimeEnvironment.getApplication(), "city"));
        // The claimable-task tab follows the new city.
        GetTaskOfAgentFragment claimable = fragment(main, GetTaskOfAgentFragment.class);
        waitUntil(() -> text(claimable, R.id.tv_count).equals("共查询到2条数据！"));
        assertEquals("天津市", text(claimable, R.id.bt_city));
    }

    @Test
    public void claimableStoresFilterCityClaimAndMap() {
        MainActivity main = signIn("lisi");
        main.findViewById(R.id.rb_getTask).performClick();
        settle();
        GetTaskOfAgentFragment tasks = fragment(main, GetTaskOfAgentFragment.class);
        // This tab's count line ends in ！, unlike the my-task tab.
        waitUntil(() -> text(tasks, R.id.tv_count).equals("共查询到14条数据！"));
        whileLoginLapsed(() -> pull(tasks, true)); // refused: the same page is asked for again
        pull(tasks, true);
        // After the refused pull is repeated, the next page arrives and all 14 rows are shown.
        assertEquals(14, dataRowCount(list(tasks)));
        find(tasks, R.id.tb_optionBuilding).performClick();
        // Filters narrow the list from 14 to 2, then 1, then 0.
        pickPopup(1); // 未领取
        waitUntil(() -> text(tasks, R.id.tv_count).equals("共查询到2条数据！"));
        find(tasks, R.id.tb_optionAera).performClick();
        pickPopup(2); // 西城区
        waitUntil(() -> text(tasks, R.id.tv_count).equals("共查询到1条数据！"));
        find(tasks, R.id.tb_optionType).performClick();
        pickPopup(1); // 连锁中介
        waitUntil(() -> text(tasks, R.id.tv_count).equals("共查询到0条数据！"));

        find(tasks, R.id.bt_city).performClick();
        chooseRow(main, CityChooseActivity.class, 1); // 天津市
        // Changing the city reloads the list, giving 2 rows for 天津市.
        waitUntil(() -> text(tasks, R.id.tv_count).equals("共查询到2条数据！"));
        assertEquals("天津市", text(tasks, R.id.bt_city));
        // Searching 友谊 narrows the list to one store.
        search(tasks, "友谊");
        waitUntil(() -> text(tasks, R.id.tv_count).equals("共查询到1条数据！"));
        ListView list = list(tasks);
        assertEquals("万家房产友谊路店", rowText(list, 0, R.id.tv_name));

        tapRow(list, 0);
        AgentGetTaskDetailActivity detail = next(main, AgentGetTaskDetailActivity.class);
        // waitForAdapter returns the field list once its adapter is set; row 0 holds the store
        // name.
        ListView fields = waitForAdapter(detail.findViewById(R.id.lv_content));
        assertEquals("万家房产友谊路店", rowText(fields, 0, R.id.tv_value));
        detail.findViewById(R.id.bt_getTask).performClick();
        confirmDialog();
        // Claiming sets Taker on server record s16; the test polls the server before expecting the
        // success dialog.
        waitUntil(() -> "lisi".equals(serverRecord("Stores", "s16").getString("Taker")));
        waitForDialogMessage("任务领取成功！");

        // Permissions are granted just before opening the map from the detail screen.
        grantLocationPermissions();
        detail.findViewById(R.id.bt_map).performClick();
        MapActivity map = next(detail, MapActivity.class);
        // The first marker sits at the claimed store's coordinates.
        assertMarkerAt(39.1010, 117.2160, baiduMap(map).getMarkers().get(0));
    }
}
