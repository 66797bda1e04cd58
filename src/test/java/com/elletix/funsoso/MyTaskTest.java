/*
 * Tests the estate user's my-task tab: paging ten rows at a time, search, the status, type and
 * zone filters, a city change that reloads both task tabs, and the messages for a refused token
 * and a stopped server. open takes the tab from the home activity it is given and waits for it to
 * load, so each test starts from a filled first page. The counts 11, 7 and 6 are the server's
 * totals for this user under each filter.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.edit.CityChooseActivity;
import com.elletix.funsoso.fragment.GetTaskFragment;
import com.elletix.funsoso.fragment.MyTaskFragment;
import com.elletix.funsoso.utils.SPUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** The user's estate tasks. */
public class MyTaskTest extends TaskScreensBase {

    private MyTaskFragment open(MainActivity main) {
        MyTaskFragment tasks = fragment(main, MyTaskFragment.class);
        loaded(tasks);
        return tasks;
    }

    @Test
    public void listComesTenAPageAndStopsAfterAShortPage() {
        MyTaskFragment tasks = open(signIn("zhangsan"));
        ListView lv = list(tasks);
        // Eleven tasks in pages of ten: the first page is full, so another page can still be
        // loaded.
        assertEquals("共查询到11条数据", text(tasks, R.id.tv_count));
        assertEquals(10, column(lv, R.id.tv_estateName).size());
        assertEquals("东华小区", column(lv, R.id.tv_estateName).get(0));
        assertEquals("查勘要求：核实小区名称和楼栋数", column(lv, R.id.tv_require).get(0));
        assertEquals("领取时间：2024-05-06 09:30", column(lv, R.id.tv_date).get(0));

        whileLoginLapsed(() -> assertTrue(pull(tasks, true))); // refused: the same page is asked for again
        // The second page holds only one row; because it is shorter than ten, paging ends.
        assertTrue(pull(tasks, true));
        assertEquals(11, column(lv, R.id.tv_estateName).size());
        assertEquals("北新桥家园", column(lv, R.id.tv_estateName).get(10));
        // the short page was the last: pulling up again asks for nothing
        assertFalse(pull(tasks, true));
        assertEquals(11, column(lv, R.id.tv_estateName).size());

        // pulling down starts again at the first page, after which more can be loaded again
        assertTrue(pull(tasks, false));
        assertEquals(10, column(lv, R.id.tv_estateName).size());
        assertTrue(pull(tasks, true));
        assertEquals(11, column(lv, R.id.tv_estateName).size());
    }

    @Test
    public void searchAndFiltersNarrowTheList() {
        MyTaskFragment tasks = open(signIn("zhangsan"));
        ListView lv = list(tasks);
        // The keyword leaves a single estate, and clearing it brings back the full count.
        search(tasks, "东华");
        assertEquals(Collections.singletonList("东华小区"), column(lv, R.id.tv_estateName));
        search(tasks, "");
        assertEquals("共查询到11条数据", text(tasks, R.id.tv_count));

        // Filters combine: status option 1 takes the count from 11 to 7, and type option 1 then
        // takes it to 6.
        pick(tasks, R.id.tb_optionStatus, R.id.pull, 1);
        assertEquals("未完成", text(tasks, R.id.tb_optionStatus));
        assertEquals("共查询到7条数据", text(tasks, R.id.tv_count));
        pick(tasks, R.id.tb_optionType, R.id.tv_type, 1);
        assertEquals("住宅", text(tasks, R.id.tb_optionType));
        assertEquals("共查询到6条数据", text(tasks, R.id.tv_count));
        // a zone only shows its regions; the region then filters
        find(tasks, R.id.tb_optionZone).performClick();
        tapRow(popup(R.id.lv_zone), 1);
        assertEquals(Arrays.asList("东城区", "东华门", "景山", "建国门", "朝阳门"), column(popup(R.id.lv_aera), R.id.tv_content));
        // Region row 2 within the chosen zone; afterwards the button shows the zone and region
        // names together.
        tapRow(popup(R.id.lv_aera), 2);
        loaded(tasks);
        assertEquals("东城区景山", text(tasks, R.id.tb_optionZone));
        assertEquals(Arrays.asList("景山花园", "北河沿家园"), column(lv, R.id.tv_estateName));
    }

    @Test
    public void newCityReloadsBothTaskTabs() {
        MainActivity main = signIn("zhangsan");
        MyTaskFragment tasks = open(main);
        // The claimable tab is opened and loaded first, so the city change below can be seen
        // reloading it too.
        main.findViewById(R.id.rb_getTask).performClick();
        GetTaskFragment claimable = fragment(main, GetTaskFragment.class);
        loaded(claimable);
        main.findViewById(R.id.rb_myTask).performClick();

        find(tasks, R.id.bt_city).performClick();
        // The chooser lists two cities, and row 1 picks the second.
        assertEquals(Arrays.asList("北京市", "天津市"), chooseRow(main, CityChooseActivity.class, 1));
        loaded(tasks);

        assertEquals("天津市", text(tasks, R.id.bt_city));
        // Unlike a pick made in the claimable tab, a pick made here is stored as the shared city
        // code.
        assertEquals("120100", SPUtil.getString(main, "cityCode"));
        assertEquals(Collections.singletonList("劝业场小区"), column(list(tasks), R.id.tv_estateName));
        find(tasks, R.id.tb_optionZone).performClick();
        // The zone list is rebuilt for the new city, with the all-zones entry first.
        assertEquals(Arrays.asList("全部", "和平区", "河西区"), column(popup(R.id.lv_zone), R.id.tv_content));
        // The claimable tab reloads as well and shows the new city's estates.
        loaded(claimable);
        assertEquals("天津市", text(claimable, R.id.bt_city));
        assertEquals(Arrays.asList("劝业场小区", "友谊路花园"), column(list(claimable), R.id.tv_name));
    }

    @Test
    public void failedLoadsAreReported() {
        MainActivity main = signIn("zhangsan");
        MyTaskFragment tasks = open(main);
        SPUtil.put(main, "token", "expired");
        // A refused pull-down is reported by a toast and keeps the ten rows already shown.
        assertTrue(pull(tasks, false));
        assertEquals("登录已失效，请重新登录！", ShadowToast.getTextOfLatestToast());
        assertEquals(10, column(list(tasks), R.id.tv_estateName).size());
        find(tasks, R.id.bt_city).performClick();
        // Opening the city chooser also sends a request, and its refusal comes as an alert.
        assertEquals("登录已失效，请重新登录！", alertText());

        server.stop();
        // A stopped server gives the same pair of messages, a toast and then an alert, with the
        // load-failure text.
        assertTrue(pull(tasks, false));
        assertEquals("数据加载失败！", ShadowToast.getTextOfLatestToast());
        find(tasks, R.id.bt_city).performClick();
        assertEquals("数据加载失败！", alertText());
    }
}
