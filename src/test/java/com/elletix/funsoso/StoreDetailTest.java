/*
 * Drives a brokerage store's task screens through Robolectric against StoreTestBase's test server:
 * the info field list, the organisation search, the map, the submit screen, the photo grid with
 * its preview, and the finished state. Edits are checked in ProjectInfoCacheDb after the detail or
 * option screen is destroyed, and in the server's Stores record after a submit, rename or delete.
 * Reopening a store reads its cache first, and a confirmed refresh replaces the cached values with
 * the server's. Results are passed back by hand with receiveResult, so the task list reloads as it
 * would on return.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.model.LatLng;
import com.elletix.funsoso.activity.AgentSubmitActivity;
import com.elletix.funsoso.activity.ImageOptionActivity;
import com.elletix.funsoso.activity.LoadAgentImageActivity;
import com.elletix.funsoso.activity.MapActivity;
import com.elletix.funsoso.activity.PreviewImageActivity;
import com.elletix.funsoso.activity.edit.SingleChooseSearchActivity;
import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.bean.ImageCacheInfo;
import com.elletix.funsoso.bean.ProjectInfoCache;
import com.elletix.funsoso.db.ProjectInfoCacheDb;
import com.elletix.funsoso.fragment.AgentProjectInfoFragment;
import com.elletix.funsoso.fragment.MyTaskOfAgentFragment;
import com.elletix.funsoso.fragment.PersonnelListFragment;

import me.iwf.photopicker.PhotoPickerActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

public class StoreDetailTest extends StoreTestBase {

    /** The store info tab, once its field list has loaded. */
    private static AgentProjectInfoFragment infoTab(MyTaskDetailActivity detail) {
        // Waiting for the loaded list means row reads and taps never meet an empty adapter.
        return fragmentWithLoadedList(detail, AgentProjectInfoFragment.class);
    }

    @Test
    public void storeInfoEditMapCacheAndRefresh() {
        // The controller is kept so the screen can be destroyed later, which is the step after
        // which the cache is read.
        ActivityController<MyTaskDetailActivity> c = openStore(0);
        MyTaskDetailActivity detail = c.get();
        ListView fields = list(infoTab(detail));
        // The field list has 14 rows, the same total the submit screen's info count ends with.
        assertEquals(14, fields.getAdapter().getCount());
        assertEquals("安居地产东华门店", rowText(fields, 0, R.id.tv_value));
        assertEquals("安居地产", rowText(fields, 2, R.id.tv_value));

        tapRow(fields, 2); // 所属机构: search chooser among 连锁中介's organisations
        // Searching for the term picks the matching organisation, whose name then fills row 2.
        chooseOrganisation(detail, "万家");
        assertEquals("万家房产", rowText(fields, 2, R.id.tv_value));

        grantLocationPermissions();
        find(infoTab(detail), R.id.bt_map).performClick();
        MapActivity map = next(detail, MapActivity.class);
        // A map click at these coordinates marks the position that later shows in the cache.
        baiduMap(map).performMapClick(new LatLng(39.916, 116.409));
        map.findViewById(R.id.back).performClick();
        handBack(detail, map);

        c.pause().stop().destroy();
        ProjectInfoCache cache = ProjectInfoCacheDb.getInstance().querySingle("s1");
        assertTrue(cache.getProjectInfoData().contains("\"value\":\"万家房产\""));
        // The position string doubles as the failure message, to show what was stored.
        assertTrue(cache.getPosition(), cache.getPosition().contains("39.916"));

        // The reopened screen shows the cached organisation; refreshing and confirming reloads
        // from the server, and the same list view then shows the server's value again.
        MyTaskDetailActivity again = openStore(0).get();
        ListView cached = list(infoTab(again));
        assertEquals("万家房产", rowText(cached, 2, R.id.tv_value));
        again.findViewById(R.id.tv_refresh).performClick();
        confirmDialog();
        waitForToast("数据刷新成功！");
        assertEquals("安居地产", rowText(cached, 2, R.id.tv_value));
    }

    @Test
    public void organisationSearchFiltersNothingWhenTheListFailedToLoad() {
        MyTaskDetailActivity detail = openStore(0).get();
        ListView fields = list(infoTab(detail));
        // Requests are refused before the chooser opens, so its organisation list never loads, and
        // confirming a search leaves the result canceled.
        refuseRequests();
        tapRow(fields, 2);
        SingleChooseSearchActivity orgs = next(detail, SingleChooseSearchActivity.class);
        waitForDialogMessage("登录已失效，请重新登录！");
        search(orgs.findViewById(R.id.et_search), "万家");
        orgs.findViewById(R.id.tv_search_confirm).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(orgs).getResultCode());
    }

    @Test
    public void submitStoreSavesFieldsStateAndCachedPhotos() throws IOException {
        String photo = photo("door.png", 1, 1).getPath();
        // The cache is seeded with one photo before the store opens, so the submit screen counts
        // it.
        ProjectInfoCache seed = new ProjectInfoCache();
        seed.setEid("s1");
        seed.setImagesInfo(JSON.toJSONString(Collections.singletonList(new ImageCacheInfo(photo, "营业执照", "3"))));
        ProjectInfoCacheDb.getInstance().save(seed);
        MyTaskDetailActivity detail = openStore(0).get();
        // Field 7 is edited, and its new value reaches the server's Values under Phone.
        editTextField(detail, list(infoTab(detail)), 7, "01065129999"); // 联系电话
        File other = new File(Environment.getExternalStorageDirectory(), "FunSoSo/front.png"); // another task's photo
        // This file is not in s1's cache and must still exist after the submit.
        Files.copy(Paths.get(photo), other.toPath());

        find(infoTab(detail), R.id.bt_confirm).performClick();
        AgentSubmitActivity submit = next(detail, AgentSubmitActivity.class);
        assertEquals("13 / 14", text(submit, R.id.tv_info));
        assertEquals("已标注", text(submit, R.id.tv_position));
        assertEquals("已选 1 张图片", text(submit, R.id.tv_image));
        // Choosing finished sets the status that the server record shows after the submit.
        submit.findViewById(R.id.rb_finished).performClick();
        submit.findViewById(R.id.tv_confirm).performClick();
        waitForDialogMessage("数据提交完成");

        JSONObject s1 = serverRecord("Stores", "s1");
        assertEquals("已完成", s1.getString("Status"));
        assertEquals("01065129999", s1.getJSONObject("Values").getString("Phone"));
        // The store already had two photos, so the submitted one is the third, at index 2.
        JSONObject uploaded = s1.getJSONArray("Photos").getJSONObject(2);
        assertEquals("营业执照", uploaded.getString("Name"));
        assertTrue(uploaded.getString("Path").startsWith("files/brokerage/s1/"));
        // The submit clears the images info in s1's cache; this happens after the reply, so it is
        // waited for.
        waitUntil(() -> ProjectInfoCacheDb.getInstance().querySingle("s1").getImagesInfo() == null);
        assertTrue(other.exists());

        // 100 goes back through the detail screen (as 1) to the task list, which reloads.
        shadowOf(detail).receiveResult(submit.getIntent(), shadowOf(submit).getResultCode(), null);
        shadowOf(main).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        ListView tasks = list(fragment(main, MyTaskOfAgentFragment.class));
        // The task list reloads, so its first row's status changes once the reply arrives.
        waitUntil(() -> rowText(tasks, 0, R.id.tv_statusName).equals("已完成"));
    }

    @Test
    public void storePhotosPreviewRenameDeleteAndChooseNew() throws IOException {
        MyTaskDetailActivity detail = openStore(0).get();
        find(infoTab(detail), R.id.bt_image).performClick();
        LoadAgentImageActivity photos = next(detail, LoadAgentImageActivity.class);
        // waitForAdapter returns the grid it waited on, so the count can be read at once.
        GridView grid = waitForAdapter(photos.findViewById(R.id.gv_image));
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("店内环境", rowText(grid, 1, R.id.tv_name));

        // Item 1 is the second of two photos, hence 2 / 2 in the preview.
        tapRow(grid, 1);
        PreviewImageActivity preview = next(photos, PreviewImageActivity.class);
        assertEquals("店内环境", text(preview, R.id.tv_title));
        assertEquals("2 / 2", text(preview, R.id.tv_count));
        preview.findViewById(R.id.tv_refresh).performClick();
        chooseInLatestDialog(2); // 营业执照
        confirmDialog();
        waitForDialogMessage("图片类型修改成功！");
        assertEquals("营业执照", text(preview, R.id.tv_title));
        // The preview's result is handed to the grid screen as if returning from the preview.
        shadowOf(photos).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), null);
        // the preview renamed the grid's own info object, so the new name shows at once: wait for
        // the reload it starts, whose reply would otherwise land amid the delete below
        loaded(photos);
        assertEquals("营业执照", rowText(grid, 1, R.id.tv_name));

        // Deleting item 0 leaves the renamed photo, and the server record shows its new name.
        longPressRow(grid, 0);
        confirmDialog();
        waitForToast("图片删除成功！");
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(1, serverRecord("Stores", "s1").getJSONArray("Photos").size());
        assertEquals("营业执照", serverRecord("Stores", "s1").getJSONArray("Photos").getJSONObject(0).getString("Name"));

        // One local 1x1 photo gives the picker a single row to pick.
        String photo = photo("shop.png", 1, 1).getPath();
        grantCameraAndStoragePermissions();
        photos.findViewById(R.id.bt_choose).performClick();
        ActivityController<ImageOptionActivity> option = nextController(photos, ImageOptionActivity.class);
        settle();
        option.get().findViewById(R.id.tv_chose).performClick();
        PhotoPickerActivity picker = next(option.get(), PhotoPickerActivity.class);
        tapRow((GridView) picker.findViewById(R.id.__picker_grid), 0);
        picker.findViewById(R.id.__picker_done).performClick();
        handBack(option.get(), picker);
        assertEquals("图片(1)", text(option.get(), R.id.tv_title));
        option.pause().stop().destroy();
        // Both sides are serialised by JSON.toJSONString, so the exact string match also fixes the
        // field order; a newly picked store photo gets the type and value shown.
        assertEquals(JSON.toJSONString(Collections.singletonList(new ImageCacheInfo(photo, "门头照片", "1"))),
                ProjectInfoCacheDb.getInstance().querySingle("s1").getImagesInfo());
    }

    @Test
    public void submitShowsRefusalAndFailedRequestWithoutReloadingTheList() {
        MyTaskDetailActivity detail = openStore(0).get();
        find(infoTab(detail), R.id.bt_confirm).performClick();
        AgentSubmitActivity submit = next(detail, AgentSubmitActivity.class);
        // Changing the taker after the submit screen opened makes the server refuse the submit.
        serverRecord("Stores", "s1").put("Taker", "wangwu"); // handed to someone else meanwhile
        submit.findViewById(R.id.tv_confirm).performClick();
        waitForDialogMessage("该任务不是您领取的，不能提交！");
        // The result stays canceled after the refusal, so nothing tells the task list to reload.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(submit).getResultCode());

        server.stop();
        submit.findViewById(R.id.tv_confirm).performClick();
        // With the server stopped, the submit fails with a load-failure dialog and the result is
        // still canceled.
        waitForDialogMessage("数据加载失败！");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(submit).getResultCode());
    }

    @Test
    public void finishedStoreRefusesSubmitAndDeletes() {
        // A person and a photo are added to s4 so the finished store has rows to long-press.
        server.data().getJSONArray("People").add(JSON.parseObject("{\"ID\":\"a99\",\"StoreId\":\"s4\",\"Values\":{\"AgentName\":\"秦松\"}}"));
        serverRecord("Stores", "s4").getJSONArray("Photos").add(JSON.parseObject("{\"ID\":\"p99\",\"Name\":\"门头照片\",\"Path\":\"files/brokerage/s1/p4.png\"}"));
        MyTaskDetailActivity detail = openStore(3).get(); // 万家房产朝阳门店, 已完成
        AgentProjectInfoFragment info = infoTab(detail);
        find(info, R.id.bt_confirm).performClick();
        assertEquals("已完成状态下不允许提交数据！", dialogMessage());
        // The refused submit starts no screen.
        assertNull(shadowOf(detail).getNextStartedActivity());

        PersonnelListFragment staff = fragment(detail, PersonnelListFragment.class);
        ListView people = waitForAdapter(list(staff));
        longPressRow(people, 0);
        confirmDialog();
        assertEquals("已完成状态下不允许删除人员！", dialogMessage());
        find(staff, R.id.bt_new).performClick();
        assertEquals("已完成状态下不允许新增人员！", dialogMessage());

        find(info, R.id.bt_image).performClick();
        LoadAgentImageActivity photos = next(detail, LoadAgentImageActivity.class);
        GridView grid = waitForAdapter(photos.findViewById(R.id.gv_image));
        longPressRow(grid, 0);
        confirmDialog();
        assertEquals("已完成状态下不允许删除图片！", ShadowToast.getTextOfLatestToast());
        // Settling lets any request finish before the server record is checked for the untouched
        // photo and person.
        settle();
        assertEquals(1, serverRecord("Stores", "s4").getJSONArray("Photos").size());
        assertTrue(server.data().getJSONArray("People").toJSONString().contains("a99"));
    }
}
