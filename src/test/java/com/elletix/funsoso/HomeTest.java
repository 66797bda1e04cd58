/*
 * Tests the home screen. It covers how home settles the stored city, which tab fragments it builds
 * for each role, the double back-press exit, and the alerts for a user without a city, a refused
 * token and an unreachable server. reopen writes a city pair straight into preferences and builds
 * MainActivity again, so the stored-city check is reached without logging in again. shown finds
 * the current tab by taking the first fragment that is not hidden.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.elletix.funsoso.activity.LoginActivity;
import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.fragment.GetTaskOfAgentFragment;
import com.elletix.funsoso.fragment.MyCenterFragment;
import com.elletix.funsoso.fragment.MyTaskFragment;
import com.elletix.funsoso.fragment.MyTaskOfAgentFragment;
import com.elletix.funsoso.utils.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The home screen, its city and its tabs. */
public class HomeTest extends AppTestBase {

    /**
     * The context through which these tests read and write preferences with SPUtil.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The tab the home screen shows. */
    private static Fragment shown(MainActivity main) {
        // Returns the first fragment that is not hidden, or null while home has added no tab yet;
        // reopen waits on that null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) return f;
        }
        return null;
    }

    private static void tab(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Idling the main looper lets the fragment switch caused by the click run before shown is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(MainActivity main) {
        // A down event followed by an up event, the pair a real key press sends.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Home opened again with the stored login, after the test changed the stored city. */
    private MainActivity reopen(String city, String cityCode) {
        SPUtil.put(app, "city", city);
        SPUtil.put(app, "cityCode", cityCode);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tabs appear only after home has finished starting, so the test waits until one is shown.
        waitUntil(() -> shown(main) != null);
        return main;
    }

    @Test
    public void homeDefaultsTheCityShowsTheRolesTabsAndExitsOnBackTwice() {
        MainActivity main = signIn("lisi");
        // A fresh login stores the default city together with its code.
        assertEquals("北京市", SPUtil.getString(app, "city"));
        assertEquals("110100", SPUtil.getString(app, "cityCode"));
        // The agent role gets the agent versions of both task tabs; after every tab has been
        // visited there are three fragments.
        assertTrue(shown(main) instanceof MyTaskOfAgentFragment);
        tab(main, R.id.rb_getTask);
        assertTrue(shown(main) instanceof GetTaskOfAgentFragment);
        tab(main, R.id.rb_myCenter);
        assertTrue(shown(main) instanceof MyCenterFragment);
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());

        back(main);
        assertEquals("再次点击退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // the first press counts for 2 s only
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        // Resetting the toast record proves that the next toast is a new one, not the earlier one
        // read again.
        ShadowToast.reset();
        back(main);
        assertEquals("再次点击退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A second press within 2 s of the first finishes the activity.
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeKeepsAStoredCityTheListHoldsAndReplacesAnyOther() {
        signIn("zhangsan");
        MainActivity main = reopen("天津市", "120100");
        assertEquals("天津市", SPUtil.getString(app, "city"));
        assertEquals("120100", SPUtil.getString(app, "cityCode"));
        assertTrue(shown(main) instanceof MyTaskFragment);
        // name and code must match the same entry
        reopen("天津市", "110100");
        // A name paired with another city's code matches no entry, so both values fall back to the
        // default pair.
        assertEquals("北京市", SPUtil.getString(app, "city"));
        assertEquals("110100", SPUtil.getString(app, "cityCode"));
        // A city that is not in the list is replaced in the same way.
        reopen("上海市", "310100");
        assertEquals("北京市", SPUtil.getString(app, "city"));
    }

    @Test
    public void homeSendsAUserWithoutCityOrARefusedTokenToLoginAndStaysOnAFailedRequest() {
        MainActivity main = logInAndOpenHome("zhaoliu");
        waitForAlertDialog();
        assertEquals("用户未分配城市信息！", dialogMessage());
        // No tab is built for a user without a city; confirming the alert finishes home and opens
        // login.
        assertTrue(main.getSupportFragmentManager().getFragments().isEmpty());
        confirmDialog();
        assertTrue(main.isFinishing());
        next(main, LoginActivity.class);

        refuseRequests();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForAlertDialog();
        assertEquals("登录已失效，请重新登录！", dialogMessage());

        server.stop();
        MainActivity failed = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForDialogMessage("数据加载失败！");
        assertTrue(failed.getSupportFragmentManager().getFragments().isEmpty());
        // A failed request only shows the alert: home stays open and still has no tabs.
        assertFalse(failed.isFinishing());
    }
}
