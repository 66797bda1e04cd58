/*
 * Runs the splash screen and the login against AppTestBase's test server and reads back the
 * session that SPUtil stores. launch builds WelcomeActivity and advances the main looper two
 * seconds so its delayed routing runs; each test then takes the started screen with next or checks
 * that none started. A refused request, a stopped server and blank or wrong input each check their
 * message and that nothing was stored or opened.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elletix.funsoso.activity.LoginActivity;
import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.WelcomeActivity;
import com.elletix.funsoso.fragment.MyTaskFragment;
import com.elletix.funsoso.utils.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The splash screen's routing and logging in. */
public class SessionTest extends AppTestBase {

    /**
     * The application context is the one SPUtil reads and writes in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app at its splash screen and lets the 2 s wait pass. */
    private static WelcomeActivity launch() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return welcome;
    }

    @Test
    public void splashWithAStoredLoginChecksTheRolesAndOpensHome() {
        signIn("zhangsan");
        // roleCode is cleared so that its value afterward must come from the role request.
        SPUtil.put(app, "roleCode", null);

        WelcomeActivity welcome = launch();
        // With a stored login, the splash finishes only after its requests return, hence the wait.
        waitUntil(welcome::isFinishing);
        MainActivity main = next(welcome, MainActivity.class);
        // the user's one role, from GetUserRoles
        assertEquals("EstateUser", SPUtil.getString(app, "roleCode"));
        waitUntil(() -> main.getSupportFragmentManager().getFragments().size() == 1);
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof MyTaskFragment);
    }

    @Test
    public void splashOpensLoginWithoutALoginOrWhenRefusedAndStaysOnAFailedRequest() {
        // nothing stored: no request, straight to login
        WelcomeActivity welcome = launch();
        // With nothing stored, the splash is already finishing after the two seconds.
        assertTrue(welcome.isFinishing());
        next(welcome, LoginActivity.class);

        // a stored login the server no longer knows: its message, then login
        signIn("zhangsan");
        refuseRequests();
        welcome = launch();
        waitUntil(welcome::isFinishing);
        assertEquals("登录已失效，请重新登录！", ShadowToast.getTextOfLatestToast());
        next(welcome, LoginActivity.class);

        // With the server stopped, the request fails: a dialog shows, and the splash stays open
        // and starts nothing.
        server.stop();
        WelcomeActivity failed = launch();
        waitForAlertDialog();
        assertEquals("数据请求失败！", dialogMessage());
        assertFalse(failed.isFinishing());
        assertNull(shadowOf(failed).getNextStartedActivity());
    }

    @Test
    public void logInStoresTheSessionAndOpensHome() {
        LoginActivity login = tryLogin("wangwu", "123456");
        waitUntil(login::isFinishing);
        next(login, MainActivity.class);

        String token = SPUtil.getString(app, "token");
        // The stored token is a key in the server's Tokens object that points at the user, so it
        // is the one the server issued.
        assertEquals("wangwu", server.data().getJSONObject("Tokens").getString(token));
        assertTrue(SPUtil.getBoolean(app, "isLogin"));
        assertEquals("王五", SPUtil.getString(app, "userName"));
        assertEquals("U1003", SPUtil.getString(app, "userCode"));
        assertEquals("EstateUser", SPUtil.getString(app, "roleCode"));
    }

    @Test
    public void logInRefusesEmptyFieldsAWrongPasswordAndAFailedRequest() {
        // Input made only of spaces counts as empty for both fields.
        LoginActivity login = tryLogin("  ", "123456");
        assertEquals("请检查用户名是否输入正确", ShadowToast.getTextOfLatestToast());
        login = tryLogin("zhangsan", " ");
        assertEquals("请检查密码是否输入正确", ShadowToast.getTextOfLatestToast());

        login = tryLogin("zhangsan", "654321");
        waitForToast("用户名或密码错误！");
        assertFalse(login.isFinishing());
        assertFalse(SPUtil.getBoolean(app, "isLogin"));
        // A wrong password leaves no token on the server.
        assertTrue(server.data().getJSONObject("Tokens").isEmpty());

        server.stop();
        login = tryLogin("zhangsan", "123456");
        waitForToast("联网登录失败！");
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void spUtilDefaultsAndRemoval() {
        assertNull(SPUtil.getString(app, "token"));
        assertFalse(SPUtil.getBoolean(app, "isLogin"));
        SPUtil.put(app, "token", "t1");
        SPUtil.put(app, "isLogin", true);
        assertEquals("t1", SPUtil.getString(app, "token"));
        assertTrue(SPUtil.getBoolean(app, "isLogin"));
        // Putting null removes the key, so the getters fall back to null and false.
        SPUtil.put(app, "token", null);
        SPUtil.put(app, "isLogin", null);
        assertNull(SPUtil.getString(app, "token"));
        assertFalse(SPUtil.getBoolean(app, "isLogin"));
    }
}
