/*
 * End-to-end tests of the submit screen against the test API server. Each test opens an estate
 * task and seeds the local photo cache as the photo picker would. It then submits and reads back
 * the server's record and the files it serves. The asserts fix the order the app must keep: fields
 * are saved first, then each photo is uploaded and registered, then the local photo list is
 * cleared, and a result code of 100 passes a reload up to the task list. The last test calls the
 * image shrinker directly to check that a non-image fails through its callback and throws no
 * uncaught exception.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.activity.BuildingDetailActivity;
import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.activity.ProjectSubmitActivity;
import com.elletix.funsoso.bean.BuildingCacheInfo;
import com.elletix.funsoso.bean.ImageCacheInfo;
import com.elletix.funsoso.bean.ProjectInfoCache;
import com.elletix.funsoso.db.BuildingInfoCacheDb;
import com.elletix.funsoso.db.ProjectInfoCacheDb;
import com.elletix.funsoso.fragment.MyTaskFragment;
import com.elletix.funsoso.utils.ImageUtil;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Submit an estate or a building, fields first, then each cached photo. */
public class SubmitTest extends SurveyTestBase {

    /** Caches the photos picked for the estate as ImageOptionActivity keeps them. */
    private static void cacheEstatePhotos(String eid, ImageCacheInfo... photos) {
        // Writes the photos as one JSON array string in the cache row for that estate id. The
        // submit screen counts and uploads photos from this row, as the tests below assert.
        ProjectInfoCache cache = new ProjectInfoCache();
        cache.setEid(eid);
        cache.setImagesInfo(JSON.toJSONString(Arrays.asList(photos)));
        ProjectInfoCacheDb.getInstance().save(cache);
    }

    /** Opens the submit screen from the estate's info tab. */
    private static ProjectSubmitActivity submitEstate(MyTaskDetailActivity task) {
        find(infoTab(task), R.id.bt_confirm).performClick();
        return next(task, ProjectSubmitActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void estateSubmitSavesTheFieldsThenThePhotosAndTheTaskListReloads() throws Exception {
        MyTaskDetailActivity task = openTask("e1");
        File gate = photo("gate.png", 64, 48);
        File yard = photo("yard.jpg", 48, 64);
        cacheEstatePhotos("e1", new ImageCacheInfo(gate.getPath(), "小区大门", "1"), new ImageCacheInfo(yard.getPath(), "小区环境", "2"));
        // Sets field 7 of the info list to 18, which the server later shows as BuildCount. This
        // proves that local edits are what get submitted.
        editTextField(task, list(infoTab(task)), 7, "18");

        ProjectSubmitActivity submit = submitEstate(task);
        assertEquals("13 / 14", text(submit, R.id.tv_info));
        assertEquals("已标注", text(submit, R.id.tv_position));
        assertEquals("已选 2 张图片", text(submit, R.id.tv_image));
        // Choosing the finished option is what makes the server's status read as completed below.
        submit.findViewById(R.id.rb_finished).performClick();
        submit.findViewById(R.id.tv_confirm).performClick();
        awaitDialog("数据提交完成");

        JSONObject e1 = serverRecord("Estates", "e1");
        assertEquals("已完成", e1.getString("Status"));
        assertEquals("18", e1.getJSONObject("Values").getString("BuildCount"));
        assertEquals("39.9160", e1.getJSONObject("Values").getString("Lat"));
        JSONArray photos = e1.getJSONArray("Photos");
        // The record already held two photos before this submit, so the two new ones sit at
        // indexes 2 and 3, in the order they were cached.
        assertEquals(4, photos.size());
        for (int i = 0; i < 2; i++) {
            JSONObject p = photos.getJSONObject(2 + i);
            assertEquals(i == 0 ? "小区大门" : "小区环境", p.getString("Name"));
            assertEquals(i == 0 ? "1" : "2", p.getString("PhotoType"));
            assertTrue(p.getString("Path").startsWith("files/estate/e1/"));
            // Small photos come back byte for byte, so photos under the size limit are uploaded
            // unchanged.
            assertArrayEquals(Files.readAllBytes((i == 0 ? gate : yard).toPath()), served(p.getString("Path")));
        }
        // The cache's photo list is cleared some time after the upload, so this polls instead of
        // asserting once.
        waitUntil(() -> ProjectInfoCacheDb.getInstance().querySingle("e1").getImagesInfo() == null);

        // result 100 tells the task screen, and through it the task list, to reload
        assertEquals(100, shadowOf(submit).getResultCode());
        // The test hands the submit screen's result to the task screen itself. The task screen
        // then answers its own caller with result 1.
        shadowOf(task).receiveResult(submit.getIntent(), 100, null);
        assertEquals(1, shadowOf(task).getResultCode());
        ListView tasks = list(fragment(main, MyTaskFragment.class));
        // The list still shows the old status until the main screen gets that result. After that
        // it reloads from the server and shows the task as completed.
        assertEquals("未完成", rowText(tasks, 0, R.id.tv_statusName));
        shadowOf(main).receiveResult(task.getIntent(), 1, null);
        waitUntil(() -> "已完成".equals(rowText(tasks, 0, R.id.tv_statusName)));
    }

    @Test
    public void buildingSubmitShrinksPhotosOver1920PixelsAndUploadsTheOthersAsTheyAre() throws Exception {
        MyTaskDetailActivity task = openTask("e1");
        BuildingDetailActivity b1 = openBuilding(task, 0).get();
        File wide = photo("wide.jpg", 2400, 1000);
        File tall = photo("tall.png", 1000, 2400);
        File edge = photo("edge.jpg", 1920, 1920);
        // The FunSoSo folder is where shrunk copies go, since the failure test removes it to make
        // shrinking fail. Placing another task's photo there checks that the clean-up after upload
        // deletes only this submit's shrunk copies.
        File other = new File(Environment.getExternalStorageDirectory(), "FunSoSo/door.jpg"); // another task's photo
        Files.copy(photo("door.jpg", 40, 30).toPath(), other.toPath());
        // The estate cache also holds a photo, but only the building's three photos reach the
        // building record. So the estate cache does not leak into a building submit.
        cacheEstatePhotos("e1", new ImageCacheInfo(other.getPath(), "小区大门", "1"));
        BuildingCacheInfo cache = new BuildingCacheInfo();
        cache.setBid("b1");
        cache.setImagesInfo(JSON.toJSONString(Arrays.asList(new ImageCacheInfo(wide.getPath(), "楼栋外观", "1"),
                new ImageCacheInfo(tall.getPath(), "单元入口", "2"), new ImageCacheInfo(edge.getPath(), "楼栋铭牌", "3"))));
        BuildingInfoCacheDb.getInstance().save(cache);

        b1.findViewById(R.id.bt_confirm).performClick();
        ProjectSubmitActivity submit = next(b1, ProjectSubmitActivity.class);
        assertEquals("8 / 9", text(submit, R.id.tv_info));
        assertEquals("已选 3 张图片", text(submit, R.id.tv_image));
        submit.findViewById(R.id.tv_confirm).performClick();
        awaitDialog("数据提交完成");

        JSONObject building = serverRecord("Buildings", "b1");
        // No finished option was chosen, so the survey state stays unfinished.
        assertEquals("未完成", building.getJSONObject("Values").getString("SurveyState"));
        JSONArray photos = building.getJSONArray("Photos");
        assertEquals(4, photos.size());
        // A side over 1920 is scaled down to 1920, and the other side by the same ratio. For
        // example, 2400x1000 becomes 1920x800, since 1000 × 1920 / 2400 = 800. The 1920x1920 photo
        // is at the limit and keeps its size.
        int[][] sizes = {{1920, 800}, {800, 1920}, {1920, 1920}};
        for (int i = 0; i < 3; i++) {
            JSONObject p = photos.getJSONObject(1 + i);
            assertTrue(p.getString("Path").startsWith("files/build/b1/"));
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(served(p.getString("Path"))));
            assertEquals(sizes[i][0], image.getWidth());
            assertEquals(sizes[i][1], image.getHeight());
        }
        // At exactly 1920 pixels the photo is not re-encoded, so its bytes match the original
        // file.
        assertArrayEquals(Files.readAllBytes(edge.toPath()), served(photos.getJSONObject(3).getString("Path")));
        waitUntil(() -> BuildingInfoCacheDb.getInstance().querySingle("b1").getImagesInfo() == null);
        // The shrunk copy of wide.jpg is removed after the upload, while the other photo in the
        // same folder stays.
        assertFalse(new File(other.getParent(), "wide.jpg").exists());
        assertTrue(other.exists());

        // a second submit sends the survey state once, the new one
        submit.findViewById(R.id.rb_finished).performClick();
        submit.findViewById(R.id.tv_confirm).performClick();
        awaitDialog("数据提交成功！");
        // This is the request body the server recorded for the building save endpoint, with its
        // field list as a string.
        String sent = server.received.get("api2/SaveBuildDeital6").getString("List");
        // indexOf equals lastIndexOf when the key appears at most once. Both are -1 when it is
        // absent, so the next line also checks the stored value.
        assertEquals(sent.indexOf("SurveyState"), sent.lastIndexOf("SurveyState"));
        assertEquals("完成", building.getJSONObject("Values").getString("SurveyState"));
    }

    @Test
    public void aPhotoThatCannotBeShrunkEndsTheSubmitWithTheFailure() throws Exception {
        MyTaskDetailActivity task = openTask("e1");
        cacheEstatePhotos("e1", new ImageCacheInfo(photo("wide.jpg", 2400, 1000).getPath(), "小区大门", "1"));
        // File.delete only removes an empty folder, so this relies on the folder being empty at
        // this point.
        new File(Environment.getExternalStorageDirectory(), "FunSoSo").delete(); // no folder for the shrunk copy
        submitEstate(task).findViewById(R.id.tv_confirm).performClick();
        awaitDialog("图片上传失败！");
    }

    @Test
    public void photosGoUpOnlyAfterTheFieldsAreSavedAndAreRegisteredOnlyOnceUploaded() throws Exception {
        MyTaskDetailActivity task = openTask("e1");
        File kept = photo("kept.jpg", 40, 30);
        File gone = new File(kept.getParent(), "gone.jpg");
        cacheEstatePhotos("e1", new ImageCacheInfo(kept.getPath(), "小区大门", "1"), new ImageCacheInfo(gone.getPath(), "小区环境", "2"));
        ProjectSubmitActivity submit = submitEstate(task);
        // The server's live record. Changing it below changes what the server checks on the next
        // submit.
        JSONObject e1 = serverRecord("Estates", "e1");

        // A record taken by another user makes the server reject the submit before any photo goes
        // up. The photo count stays at 2 and no result code is set.
        e1.put("Taker", "wangwu");
        submit.findViewById(R.id.tv_confirm).performClick();
        awaitDialog("该任务不是您领取的，不能提交！");
        assertEquals(2, e1.getJSONArray("Photos").size());
        assertEquals(0, shadowOf(submit).getResultCode());

        // Back with the signed-in user, the fields save and result 100 is set. The first photo
        // then uploads and is registered, while the second file does not exist and fails the
        // upload.
        e1.put("Taker", "zhangsan");
        submit.findViewById(R.id.tv_confirm).performClick();
        awaitDialog("图片上传失败！");
        assertEquals(3, e1.getJSONArray("Photos").size());
        assertEquals("小区大门", e1.getJSONArray("Photos").getJSONObject(2).getString("Name"));
        assertEquals(100, shadowOf(submit).getResultCode());
        // Both entries stay cached after a partial failure, so a retry still has both photos to
        // send.
        assertEquals(2, JSON.parseArray(ProjectInfoCacheDb.getInstance().querySingle("e1").getImagesInfo()).size());

        // With the server replaced, the first request already fails, so the load error appears
        // instead of the upload error.
        failRequests();
        submit.findViewById(R.id.tv_confirm).performClick();
        awaitDialog("数据加载失败！");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFileOf2MiBThatIsNoImageFailsWithoutCrashingTheWorker() throws Exception {
        File junk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "junk.jpg");
        junk.getParentFile().mkdirs();
        // The output folder must exist, so that the failure comes from decoding and not from a
        // missing folder.
        new File(Environment.getExternalStorageDirectory(), "FunSoSo").mkdirs();
        // 2 << 20 bytes is 2 MiB of zeros, which does not decode as an image.
        Files.write(junk.toPath(), new byte[2 << 20]);
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The shrinker reports back while the test waits, so an exception thrown on its worker
        // would reach the default handler. That handler is replaced here to collect such
        // exceptions instead of losing them.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            boolean[] failed = {false};
            new ImageUtil().compressImage(junk.getPath(), new ImageUtil.OnImageListener() {
                @Override public void onFinish(File file) { fail("no image, yet finished"); }
                @Override public void onFail() { failed[0] = true; }
            });
            waitUntil(() -> failed[0]);
            // Called after onFail, so that a crash after the callback is also collected before the
            // check.
            settle();
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            // Restores the handler even when an assertion fails, so later tests keep normal crash
            // handling.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
