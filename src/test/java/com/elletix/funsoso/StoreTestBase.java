package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.activity.edit.EditTextActivity;
import com.elletix.funsoso.fragment.MyTaskOfAgentFragment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the store (AgentUser) tests. */
public abstract class StoreTestBase extends AppTestBase {

    protected MainActivity main;

    /** Signs in as lisi and opens the store at the given row of the my-task list. */
    protected ActivityController<MyTaskDetailActivity> openStore(int row) {
        if (main == null) main = signIn("lisi");
        ListView list = fragment(main, MyTaskOfAgentFragment.class).getView().findViewById(R.id.lv_content);
        waitUntil(() -> list.getAdapter() != null);
        tapRow(list, row);
        return follow(main, MyTaskDetailActivity.class);
    }

    /** Like next(), but hands back the controller so that a test can close the screen. */
    protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** True once the fragment's list request has come back (its wait spinner is hidden). */
    protected static boolean done(Fragment f) {
        return f.getView().findViewById(R.id.rl_wait).getVisibility() == View.GONE;
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** Types a keyword into a search box and presses the keyboard's search key. */
    protected static void search(EditText box, String keyword) {
        box.setText(keyword);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Taps a row of a list (or grid) the way a finger would reach its listener. */
    protected static void tapRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /** Taps a row of the drop-down list shown last. */
    protected static void pickPopup(int position) {
        tapRow((AdapterView<?>) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), position);
    }

    /** Edits a text field of a field list through the text editor it opens. */
    protected static void editText(Activity host, AdapterView<?> fields, int row, String value) {
        tapRow(fields, row);
        EditTextActivity editor = next(host, EditTextActivity.class);
        ((EditText) editor.findViewById(R.id.et_one)).setText(value);
        editor.findViewById(R.id.tv_confirm).performClick();
        shadowOf(host).receiveResult(editor.getIntent(), Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    /** Clicks the view that shows the given text (a button bound only by android:onClick). */
    protected static void clickText(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    protected static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the positive button of the dialog shown last. */
    protected static void confirmDialog() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a view in a row of a list. */
    protected static String rowText(AdapterView<?> list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The server's record of a store. */
    protected JSONObject store(String id) {
        for (Object o : server.data().getJSONArray("Stores")) {
            if (((JSONObject) o).getString("ID").equals(id)) return (JSONObject) o;
        }
        return null;
    }

    /** A small PNG in the device's Pictures folder, as a camera or gallery leaves it. */
    protected static String photoFile(String name) {
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            File file = new File(dir, name);
            Files.write(file.toPath(), Base64.getDecoder().decode(PNG));
            return file.getAbsolutePath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    protected static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }
}
