/*
 * Tests PullToRefreshView inside the building list layout on a bare Activity, with 40 list rows
 * and a listener that records each refresh or load-more callback in calls. Drags are sent as
 * synthetic touch events, and then the header and footer text views are read as the view moves
 * through pulling, working, finishing and settling back.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elletix.funsoso.widget.pulltorefresh.PullToRefreshView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PullToRefreshViewTest extends AppTestBase {

    private PullToRefreshView pull;
    private ListView list;
    /**
     * An empty calls list proves that a drag started no callback, and its order shows which
     * callbacks fired.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void showList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.fragment_building_list);
        pull = activity.findViewById(R.id.pull);
        list = activity.findViewById(R.id.lv_content);
        // Forty rows let the load-more test select the last one, position 39.
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Collections.nCopies(40, "行")));
        pull.setOnLoadOrRefreshListener(new PullToRefreshView.OnLoadOrRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshView view) {
                calls.add("refresh");
            }

            @Override
            public void onLoadMore(PullToRefreshView view) {
                calls.add("load");
            }
        });
        // Idling runs layout and posted work, so the first drag meets a measured view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger dragging vertically over the view by dy pixels, then lifting. */
    private void drag(float dy) {
        long t = SystemClock.uptimeMillis();
        // Down drags start at y 20 and up drags at y 380, so a 300 px drag ends at 320 or 80.
        float y = dy > 0 ? 20 : 380;
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of dy/10 each, which is 30 px for a 300 px drag, all with one timestamp.
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y + dy * i / 10, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, y + dy, 0));
    }

    private String head() {
        return ((TextView) pull.findViewById(R.id.state_tv)).getText().toString();
    }

    private String foot() {
        return ((TextView) pull.findViewById(R.id.loadstate_tv)).getText().toString();
    }

    private static void animate() {
        // Two seconds of looper time let the delayed reset after a finish run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void pullDownRefreshesOnlyWhenAllowedAndShowsTheResult() {
        pull.setCanPullDown(false);
        drag(300);
        animate();
        assertEquals(Collections.emptyList(), calls);

        pull.setCanPullDown(true);
        drag(300);
        assertEquals(Collections.singletonList("refresh"), calls);
        assertEquals("正在刷新…", head());
        // A failed finish shows its text at once, and after the reset delay the header goes back
        // to the pull hint.
        pull.refreshFinish(false);
        assertEquals("刷新失败", head());
        animate();
        assertEquals("下拉刷新", head());
        pull.refreshFinish(true);
        assertEquals("刷新成功", head());
    }

    @Test
    public void pullUpLoadsMoreUntilAllIsLoaded() {
        list.setSelection(39);
        shadowOf(Looper.getMainLooper()).idle();
        // The list's adapter includes the footer that the view adds, so its last position is that
        // footer, and getView returns the footer view itself, whose text and padding follow
        // setLoadAll.
        TextView noMore = (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        pull.setLoadAll(true);
        assertEquals("没有更多数据了", noMore.getText().toString());
        // Zero top padding shows the no-more footer, and a negative one hides it.
        assertEquals(0, noMore.getPaddingTop());
        drag(-300);
        animate();
        assertEquals(Collections.emptyList(), calls);

        pull.setLoadAll(false);
        assertTrue(noMore.getPaddingTop() < 0);
        drag(-300);
        assertEquals(Collections.singletonList("load"), calls);
        assertEquals("正在加载…", foot());
        pull.loadFinish(true);
        assertEquals("加载成功", foot());
        animate();
        assertEquals("上拉加载更多", foot());
        pull.loadFinish(false);
        assertEquals("加载失败", foot());
    }
}
