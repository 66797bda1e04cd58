package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.elletix.funsoso.activity.AgentSubmitActivity;
import com.elletix.funsoso.activity.ImageOptionActivity;
import com.elletix.funsoso.activity.LoadAgentImageActivity;
import com.elletix.funsoso.activity.MapActivity;
import com.elletix.funsoso.activity.PreviewImageActivity;
import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.activity.edit.SingleChooseSearchActivity;
import com.elletix.funsoso.bean.ImageCacheInfo;
import com.elletix.funsoso.bean.ProjectInfoCache;
import com.elletix.funsoso.db.ProjectInfoCacheDb;
import com.elletix.funsoso.fragment.AgentProjectInfoFragment;
import com.elletix.funsoso.fragment.MyTaskOfAgentFragment;
import com.elletix.funsoso.fragment.PersonnelListFragment;

import me.iwf.photopicker.PhotoPickerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class StoreDetailTest extends StoreTestBase {

    private static ListView infoList(MyTaskDetailActivity detail) {
        return fragment(detail, AgentProjectInfoFragment.class).getView().findViewById(R.id.lv_content);
    }

    @Test
    public void storeInfoEditMapCacheAndRefresh() {
        ActivityController<MyTaskDetailActivity> c = openStore(0);
        MyTaskDetailActivity detail = c.get();
        ListView fields = infoList(detail);
        waitUntil(() -> fields.getAdapter() != null);
        assertEquals(14, fields.getAdapter().getCount());
        assertEquals("安居地产东华门店", rowText(fields, 0, R.id.tv_value));
        assertEquals("安居地产", rowText(fields, 2, R.id.tv_value));

        tapRow(fields, 2); // 所属机构: search chooser among 连锁中介's organisations
        SingleChooseSearchActivity orgs = next(detail, SingleChooseSearchActivity.class);
        ListView orgList = orgs.findViewById(R.id.lv_content);
        waitUntil(() -> orgList.getAdapter() != null);
        assertEquals(2, orgList.getAdapter().getCount());
        search(orgs.findViewById(R.id.et_search), "万家");
        tapRow(orgList, 0);
        orgs.findViewById(R.id.tv_search_confirm).performClick();
        shadowOf(detail).receiveResult(orgs.getIntent(), -1, shadowOf(orgs).getResultIntent());
        assertEquals("万家房产", rowText(fields, 2, R.id.tv_value));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        fragment(detail, AgentProjectInfoFragment.class).getView().findViewById(R.id.bt_map).performClick();
        MapActivity map = next(detail, MapActivity.class);
        ((MapView) map.findViewById(R.id.mv)).getMap().performMapClick(new LatLng(39.916, 116.409));
        map.findViewById(R.id.back).performClick();
        shadowOf(detail).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        c.pause().stop().destroy();
        ProjectInfoCache cache = ProjectInfoCacheDb.getInstance().querySingle("s1");
        assertTrue(cache.getProjectInfoData().contains("\"value\":\"万家房产\""));
        assertTrue(cache.getPosition(), cache.getPosition().contains("39.916"));

        MyTaskDetailActivity again = openStore(0).get();
        ListView cached = infoList(again);
        assertEquals("万家房产", rowText(cached, 2, R.id.tv_value));
        again.findViewById(R.id.tv_refresh).performClick();
        confirmDialog();
        waitUntil(() -> "数据刷新成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("安居地产", rowText(cached, 2, R.id.tv_value));
    }

    @Test
    public void submitStoreSavesFieldsStateAndCachedPhotos() {
        String photo = photoFile("door.png");
        ProjectInfoCache seed = new ProjectInfoCache();
        seed.setEid("s1");
        seed.setImagesInfo(JSON.toJSONString(Collections.singletonList(new ImageCacheInfo(photo, "营业执照", "3"))));
        ProjectInfoCacheDb.getInstance().save(seed);
        MyTaskDetailActivity detail = openStore(0).get();
        ListView fields = infoList(detail);
        waitUntil(() -> fields.getAdapter() != null);
        editText(detail, fields, 7, "01065129999"); // 联系电话

        fragment(detail, AgentProjectInfoFragment.class).getView().findViewById(R.id.bt_confirm).performClick();
        AgentSubmitActivity submit = next(detail, AgentSubmitActivity.class);
        assertEquals("13 / 14", text(submit, R.id.tv_info));
        assertEquals("已标注", text(submit, R.id.tv_position));
        assertEquals("已选 1 张图片", text(submit, R.id.tv_image));
        submit.findViewById(R.id.rb_finished).performClick();
        submit.findViewById(R.id.tv_confirm).performClick();
        waitUntil(() -> "数据提交完成".equals(dialogMessage()));

        JSONObject s1 = store("s1");
        assertEquals("已完成", s1.getString("Status"));
        assertEquals("01065129999", s1.getJSONObject("Values").getString("Phone"));
        JSONObject uploaded = s1.getJSONArray("Photos").getJSONObject(2);
        assertEquals("营业执照", uploaded.getString("Name"));
        assertTrue(uploaded.getString("Path").startsWith("files/brokerage/s1/"));

        // 100 goes back through the detail screen (as 1) to the task list, which reloads.
        shadowOf(detail).receiveResult(submit.getIntent(), shadowOf(submit).getResultCode(), null);
        shadowOf(main).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        ListView tasks = fragment(main, MyTaskOfAgentFragment.class).getView().findViewById(R.id.lv_content);
        waitUntil(() -> rowText(tasks, 0, R.id.tv_statusName).equals("已完成"));
    }

    @Test
    public void storePhotosPreviewRenameDeleteAndChooseNew() {
        MyTaskDetailActivity detail = openStore(0).get();
        waitUntil(() -> infoList(detail).getAdapter() != null);
        fragment(detail, AgentProjectInfoFragment.class).getView().findViewById(R.id.bt_image).performClick();
        LoadAgentImageActivity photos = next(detail, LoadAgentImageActivity.class);
        GridView grid = photos.findViewById(R.id.gv_image);
        waitUntil(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("店内环境", rowText(grid, 1, R.id.tv_name));

        tapRow(grid, 1);
        PreviewImageActivity preview = next(photos, PreviewImageActivity.class);
        assertEquals("店内环境", text(preview, R.id.tv_title));
        assertEquals("2 / 2", text(preview, R.id.tv_count));
        preview.findViewById(R.id.tv_refresh).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 2); // 营业执照
        confirmDialog();
        waitUntil(() -> "图片类型修改成功！".equals(dialogMessage()));
        assertEquals("营业执照", text(preview, R.id.tv_title));
        shadowOf(photos).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), null);
        waitUntil(() -> "营业执照".equals(rowText(grid, 1, R.id.tv_name)));

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        confirmDialog();
        waitUntil(() -> "图片删除成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(1, store("s1").getJSONArray("Photos").size());
        assertEquals("营业执照", store("s1").getJSONArray("Photos").getJSONObject(0).getString("Name"));

        String photo = photoFile("shop.png");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        photos.findViewById(R.id.bt_choose).performClick();
        ActivityController<ImageOptionActivity> option = follow(photos, ImageOptionActivity.class);
        settle();
        option.get().findViewById(R.id.tv_chose).performClick();
        PhotoPickerActivity picker = next(option.get(), PhotoPickerActivity.class);
        tapRow((GridView) picker.findViewById(R.id.__picker_grid), 0);
        picker.findViewById(R.id.__picker_done).performClick();
        shadowOf(option.get()).receiveResult(picker.getIntent(), -1, shadowOf(picker).getResultIntent());
        assertEquals("图片(1)", text(option.get(), R.id.tv_title));
        option.pause().stop().destroy();
        assertEquals(JSON.toJSONString(Collections.singletonList(new ImageCacheInfo(photo, "门头照片", "1"))),
                ProjectInfoCacheDb.getInstance().querySingle("s1").getImagesInfo());
    }

    @Test
    public void submitShowsRefusalAndFailedRequestWithoutReloadingTheList() {
        MyTaskDetailActivity detail = openStore(0).get();
        waitUntil(() -> infoList(detail).getAdapter() != null);
        fragment(detail, AgentProjectInfoFragment.class).getView().findViewById(R.id.bt_confirm).performClick();
        AgentSubmitActivity submit = next(detail, AgentSubmitActivity.class);
        store("s1").put("Taker", "wangwu"); // handed to someone else meanwhile
        submit.findViewById(R.id.tv_confirm).performClick();
        waitUntil(() -> "该任务不是您领取的，不能提交！".equals(dialogMessage()));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(submit).getResultCode());

        server.stop();
        submit.findViewById(R.id.tv_confirm).performClick();
        waitUntil(() -> "数据加载失败！".equals(dialogMessage()));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(submit).getResultCode());
    }

    @Test
    public void finishedStoreRefusesSubmitAndDeletes() {
        server.data().getJSONArray("People").add(JSON.parseObject("{\"ID\":\"a99\",\"StoreId\":\"s4\",\"Values\":{\"AgentName\":\"秦松\"}}"));
        store("s4").getJSONArray("Photos").add(JSON.parseObject("{\"ID\":\"p99\",\"Name\":\"门头照片\",\"Path\":\"files/brokerage/s1/p4.png\"}"));
        MyTaskDetailActivity detail = openStore(3).get(); // 万家房产朝阳门店, 已完成
        waitUntil(() -> infoList(detail).getAdapter() != null);
        AgentProjectInfoFragment info = fragment(detail, AgentProjectInfoFragment.class);
        info.getView().findViewById(R.id.bt_confirm).performClick();
        assertEquals("已完成状态下不允许提交数据！", dialogMessage());
        assertNull(shadowOf(detail).getNextStartedActivity());

        PersonnelListFragment staff = fragment(detail, PersonnelListFragment.class);
        ListView people = staff.getView().findViewById(R.id.lv_content);
        waitUntil(() -> people.getAdapter() != null);
        people.getOnItemLongClickListener().onItemLongClick(people, null, 0, 0);
        confirmDialog();
        assertEquals("已完成状态下不允许删除人员！", dialogMessage());
        staff.getView().findViewById(R.id.bt_new).performClick();
        assertEquals("已完成状态下不允许新增人员！", dialogMessage());

        info.getView().findViewById(R.id.bt_image).performClick();
        LoadAgentImageActivity photos = next(detail, LoadAgentImageActivity.class);
        GridView grid = photos.findViewById(R.id.gv_image);
        waitUntil(() -> grid.getAdapter() != null);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        confirmDialog();
        assertEquals("已完成状态下不允许删除图片！", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(1, store("s4").getJSONArray("Photos").size());
        assertTrue(server.data().getJSONArray("People").toJSONString().contains("a99"));
    }
}
