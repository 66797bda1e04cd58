/*
 * Tests of the task detail's info tab. Edits go through the text editor, show in the list, and are
 * in the estate's cache row once the screen is destroyed. A reopened screen prefers that cache
 * until the refresh button, after a confirm, reloads from the server. One test drives
 * ProjectInfoCacheDb directly for its one-row-per-estate rule. The last test checks the message
 * each failed load shows: an expired token, and a stopped server for the choosers and for refresh.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.activity.edit.EditTextActivity;
import com.elletix.funsoso.activity.edit.MultipleChooseActivity;
import com.elletix.funsoso.activity.edit.SingleChooseActivity;
import com.elletix.funsoso.bean.ProjectInfoCache;
import com.elletix.funsoso.db.ProjectInfoCacheDb;
import com.elletix.funsoso.utils.SPUtil;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.xutils.common.util.KeyValue;

/** The task detail's info tab, its refresh and its local cache. */
public class TaskDetailTest extends TaskScreensBase {

    @Test
    public void editsAreShownKeptInTheCacheAndReplacedByARefresh() {
        MainActivity main = signIn("zhangsan");
        ActivityController<MyTaskDetailActivity> detail = openTask(main, 0);
        ListView fields = infoList(detail.get());
        assertEquals("东华小区", field(fields, "小区名称"));
        assertEquals("住宅", field(fields, "物业类型"));
        // The position's latitude is not a visible field, yet it is cached with the edits, as
        // checked further down.
        assertFalse(column(fields, R.id.tv_name).contains("纬度"));

        tapField(fields, "小区名称");
        EditTextActivity editor = next(detail.get(), EditTextActivity.class);
        EditText box = editor.findViewById(R.id.et_one);
        assertEquals("东华小区", box.getText().toString());
        // The padding spaces are trimmed, as the next field check shows.
        box.setText(" 东华小区二期 ");
        editor.findViewById(R.id.tv_confirm).performClick();
        handBack(detail.get(), editor);
        assertEquals("东华小区二期", field(fields, "小区名称"));
        // The cache is checked only after destroy, the point by which the edit has been written.
        detail.pause().stop().destroy();
        ProjectInfoCache cached = ProjectInfoCacheDb.getInstance().querySingle("e1");
        assertTrue(cached.getProjectInfoData().contains("东华小区二期"));
        assertEquals("39.9160", JSON.parseObject(cached.getPosition()).getString("lat"));

        // opened again, the tab shows the cached edit, not the server's data
        serverRecord("Estates", "e1").getJSONObject("Values").put("EstateName", "东华新苑");
        detail = openTask(main, 0);
        fields = infoList(detail.get());
        assertEquals("东华小区二期", field(fields, "小区名称"));
        // Refresh first asks to confirm overwriting local edits. alertText confirms it, and
        // infoList waits for the reload.
        detail.get().findViewById(R.id.tv_refresh).performClick();
        assertEquals("数据下载会覆盖您本地已编辑的数据，您确定要下载数据吗？", alertText());
        // Called for its wait only: fields still refers to the same list view, which now holds the
        // server's data.
        infoList(detail.get());
        assertEquals("数据刷新成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("东华新苑", field(fields, "小区名称"));
        // Destroying the screen again stores the refreshed data, which replaces the edit in the
        // cache.
        detail.pause().stop().destroy();
        assertTrue(ProjectInfoCacheDb.getInstance().querySingle("e1").getProjectInfoData().contains("东华新苑"));
    }

    @Test
    public void cacheKeepsOneRowPerEstate() {
        ProjectInfoCacheDb db = ProjectInfoCacheDb.getInstance();
        // save returns true for a new estate id and false when that id already has a row.
        assertTrue(db.save(cache("e1", "[1]")));
        assertTrue(db.save(cache("e2", "[2]")));
        assertFalse(db.save(cache("e1", "[3]")));
        // update changes only the named columns of that id's row, and the other estate's row keeps
        // its data.
        db.update("e1", new KeyValue("projectInfoData", "[4]"), new KeyValue("position", "{}"));
        assertEquals("[4]", db.querySingle("e1").getProjectInfoData());
        assertEquals("{}", db.querySingle("e1").getPosition());
        assertEquals("[2]", db.querySingle("e2").getProjectInfoData());
        // delAll empties the table, after which querySingle gives null for every id.
        db.delAll();
        assertNull(db.querySingle("e1"));
        assertNull(db.querySingle("e2"));
    }

    /**
     * Builds a cache row with only the id and the field data set.
     */
    private static ProjectInfoCache cache(String eid, String data) {
        ProjectInfoCache c = new ProjectInfoCache();
        c.setEid(eid);
        c.setProjectInfoData(data);
        return c;
    }

    @Test
    public void failedLoadsAreReported() {
        MainActivity main = signIn("zhangsan");
        String token = SPUtil.getString(main, "token");
        // An invalid token makes the load fail with a login-expired toast, and the list never gets
        // an adapter.
        SPUtil.put(main, "token", "expired");
        ActivityController<MyTaskDetailActivity> detail = openTask(main, 0);
        ListView fields = infoList(detail.get());
        assertEquals("登录已失效，请重新登录！", ShadowToast.getTextOfLatestToast());
        assertNull(fields.getAdapter());

        // After the token is restored, refresh still asks to confirm first, then loads the fields
        // normally.
        SPUtil.put(main, "token", token);
        detail.get().findViewById(R.id.tv_refresh).performClick();
        alertText();
        fields = infoList(detail.get());
        assertEquals("东华小区", field(fields, "小区名称"));

        // With the server down, both choosers fail to load their options. The single chooser shows
        // an error alert, while the multiple chooser shows a different message and finishes
        // itself.
        server.stop();
        tapField(fields, "城市");
        next(detail.get(), SingleChooseActivity.class);
        assertEquals("获取数据失败！", alertText());
        tapField(fields, "配套设施");
        MultipleChooseActivity multiple = next(detail.get(), MultipleChooseActivity.class);
        assertEquals("数据加载失败！", alertText());
        assertTrue(multiple.isFinishing());
        detail.get().findViewById(R.id.tv_refresh).performClick();
        alertText();
        infoList(detail.get());
        // Refresh reports its failure in a toast, not in an alert.
        assertEquals("数据加载失败", ShadowToast.getTextOfLatestToast());
    }
}
