package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

    private JSONObject person(String name) {
        for (Object o : server.data().getJSONArray("People")) {
            JSONObject p = (JSONObject) o;
            if (p.getJSONObject("Values").getString("AgentName").equals(name)) return p;
        }
        return null;
    }

    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    @Test
    public void staffListAddSearchPagesAndDelete() {
        MyTaskDetailActivity detail = openStore(0).get();
        PersonnelListFragment staff = fragment(detail, PersonnelListFragment.class);
        ListView list = staff.getView().findViewById(R.id.lv_content);
        PullToRefreshView pull = staff.getView().findViewById(R.id.pull);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(15, rows(list));
        assertEquals("人员：      刘伟", rowText(list, 0, R.id.tv_name));

        staff.getView().findViewById(R.id.bt_new).performClick();
        NewPersonActivity add = next(detail, NewPersonActivity.class);
        ((EditText) add.findViewById(R.id.et_name)).setText("王芳");
        ((EditText) add.findViewById(R.id.et_phone)).setText("13912345678");
        clickText(add, "提交");
        waitUntil(add::isFinishing);
        assertEquals("s1", person("王芳").getString("StoreId"));
        shadowOf(detail).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        waitUntil(() -> done(staff));

        // 16 of the 17 people match: the next page keeps the keyword and brings only the 16th.
        search(staff.getView().findViewById(R.id.et_search), "13800000");
        waitUntil(() -> done(staff));
        assertEquals(15, rows(list));
        staff.onLoadMore(pull);
        waitUntil(() -> done(staff));
        assertEquals(16, rows(list));
        assertEquals("人员：      林雪", rowText(list, 15, R.id.tv_name));

        // A refresh after a search keeps the keyword too.
        search(staff.getView().findViewById(R.id.et_search), "王芳");
        waitUntil(() -> done(staff));
        assertEquals(1, rows(list));
        staff.onRefresh(pull);
        waitUntil(() -> done(staff));
        assertEquals(1, rows(list));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        confirmDialog();
        waitUntil(() -> "人员删除成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows(list));
        assertEquals(null, person("王芳"));
    }

    /** Opens the first person of store s1 from the staff tab. */
    private PersonnelDetailActivity openPerson() {
        MyTaskDetailActivity detail = openStore(0).get();
        ListView staff = fragment(detail, PersonnelListFragment.class).getView().findViewById(R.id.lv_content);
        waitUntil(() -> staff.getAdapter() != null);
        tapRow(staff, 0);
        PersonnelDetailActivity person = next(detail, PersonnelDetailActivity.class);
        waitUntil(() -> ((ListView) person.findViewById(R.id.lv_content)).getAdapter() != null);
        return person;
    }

    @Test
    public void personDetailEditRefreshAndSubmit() {
        PersonnelDetailActivity person = openPerson();
        ListView fields = person.findViewById(R.id.lv_content);
        assertEquals("刘伟", rowText(fields, 0, R.id.tv_value));
        assertEquals("10", rowText(fields, 7, R.id.tv_value));
        editText(person, fields, 7, "12"); // 从业年限
        assertEquals("12", rowText(fields, 7, R.id.tv_value));

        person.findViewById(R.id.tv_refresh).performClick();
        confirmDialog();
        waitUntil(() -> "数据刷新成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("10", rowText(fields, 7, R.id.tv_value));

        editText(person, fields, 7, "12");
        person.findViewById(R.id.bt_confirm).performClick();
        confirmDialog();
        waitUntil(() -> "人员信息提交成功！".equals(dialogMessage()));
        assertEquals("12", person("刘伟").getJSONObject("Values").getString("WorkYears"));
    }

    @Test
    public void newCityClearsZoneAndAreaWhichThenNeedsAZone() {
        PersonnelDetailActivity person = openPerson();
        ListView fields = person.findViewById(R.id.lv_content);
        tapRow(fields, 8); // 居住城市
        SingleChooseActivity cities = next(person, SingleChooseActivity.class);
        ListView cityList = cities.findViewById(R.id.lv_content);
        waitUntil(() -> cityList.getAdapter() != null);
        tapRow(cityList, 1); // 天津市
        cities.findViewById(R.id.tv_confirm).performClick();
        shadowOf(person).receiveResult(cities.getIntent(), Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        assertEquals("天津市", rowText(fields, 8, R.id.tv_value));
        assertEquals("", rowText(fields, 9, R.id.tv_value));
        assertEquals("", rowText(fields, 10, R.id.tv_value));

        tapRow(fields, 10); // 居住片区 needs a zone first
        assertEquals("未选择行政区！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(person).getNextStartedActivity());
        tapRow(fields, 9); // 居住区县 is chosen within the new city
        assertEquals("天津市", shadowOf(person).getNextStartedActivity().getStringExtra("zoneName"));
    }
}
