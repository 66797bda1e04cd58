/*
 * Helpers for tests run under the store account. openStore signs in only on its first call and
 * keeps the main screen in a field, so later calls in the same test reuse that session. The other
 * helpers each drive one kind of screen element: a search chooser, the latest popup list, or a
 * button found by its label. The chooser step ends by handing its result back to the screen that
 * opened it.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.activity.edit.SingleChooseSearchActivity;
import com.elletix.funsoso.fragment.MyTaskOfAgentFragment;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the store (AgentUser) tests. */
public abstract class StoreTestBase extends AppTestBase {

    /**
     * Null until the first openStore, then the signed-in main screen, so that later openStore
     * calls skip signing in.
     */
    protected MainActivity main;

    /** Signs in as lisi and opens the store at the given row of the my-task list. */
    protected ActivityController<MyTaskDetailActivity> openStore(int row) {
        if (main == null) main = signIn("lisi");
        // The adapter is awaited first because tapRow needs the rows to be loaded.
        ListView list = waitForAdapter(list(fragment(main, MyTaskOfAgentFragment.class)));
        tapRow(list, row);
        // Returns the controller rather than the activity, so the caller can drive the detail
        // screen's lifecycle itself.
        return nextController(main, MyTaskDetailActivity.class);
    }

    /**
     * In the organisation search chooser that the host opened (it offers 连锁中介's two), searches
     * the keyword, picks the first row found and hands the choice back.
     */
    protected static void chooseOrganisation(Activity host, String keyword) {
        SingleChooseSearchActivity orgs = next(host, SingleChooseSearchActivity.class);
        ListView orgList = waitForAdapter(orgs.findViewById(R.id.lv_content));
        // The test fails unless the chooser offers exactly two organisations before the search
        // filters them.
        assertEquals(2, orgList.getAdapter().getCount());
        search(orgs.findViewById(R.id.et_search), keyword);
        // After the search, row 0 is the first match. The confirm click then closes the chooser,
        // and handBack delivers its result to the host.
        tapRow(orgList, 0);
        orgs.findViewById(R.id.tv_search_confirm).performClick();
        handBack(host, orgs);
    }

    /** Taps a row of the drop-down list shown last. */
    protected static void pickPopup(int position) {
        // The popup's content view is cast to an AdapterView, so this only suits popups whose root
        // view is the list itself.
        tapRow((AdapterView<?>) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), position);
    }

    /** Clicks the view that shows the given text (a button bound only by android:onClick). */
    protected static void clickText(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Android matches every view whose text contains the label, ignoring case, so the first
        // match in tree order is clicked. If nothing matches, get(0) throws
        // IndexOutOfBoundsException.
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
