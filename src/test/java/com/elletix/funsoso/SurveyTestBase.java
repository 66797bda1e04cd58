/*
 * Helpers for tests run under the survey account. openTask must come first: it signs in, keeps the
 * main screen in a field and opens the estate's task. openBuilding and infoTab then reach that
 * task's building list and info tab. served and awaitDialog read results, and failRequests swaps
 * the server so that the app's later requests fail.
 */
package com.elletix.funsoso;

import android.widget.ListView;

import com.elletix.funsoso.activity.BuildingDetailActivity;
import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.bean.MyTaskInfo;
import com.elletix.funsoso.fragment.BuildingListFragment;
import com.elletix.funsoso.fragment.MyTaskFragment;
import com.elletix.funsoso.fragment.ProjectInfoFragment;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import apiserver.ApiServer;

/** Steps shared by the estate and building survey tests (user zhangsan). */
public abstract class SurveyTestBase extends AppTestBase {

    /**
     * Set by openTask. Tests read it later to deliver results to the main screen and to reach its
     * task list.
     */
    protected MainActivity main;

    /** Signs in and opens the estate's task from the my-tasks list. */
    protected MyTaskDetailActivity openTask(String eid) {
        main = signIn("zhangsan");
        ListView lv = list(fragment(main, MyTaskFragment.class));
        // More than one row is awaited, and the scan below skips rows that are not tasks.
        waitUntil(() -> lv.getAdapter() != null && lv.getCount() > 1);
        int row = 0;
        // The scan has no upper bound, so the estate id must be among the listed tasks.
        while (!(lv.getItemAtPosition(row) instanceof MyTaskInfo) || !((MyTaskInfo) lv.getItemAtPosition(row)).getEstateId().equals(eid)) {
            row++;
        }
        tapRow(lv, row);
        return next(main, MyTaskDetailActivity.class);
    }

    /** Opens the building in the given row of the task's building list. */
    protected ActivityController<BuildingDetailActivity> openBuilding(MyTaskDetailActivity task, int row) {
        ListView lv = list(fragment(task, BuildingListFragment.class));
        // Waits until the wanted row exists, because the building list fills after the task screen
        // opens.
        waitUntil(() -> lv.getAdapter() != null && lv.getCount() > row);
        tapRow(lv, row);
        ActivityController<BuildingDetailActivity> building = nextController(task, BuildingDetailActivity.class);
        // Returns only once the building's own field list has rows, so callers can use it straight
        // away.
        waitUntil(() -> ((ListView) building.get().findViewById(R.id.lv_content)).getCount() > 0);
        return building;
    }

    /** The estate info tab, once its field list has loaded. */
    protected static ProjectInfoFragment infoTab(MyTaskDetailActivity task) {
        return fragmentWithLoadedList(task, ProjectInfoFragment.class);
    }

    /** The bytes of a photo the server serves at its path. */
    protected byte[] served(String path) throws IOException {
        // Files are served from the server root, not from under the API base. So the API path
        // segment is cut off before the photo path is appended.
        try (InputStream in = new URL(server.apiBase().replace("api/v2/", "") + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Waits for a dialog with the message, then forgets it, so that a later wait needs a new dialog. */
    protected static void awaitDialog(String message) {
        waitForDialogMessage(message);
        ShadowDialog.reset();
    }

    /** Stops the server the app talks to, so that its next requests fail (@After stops the spare). */
    protected void failRequests() {
        server.stop();
        server = ApiServer.start();
    }
}
