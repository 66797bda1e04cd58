/*
 * Drives the estate and building photo screens through Robolectric against SurveyTestBase's test
 * server. Local files are picked through the photo picker into ImageOptionActivity, given types
 * and deleted, and the ones that remain are read back from BuildingInfoCacheDb and the submit
 * screen. Uploaded photos are deleted by long press from the grid and renamed in
 * ImageShowActivity, and each change is checked in the server's record. Screens open only through
 * clicks, and each started screen is taken with next or nextController, so the steps must follow
 * the screens' own order.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.elletix.funsoso.activity.BuildingDetailActivity;
import com.elletix.funsoso.activity.ImageOptionActivity;
import com.elletix.funsoso.activity.ImageShowActivity;
import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.activity.ProjectSubmitActivity;
import com.elletix.funsoso.activity.ShowLoadImageActivity;
import com.elletix.funsoso.db.BuildingInfoCacheDb;
import com.elletix.funsoso.fragment.BuildingListFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import me.iwf.photopicker.PhotoPagerActivity;
import me.iwf.photopicker.PhotoPickerActivity;

/** Pick local photos for the submit; see, delete and rename the uploaded ones. */
public class PhotoTest extends SurveyTestBase {

    /** Taps a view inside the given row of a list (the list is laid out first). */
    private static void tap(ListView lv, int row, int id) {
        // Rows exist only once the list is laid out, and getChildAt returns null for an index past
        // the child count, so the wait keeps the next line from failing.
        waitUntil(() -> lv.getChildCount() > row);
        lv.getChildAt(row).findViewById(id).performClick();
    }

    @Test
    public void pickedPhotosGetTheirTypesAndAreKeptInTheCacheForTheSubmit() throws Exception {
        // Three files go on storage before the picker opens, one of them in a camera folder, and
        // the picker's grid must list exactly these three.
        File front = photo("front.jpg", 60, 40);
        File door = photo("door.png", 40, 60);
        File plate = photo("DCIM/Camera", "plate.jpg", 50, 50);
        BuildingDetailActivity b1 = openBuilding(openTask("e1"), 0).get();
        b1.findViewById(R.id.bt_image).performClick();
        ShowLoadImageActivity uploaded = next(b1, ShowLoadImageActivity.class);
        uploaded.findViewById(R.id.bt_choose).performClick();
        ActivityController<ImageOptionActivity> opened = nextController(uploaded, ImageOptionActivity.class);
        ImageOptionActivity option = opened.get();
        // The option screen opens with a dialog; its title is read only once that dialog has
        // closed, while no photo is picked yet.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("图片(0)", text(option, R.id.tv_title));

        grantCameraAndStoragePermissions();
        option.findViewById(R.id.tv_chose).performClick();
        PhotoPickerActivity picker = next(option, PhotoPickerActivity.class);
        GridView grid = (GridView) picker.findViewById(R.id.__picker_grid);
        assertEquals(3, grid.getCount());
        // Positions are found by path rather than assumed, so the rows come out in picking order
        // (0 front, 1 door, 2 plate), which the taps below rely on.
        for (File file : new File[]{front, door, plate}) {
            int i = 0;
            while (!grid.getItemAtPosition(i).equals(file.getPath())) i++;
            tapRow(grid, i);
        }
        picker.findViewById(R.id.__picker_done).performClick();
        handBack(option, picker);
        assertEquals("图片(3)", text(option, R.id.tv_title));

        ListView rows = (ListView) option.findViewById(R.id.lv_content);
        // The type chooser opens from row 1, door, and its entry at index 1 becomes door's type;
        // row 2, plate, keeps its own type, which shows that only the tapped row changed.
        tap(rows, 1, R.id.tv_type);
        chooseInLatestDialog(1);
        assertEquals("单元入口", rowText(rows, 1, R.id.tv_type));
        assertEquals("楼栋外观", rowText(rows, 2, R.id.tv_type));

        // Row 0's image opens the pager at photo 1 of 3; deleting there and pressing done removes
        // front, so door and plate remain and the count falls to 2. With front gone, row 1 is
        // plate, so the delete after it leaves only door.
        tap(rows, 0, R.id.iv);
        PhotoPagerActivity preview = next(option, PhotoPagerActivity.class);
        assertEquals("1/3", text(preview, R.id.__picker_title));
        preview.findViewById(R.id.__picker_delete).performClick();
        preview.findViewById(R.id.__picker_done).performClick();
        handBack(option, preview);
        assertEquals("图片(2)", text(option, R.id.tv_title));
        tap(rows, 1, R.id.tv_del);
        assertEquals("图片(1)", text(option, R.id.tv_title));
        // The cache is read only after the option screen has paused, stopped and been destroyed,
        // which is when its list is expected to be stored.
        opened.pause().stop().destroy();

        // The cached list holds objects with uri, picType and picValue; the single one left is
        // door, with the type chosen above.
        JSONArray cached = JSON.parseArray(BuildingInfoCacheDb.getInstance().querySingle("b1").getImagesInfo());
        assertEquals(1, cached.size());
        assertEquals(door.getPath(), cached.getJSONObject(0).getString("uri"));
        assertEquals("单元入口", cached.getJSONObject(0).getString("picType"));
        assertEquals("2", cached.getJSONObject(0).getString("picValue"));
        b1.findViewById(R.id.bt_confirm).performClick();
        assertEquals("已选 1 张图片", text(next(b1, ProjectSubmitActivity.class), R.id.tv_image));
    }

    /** Opens the estate's uploaded photos from its info tab and waits for the grid. */
    private static ShowLoadImageActivity openUploaded(MyTaskDetailActivity task) {
        find(infoTab(task), R.id.bt_image).performClick();
        ShowLoadImageActivity uploaded = next(task, ShowLoadImageActivity.class);
        waitForAdapter((GridView) uploaded.findViewById(R.id.gv_image));
        return uploaded;
    }

    private static String name(ShowLoadImageActivity uploaded, int item) {
        return rowText((GridView) uploaded.findViewById(R.id.gv_image), item, R.id.tv_name);
    }

    /** Long-presses a photo of the grid and confirms the delete. */
    private static void delete(ShowLoadImageActivity uploaded, int item) {
        // The long press opens a confirmation that confirmDialog accepts; the outcome shows later
        // as a toast.
        longPressRow((GridView) uploaded.findViewById(R.id.gv_image), item);
        confirmDialog();
    }

    @Test
    public void uploadedPhotoIsDeletedByALongPressAndRenamedInTheViewer() {
        MyTaskDetailActivity task = openTask("e1");
        ShowLoadImageActivity uploaded = openUploaded(task);
        assertEquals("已上传图片", text(uploaded, R.id.tv_title));
        assertEquals("图片下载完成！", ShadowToast.getTextOfLatestToast());
        GridView grid = (GridView) uploaded.findViewById(R.id.gv_image);
        assertEquals(2, grid.getCount());
        assertEquals("小区大门", name(uploaded, 0));

        // Deleting item 0 removes the first photo, and the server record then keeps only p2.
        delete(uploaded, 0);
        waitForToast("图片删除成功！");
        assertEquals(1, grid.getCount());
        // photos is the server's live array, so the rename below shows up in it without reading
        // the record again.
        JSONArray photos = serverRecord("Estates", "e1").getJSONArray("Photos");
        assertEquals(1, photos.size());
        assertEquals("p2", photos.getJSONObject(0).getString("ID"));

        waitUntil(() -> grid.getChildCount() > 0);
        tapRow(grid, 0);
        ImageShowActivity viewer = next(uploaded, ImageShowActivity.class);
        assertEquals("小区环境", text(viewer, R.id.tv_title));
        assertEquals("1 / 1", text(viewer, R.id.tv_count));
        ViewGroup pages = (ViewGroup) viewer.findViewById(R.id.vp_image);
        // The viewer's first page must hold a drawable, which shows the remaining photo loaded
        // before it is renamed.
        waitUntil(() -> pages.getChildCount() > 0 && ((ImageView) pages.getChildAt(0)).getDrawable() != null);

        // The rename picks the chooser entry at index 3, confirms it and waits for the success
        // dialog; after that the title and the server's Name must match.
        viewer.findViewById(R.id.tv_refresh).performClick();
        chooseInLatestDialog(3);
        confirmDialog();
        awaitDialog("图片类型修改成功！");
        assertEquals("配套设施", text(viewer, R.id.tv_title));
        assertEquals("配套设施", photos.getJSONObject(0).getString("Name"));
        // The viewer ends with RESULT_OK, and receiveResult hands that result to the grid screen
        // as if returning from the viewer.
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        shadowOf(uploaded).receiveResult(viewer.getIntent(), Activity.RESULT_OK, null);
        // the viewer renamed the grid's own info object: wait for the reload to see what it brings
        loaded(uploaded);
        assertEquals("配套设施", name(uploaded, 0));
    }

    @Test
    public void photoScreensShowTheServerRefusalOrAFailedRequest() throws Exception {
        grantCameraAndStoragePermissions();
        // One local photo gives the picker a row 0 to pick in each round.
        photo("front.jpg", 60, 40);
        MyTaskDetailActivity task = openTask("e1");
        ShowLoadImageActivity uploaded = openUploaded(task);
        GridView grid = (GridView) uploaded.findViewById(R.id.gv_image);
        waitUntil(() -> grid.getChildCount() > 0);
        tapRow(grid, 0);
        ImageShowActivity viewer = next(uploaded, ImageShowActivity.class);
        // Each pair holds the message shown for loads and the toast shown for the delete; only the
        // second round's delete toast differs from its load message.
        String[][] messages = {{"登录已失效，请重新登录！", "登录已失效，请重新登录！"}, {"数据加载失败！", "图片删除失败！"}};
        for (String[] message : messages) {
            // messages[0] is compared by reference, so only the first round refuses requests and
            // the second makes them fail.
            if (message == messages[0]) refuseRequests(); else failRequests();
            viewer.findViewById(R.id.tv_refresh).performClick();
            awaitDialog(message[0]);
            delete(uploaded, 0);
            waitForToast(message[1]);
            assertEquals(2, grid.getCount());
            uploaded.findViewById(R.id.tv_refresh).performClick();
            awaitDialog(message[0]);
            // The option screen loads its type list on opening, and that load fails too.
            uploaded.findViewById(R.id.bt_choose).performClick();
            ImageOptionActivity option = next(uploaded, ImageOptionActivity.class);
            awaitDialog(message[0]);
            // without the type list, a picked photo has no type yet and its type label opens nothing
            option.findViewById(R.id.tv_chose).performClick();
            PhotoPickerActivity picker = next(option, PhotoPickerActivity.class);
            tapRow((GridView) picker.findViewById(R.id.__picker_grid), 0);
            picker.findViewById(R.id.__picker_done).performClick();
            handBack(option, picker);
            ListView rows = (ListView) option.findViewById(R.id.lv_content);
            tap(rows, 0, R.id.tv_type);
            assertEquals("请选择类型", rowText(rows, 0, R.id.tv_type));
        }
    }

    @Test
    public void aFinishedEstateRefusesSubmitsNewBuildingsAndPhotoChanges() {
        String refused = "已完成状态下不允许";
        // The status is changed in the server's record before the task opens, so every screen
        // opened below sees a finished estate.
        serverRecord("Estates", "e1").put("Status", "已完成");
        MyTaskDetailActivity task = openTask("e1");
        find(infoTab(task), R.id.bt_confirm).performClick();
        awaitDialog(refused + "提交数据！");
        find(fragmentWithLoadedList(task, BuildingListFragment.class), R.id.bt_new).performClick();
        awaitDialog(refused + "新增楼栋！");
        assertNull(shadowOf(task).getNextStartedActivity());

        BuildingDetailActivity b1 = openBuilding(task, 0).get();
        b1.findViewById(R.id.bt_confirm).performClick();
        awaitDialog(refused + "提交数据！");
        b1.findViewById(R.id.bt_image).performClick();
        ShowLoadImageActivity uploaded = next(b1, ShowLoadImageActivity.class);
        GridView grid = (GridView) uploaded.findViewById(R.id.gv_image);
        waitUntil(() -> grid.getChildCount() > 0);
        delete(uploaded, 0);
        waitForToast(refused + "删除图片！");
        // The refused delete leaves the building's one photo on the server.
        assertEquals(1, serverRecord("Buildings", "b1").getJSONArray("Photos").size());
        tapRow(grid, 0);
        // The viewer of a finished estate hides its rename button.
        assertEquals(View.GONE, next(uploaded, ImageShowActivity.class).findViewById(R.id.tv_refresh).getVisibility());
    }
}
