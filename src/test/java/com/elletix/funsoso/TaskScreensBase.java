package com.elletix.funsoso;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.fragment.MyTaskFragment;
import com.elletix.funsoso.fragment.ProjectInfoFragment;
import com.elletix.funsoso.widget.pulltorefresh.PullToRefreshView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Helpers shared by the task list, task detail and editor tests. */
public abstract class TaskScreensBase extends AppTestBase {

    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    protected static <T extends View> T find(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    protected static String text(Fragment f, int id) {
        return ((TextView) find(f, id)).getText().toString();
    }

    /** Taps a row of the my-tasks list and builds the task detail screen it starts. */
    protected static ActivityController<MyTaskDetailActivity> openTask(MainActivity main, int position) {
        MyTaskFragment tasks = fragment(main, MyTaskFragment.class);
        loaded(tasks);
        tapRow(find(tasks, R.id.lv_content), position);
        return Robolectric.buildActivity(MyTaskDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** The info tab's field list, once loaded. */
    protected static ListView infoList(MyTaskDetailActivity detail) {
        ProjectInfoFragment info = fragment(detail, ProjectInfoFragment.class);
        loaded(info);
        return find(info, R.id.lv_content);
    }

    /** Waits until the screen's loading overlay is gone. */
    protected static void loaded(Fragment f) {
        waitUntil(() -> find(f, R.id.rl_wait).getVisibility() == View.GONE);
    }

    /** The text of view id in each data row of the list, as the list shows it. */
    protected static List<String> column(ListView lv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getCount() - lv.getFooterViewsCount(); i++) {
            out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString());
        }
        return out;
    }

    /** Taps a row of the list, on the row view the list shows when it has one. */
    protected static void tapRow(ListView lv, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
        if (row == null) row = lv.getAdapter().getView(position, null, lv);
        lv.performItemClick(row, position, 0);
    }

    /** The list (found by id) in the popup shown last. */
    protected static ListView popup(int listId) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(listId);
    }

    /** Taps a filter toggle, then a row of the list in the popup it opens; waits for the reload. */
    protected static void pick(Fragment f, int toggleId, int listId, int position) {
        find(f, toggleId).performClick();
        tapRow(popup(listId), position);
        loaded(f);
    }

    /** Types a keyword into the search box and sends it with the keyboard's search key. */
    protected static void search(Fragment f, String keyword) {
        EditText box = find(f, R.id.et_search);
        box.setText(keyword);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        loaded(f);
    }

    /** The value shown beside the named field of a detail list. */
    protected static String field(ListView lv, String name) {
        return column(lv, R.id.tv_value).get(column(lv, R.id.tv_name).indexOf(name));
    }

    protected static void tapField(ListView lv, String name) {
        tapRow(lv, column(lv, R.id.tv_name).indexOf(name));
    }

    /**
     * Plays a finger pull on the list's widget: down from the top (refresh) or up from the end
     * (more), then waits for the load. Returns whether the pull started a load.
     */
    protected static boolean pull(Fragment f, boolean up) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the last pull settles back
        PullToRefreshView pull = find(f, R.id.pull);
        ListView lv = find(f, R.id.lv_content);
        lv.setSelection(up ? lv.getCount() - 1 : 0);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        int y = up ? 400 : 0;
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 0; i < 40; i++) {
            y += up ? -10 : 10;
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y, 0));
        boolean started = find(f, R.id.rl_wait).getVisibility() == View.VISIBLE;
        loaded(f);
        return started;
    }

    /** Waits for an alert dialog, returns its message and closes it with its positive button. */
    protected static String alertText() {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** Hands a finished screen's result back to the activity that started it, as Android does. */
    protected static void handBack(Activity host, Activity done) {
        assertTrue(done.isFinishing());
        shadowOf(host).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }
}
