package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elletix.funsoso.activity.LoginActivity;
import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.WelcomeActivity;
import com.elletix.funsoso.utils.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class SessionTest extends AppTestBase {

    @Test
    public void splashOpensLoginWithoutStoredLogin() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(welcome.isFinishing());
        next(welcome, LoginActivity.class);
    }

    @Test
    public void loginOpensHomeWithTheUsersFirstCity() {
        MainActivity main = signIn("zhangsan");
        assertEquals("北京市", SPUtil.getString(RuntimeEnvironment.getApplication(), "city"));
        assertEquals(3, main.getSupportFragmentManager().getFragments().size() + 2);
    }
}
