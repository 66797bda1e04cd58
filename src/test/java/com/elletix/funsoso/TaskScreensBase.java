/*
 * Static helpers for the task list, task detail and editor tests. Each helper waits for a
 * fragment's data to load before touching its list, and finds rows by position or by the text in
 * their name column. Others drive the latest popup and alert dialog. Nothing here holds state, so
 * the caller passes in the signed-in main screen.
 */
package com.elletix.funsoso;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.fragment.MyTaskFragment;
import com.elletix.funsoso.fragment.ProjectInfoFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Helpers shared by the task list, task detail and editor tests. */
public abstract class TaskScreensBase extends AppTestBase {

    /** Taps a row of the my-tasks list and builds the task detail screen it starts. */
    protected static ActivityController<MyTaskDetailActivity> openTask(MainActivity main, int position) {
        MyTaskFragment tasks = fragment(main, MyTaskFragment.class);
        // Waits for the task list to load, so the tapped position exists.
        loaded(tasks);
        tapRow(list(tasks), position);
        return nextController(main, MyTaskDetailActivity.class);
    }

    /** The info tab's field list, once loaded. */
    protected static ListView infoList(MyTaskDetailActivity detail) {
        ProjectInfoFragment info = fragment(detail, ProjectInfoFragment.class);
        loaded(info);
        return list(info);
    }

    /** The list (found by id) in the popup shown last. */
    protected static ListView popup(int listId) {
        // Uses the popup shown most recently, so call it right after the action that opens the
        // popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(listId);
    }

    /** Taps a filter toggle, then a row of the list in the popup it opens; waits for the reload. */
    protected static void pick(Fragment f, int toggleId, int listId, int position) {
        find(f, toggleId).performClick();
        tapRow(popup(listId), position);
        // Picking a row changes the filter and the fragment reloads. This waits for that reload,
        // so callers see the new rows.
        loaded(f);
    }

    protected static void tapField(ListView lv, String name) {
        // indexOf gives -1 when no row has that name, so the name must be shown in the list.
        tapRow(lv, column(lv, R.id.tv_name).indexOf(name));
    }

    /** Waits for an alert dialog, returns its message and closes it with its positive button. */
    protected static String alertText() {
        waitForAlertDialog();
        // The message is read before confirming, because confirming closes the dialog.
        String message = dialogMessage();
        confirmDialog();
        return message;
    }
}
