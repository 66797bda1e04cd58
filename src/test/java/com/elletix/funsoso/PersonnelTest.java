/*
 * Tests a store's staff: the paged list with adding, searching and deleting people, and one
 * person's detail form with editing, refreshing, submitting and choosing a city, zone and area.
 * Tests start from store s1 through openStore and read the server's People records to confirm what
 * reached the backend. openPerson opens the first person and waits for the form's fields. The
 * field positions used below follow that form's order: 7 for years of work, and 8 to 10 for city,
 * zone and area.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.activity.NewPersonActivity;
import com.elletix.funsoso.activity.PersonnelDetailActivity;
import com.elletix.funsoso.activity.edit.SingleChooseActivity;
import com.elletix.funsoso.fragment.PersonnelListFragment;
import com.elletix.funsoso.widget.pulltorefresh.PullToRefreshView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PersonnelTest extends StoreTestBase {

    /**
     * Finds a person's server record by name; after deletion this returns null.
     */
    private JSONObject person(String name) {
        return serverRecordByValue("People", "AgentName", name);
    }

    @Test
    public void staffListAddSearchPagesAndDelete() {
        MyTaskDetailActivity detail = openStore(0).get();
        PersonnelListFragment staff = fragment(detail, PersonnelListFragment.class);
        ListView list = list(staff);
        PullToRefreshView pull = find(staff, R.id.pull);
        waitForAdapter(list);
        // The first page shows 15 rows.
        assertEquals(15, dataRowCount(list));
        assertEquals("人员：      刘伟", rowText(list, 0, R.id.tv_name));

        find(staff, R.id.bt_new).performClick();
        NewPersonActivity add = next(detail, NewPersonActivity.class);
        ((EditText) add.findViewById(R.id.et_name)).setText("王芳");
        ((EditText) add.findViewById(R.id.et_phone)).setText("13912345678");
        clickText(add, "提交");
        // The form finishes once the server has saved the person, and the new record belongs to
        // store s1.
        waitUntil(add::isFinishing);
        assertEquals("s1", person("王芳").getString("StoreId"));
        handBack(detail, add);
        // The staff list reloads after the form is handed back, and the test waits for it before
        // searching.
        loaded(staff);

        // 16 of the 17 people match: the next page keeps the keyword and brings only the 16th.
        search(staff, "13800000");
        assertEquals(15, dataRowCount(list));
        whileLoginLapsed(() -> {
            staff.onLoadMore(pull);
            loaded(staff);
        }); // refused: the same page is asked for again
        // onLoadMore is called directly, in the way a pull-up would call it.
        staff.onLoadMore(pull);
        loaded(staff);
        assertEquals(16, dataRowCount(list));
        assertEquals("人员：      林雪", rowText(list, 15, R.id.tv_name));

        // A refresh after a search keeps the keyword too.
        search(staff, "王芳");
        assertEquals(1, dataRowCount(list));
        staff.onRefresh(pull);
        loaded(staff);
        assertEquals(1, dataRowCount(list));

        // A long press offers deletion, and confirming removes both the row and the server record.
        longPressRow(list, 0);
        confirmDialog();
        waitForToast("人员删除成功！");
        assertEquals(0, dataRowCount(list));
        assertEquals(null, person("王芳"));
    }

    /** Opens the first person of store s1 from the staff tab. */
    private PersonnelDetailActivity openPerson() {
        MyTaskDetailActivity detail = openStore(0).get();
        ListView staff = waitForAdapter(list(fragment(detail, PersonnelListFragment.class)));
        tapRow(staff, 0);
        PersonnelDetailActivity person = next(detail, PersonnelDetailActivity.class);
        waitForAdapter((ListView) person.findViewById(R.id.lv_content));
        return person;
    }

    @Test
    public void personDetailEditRefreshAndSubmit() {
        PersonnelDetailActivity person = openPerson();
        ListView fields = person.findViewById(R.id.lv_content);
        assertEquals("刘伟", rowText(fields, 0, R.id.tv_value));
        assertEquals("10", rowText(fields, 7, R.id.tv_value));
        // The edit changes only the value shown; the refresh below, once confirmed, reloads 10
        // from the server.
        editTextField(person, fields, 7, "12"); // 从业年限
        assertEquals("12", rowText(fields, 7, R.id.tv_value));

        person.findViewById(R.id.tv_refresh).performClick();
        confirmDialog();
        waitForToast("数据刷新成功！");
        assertEquals("10", rowText(fields, 7, R.id.tv_value));

        editTextField(person, fields, 7, "12");
        // Submitting after a new edit stores 12 as WorkYears on the server.
        person.findViewById(R.id.bt_confirm).performClick();
        confirmDialog();
        waitForDialogMessage("人员信息提交成功！");
        assertEquals("12", person("刘伟").getJSONObject("Values").getString("WorkYears"));
    }

    @Test
    public void newCityClearsZoneAndAreaWhichThenNeedsAZone() {
        PersonnelDetailActivity person = openPerson();
        ListView fields = person.findViewById(R.id.lv_content);
        tapRow(fields, 8); // 居住城市
        // Choosing a new city blanks the zone and area that belonged to the old one.
        chooseRow(person, SingleChooseActivity.class, 1); // 天津市
        assertEquals("天津市", rowText(fields, 8, R.id.tv_value));
        assertEquals("", rowText(fields, 9, R.id.tv_value));
        assertEquals("", rowText(fields, 10, R.id.tv_value));

        tapRow(fields, 10); // 居住片区 needs a zone first
        assertEquals("未选择行政区！", ShadowToast.getTextOfLatestToast());
        // No chooser is started while the zone is empty.
        assertNull(shadowOf(person).getNextStartedActivity());
        tapRow(fields, 9); // 居住区县 is chosen within the new city
        // The zone chooser receives the newly chosen city as its zoneName extra.
        assertEquals("天津市", shadowOf(person).getNextStartedActivity().getStringExtra("zoneName"));
    }
}
