package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.activity.BuildingDetailActivity;
import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.activity.edit.EditTextActivity;
import com.elletix.funsoso.bean.MyTaskInfo;
import com.elletix.funsoso.fragment.BuildingListFragment;
import com.elletix.funsoso.fragment.MyTaskFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import apiserver.ApiServer;

/** Steps shared by the estate and building survey tests (user zhangsan). */
public abstract class SurveyTestBase extends AppTestBase {

    protected MainActivity main;

    /** Signs in and opens the estate's task from the my-tasks list. */
    protected MyTaskDetailActivity openTask(String eid) {
        main = signIn("zhangsan");
        ListView lv = list(fragment(main, MyTaskFragment.class));
        waitUntil(() -> lv.getAdapter() != null && lv.getCount() > 1);
        int row = 0;
        while (!(lv.getItemAtPosition(row) instanceof MyTaskInfo) || !((MyTaskInfo) lv.getItemAtPosition(row)).getEstateId().equals(eid)) {
            row++;
        }
        shadowOf(lv).performItemClick(row);
        return next(main, MyTaskDetailActivity.class);
    }

    /** Opens the building in the given row of the task's building list. */
    protected ActivityController<BuildingDetailActivity> openBuilding(MyTaskDetailActivity task, int row) {
        ListView lv = list(fragment(task, BuildingListFragment.class));
        waitUntil(() -> lv.getAdapter() != null && lv.getCount() > row);
        shadowOf(lv).performItemClick(row);
        ActivityController<BuildingDetailActivity> building = start(task, BuildingDetailActivity.class);
        waitUntil(() -> ((ListView) building.get().findViewById(R.id.lv_content)).getCount() > 0);
        return building;
    }

    /** Like next(), but keeps the controller so that a test can destroy the screen. */
    protected static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Types the value into the text editor that the host opened last and hands its result back. */
    protected static void editText(Activity host, String value) {
        EditTextActivity editor = next(host, EditTextActivity.class);
        ((EditText) editor.findViewById(R.id.et_one)).setText(value);
        editor.findViewById(R.id.tv_confirm).performClick();
        shadowOf(host).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    protected static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.lv_content);
    }

    /** The text of the row view at the given position of a list (laid out or not). */
    protected static String row(ListView lv, int position, int textId) {
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(textId)).getText().toString();
    }

    /** The message of the dialog shown last (alert or progress). */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Writes a plain image of the given size into the device's Pictures folder (.png or .jpg). */
    protected static File photo(String name, int width, int height) throws IOException {
        return photo(Environment.DIRECTORY_PICTURES, name, width, height);
    }

    protected static File photo(String folder, String name, int width, int height) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.endsWith(".png") ? "png" : "jpg", file);
        return file;
    }

    /** The estate or building record the server holds. */
    protected JSONObject record(String key, String id) {
        for (JSONObject r : server.data().getJSONArray(key).toJavaList(JSONObject.class)) {
            if (r.getString("ID").equals(id)) return r;
        }
        return null;
    }

    /** The bytes of a photo the server serves at its path. */
    protected byte[] served(String path) throws IOException {
        try (InputStream in = new URL(server.apiBase().replace("api/v2/", "") + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Waits for a dialog with the message, then forgets it, so that a later wait needs a new dialog. */
    protected static void awaitDialog(String message) {
        waitUntil(() -> message.equals(dialogMessage()));
        ShadowDialog.reset();
    }

    protected static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Makes the server refuse the app's requests (Success false), as it does once the login has lapsed. */
    protected void refuseRequests() {
        server.data().getJSONObject("Tokens").clear();
    }

    /** Stops the server the app talks to, so that its next requests fail (@After stops the spare). */
    protected void failRequests() {
        server.stop();
        server = ApiServer.start();
    }
}
