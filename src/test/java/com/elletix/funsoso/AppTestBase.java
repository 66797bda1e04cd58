/*
 * Shared groundwork for Robolectric screen tests that drive the app against a local API server.
 * Before each test a new server is started, its base address goes into a system property, and the
 * HttpUtil singleton is cleared, so the app's next request is built against that server. After
 * each test the server is stopped. App responses arrive asynchronously, so the helpers build the
 * activities the screen under test started, drive lists, dialogs, editors and pull gestures, and
 * poll the main looper through waitUntil until the expected state shows. The server helpers read
 * or change server.data() directly, either to check what a screen sent or to make the server
 * refuse requests.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.elletix.funsoso.activity.LoginActivity;
import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.edit.EditTextActivity;
import com.elletix.funsoso.utils.HttpUtil;
import com.elletix.funsoso.utils.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import apiserver.ApiServer;

/** Starts the API server replacement for each test and points the app at it; the steps all tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Replaced in every startServer and stopped in every stopServer, so a test only ever talks to
     * its own instance; subclasses read its data() to see what the app's requests changed.
     */
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        // The property is set before the singleton is cleared below, so any HttpUtil instance
        // built afterwards is built while the property already holds this test's server address.
        server = ApiServer.start();
        System.setProperty("funsoso.host", server.apiBase());
        // HttpUtil keeps its host in a singleton: let the next call build it anew.
        Field instance = HttpUtil.class.getDeclaredField("instance");
        // setAccessible lets the write go through even when the field is not public; set(null,
        // null) only works because the field is static, since a null target is rejected for
        // instance fields.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        // JUnit runs @After methods even when the test failed, so the server is stopped in every
        // case.
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the app's requests come back. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, because the app's requests run on real threads. Each
        // pass idles the main looper so that posted response handlers run, then checks the
        // condition, and only then checks the deadline. A condition that becomes true on the last
        // pass still passes. Example: a response that lands after about 300 ms is seen after
        // roughly 15 passes of 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The sleep hands real time to the background request threads between looper
                // passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets requests in flight come back for a while, for checks that something did not happen. */
    protected static void settle() {
        // The condition only turns true after one second, so this keeps the looper turning for
        // that long. It never hits the 15 s timeout.
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Builds and shows the activity that the given one started last, with its intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return nextController(from, type).get();
    }

    /** Like next(), but returns the controller, so that a test can close the screen. */
    protected static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue. A second call for the
        // same start therefore finds nothing, and the assertion below fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the new activity through create, start, resume and visible, with the very
        // intent the host sent, so its extras are what the app passed.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Hands a finished screen's result back to the activity that started it, as Android does. */
    protected static void handBack(Activity host, Activity done) {
        // Only a finished screen carries a final result code and result intent.
        assertTrue(done.isFinishing());
        // done.getIntent() is the same intent object that next() built the screen with. That is
        // how the shadow matches it to the request code the host used when it started the screen.
        shadowOf(host).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Opens the login screen, types the user and password and presses its login button. */
    protected static LoginActivity tryLogin(String user, String password) {
        // No wait happens here; callers wait for the outcome, such as the screen finishing on
        // success.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_userName)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.bt_login).performClick();
        return login;
    }

    /** Logs in through the login screen and returns the home screen it opens, before its tabs are shown. */
    protected static MainActivity logInAndOpenHome(String user) {
        // Every test user signs in with this one password.
        LoginActivity login = tryLogin(user, "123456");
        // Polls until the login response arrives and the screen finishes itself. A refused login
        // never finishes, so the test fails with a timeout.
        waitUntil(login::isFinishing);
        return next(login, MainActivity.class);
    }

    /** Logs in through the login screen, as the app does, and returns the home screen it opens with its first tab shown. */
    protected MainActivity signIn(String user) {
        MainActivity main = logInAndOpenHome(user);
        // The first tab counts as shown once the fragment manager holds at least one fragment.
        waitUntil(() -> main.getSupportFragmentManager().getFragments().size() > 0);
        return main;
    }

    /** The fragment of the given type that the activity holds (after pending transactions ran). */
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Idling first runs fragment transactions still posted to the looper, so a freshly
        // committed fragment is found.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The first fragment of the type in the manager's list order is returned.
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The activity's fragment of the type, once the fragment's list has its adapter. */
    protected static <T extends Fragment> T fragmentWithLoadedList(FragmentActivity activity, Class<T> type) {
        T f = fragment(activity, type);
        // The fragment's view must hold an lv_content list. The wait ends when the first load has
        // set an adapter.
        waitForAdapter(list(f));
        return f;
    }

    protected static <T extends View> T find(Fragment f, int id) {
        // getView() is null until the fragment has created its view. The cast to T is unchecked,
        // so a wrong view type only fails at the caller.
        return f.getView().findViewById(id);
    }

    /** The fragment's list (lv_content). */
    protected static ListView list(Fragment f) {
        return find(f, R.id.lv_content);
    }

    protected static String text(View parent, int id) {
        // The view must be a TextView; any other view throws ClassCastException here.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(Fragment f, int id) {
        return text(f.getView(), id);
    }

    /** Waits until the fragment's loading overlay is gone. */
    protected static void loaded(Fragment f) {
        loaded(f.getView());
    }

    /** Waits until the screen's loading overlay is gone. */
    protected static void loaded(Activity activity) {
        loaded(activity.getWindow().getDecorView());
    }

    private static void loaded(View screen) {
        // The wait ends only on GONE, not INVISIBLE. If the overlay was never shown, it returns on
        // the first pass.
        waitUntil(() -> screen.findViewById(R.id.rl_wait).getVisibility() == View.GONE);
    }

    /** Waits until the list (or grid) has its adapter, i.e. its first load came back, and returns it. */
    protected static <T extends AdapterView<?>> T waitForAdapter(T list) {
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    /** The number of rows of the list that hold data (not its footer). */
    protected static int dataRowCount(ListView lv) {
        // Example: 15 data rows plus a load-more footer make getCount() 16, giving 15. Header
        // views are not subtracted.
        return lv.getCount() - lv.getFooterViewsCount();
    }

    /** The text of a view in a row of a list (or grid), as the row view shows it. */
    protected static String rowText(AdapterView<?> list, int position, int textId) {
        // A new row view is built from the adapter with no view to reuse. The text is what the
        // adapter binds for that position, whether the row is on screen or not.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    /** The text of view id in each data row of the list, as the list shows it. */
    protected static List<String> column(ListView lv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < dataRowCount(lv); i++) {
            out.add(rowText(lv, i, id));
        }
        return out;
    }

    /** The value shown beside the named field of a field list, or null when the list has no such field. */
    protected static String field(ListView lv, String name) {
        // Names must match exactly, and the first matching row wins. indexOf gives -1 for a
        // missing name, which becomes null.
        int row = column(lv, R.id.tv_name).indexOf(name);
        return row < 0 ? null : rowText(lv, row, R.id.tv_value);
    }

    /** The row view the list shows at the position when it is laid out, else one built by its adapter. */
    private static View rowView(AdapterView<?> list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Children are indexed from the first visible row. Example: first visible 3, position 5
        // gives child 2. An index out of range gives null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // When the row is not laid out, the adapter builds a detached view, so the listener still
        // gets a row view.
        return row != null ? row : list.getAdapter().getView(position, null, list);
    }

    /** Taps a row of a list (or grid) the way a finger would reach its listener. */
    protected static void tapRow(AdapterView<?> list, int position) {
        // The id passed is always 0, not the adapter's id. ListView's performItemClick also
        // updates the checked state when the list has a choice mode.
        list.performItemClick(rowView(list, position), position, 0);
    }

    /** Long-presses a row of a list (or grid). */
    protected static void longPressRow(AdapterView<?> list, int position) {
        // The long-click listener is called directly. The list must have one set, or this throws
        // NullPointerException.
        list.getOnItemLongClickListener().onItemLongClick(list, rowView(list, position), position, 0);
    }

    /**
     * Waits for the chooser screen (a list of tv_content rows) that the host starts, taps the row,
     * confirms and hands the choice back. Returns the rows the chooser offered.
     */
    protected static List<String> chooseRow(Activity host, Class<? extends Activity> chooserType, int row) {
        // The host may start the chooser only after a response comes back. peekNextStartedActivity
        // waits without removing the intent, which next() then takes.
        waitUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        Activity chooser = next(host, chooserType);
        ListView lv = waitForAdapter(chooser.findViewById(R.id.lv_content));
        // The offered rows are read before the tap, so they show the chooser's list as it was
        // first loaded.
        List<String> offered = column(lv, R.id.tv_content);
        tapRow(lv, row);
        chooser.findViewById(R.id.tv_confirm).performClick();
        handBack(host, chooser);
        return offered;
    }

    /** Edits a text field of a field list through the text editor it opens, and hands the editor's result back. */
    protected static void editTextField(Activity host, AdapterView<?> fields, int row, String value) {
        // No wait happens between the tap and next(): the row must start the editor right away.
        tapRow(fields, row);
        EditTextActivity editor = next(host, EditTextActivity.class);
        ((EditText) editor.findViewById(R.id.et_one)).setText(value);
        editor.findViewById(R.id.tv_confirm).performClick();
        handBack(host, editor);
    }

    /** Types a keyword into a search box and presses the keyboard's search key. */
    protected static void search(EditText box, String keyword) {
        box.setText(keyword);
        // This calls the box's editor-action listener with the search action, as the keyboard's
        // search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Searches the fragment's list for the keyword and waits for the load. */
    protected static void search(Fragment f, String keyword) {
        search((EditText) find(f, R.id.et_search), keyword);
        // The search is complete once the fragment's loading overlay hides again.
        loaded(f);
    }

    /**
     * Plays a finger pull on the fragment's list widget: down from the top (refresh) or up from the
     * end (more), then waits for the load. Returns whether the pull started a load.
     */
    protected static boolean pull(Fragment f, boolean up) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the last pull settles back
        View pull = find(f, R.id.pull);
        ListView lv = list(f);
        // Moves the list to its last row for a pull up, or its first row for a pull down, so that
        // the pull widget sees the list at the matching edge.
        lv.setSelection(up ? lv.getCount() - 1 : 0);
        shadowOf(Looper.getMainLooper()).idle();
        // All events share one down time and event time, so the gesture has no elapsed time
        // between its events.
        long t = SystemClock.uptimeMillis();
        // A pull up goes from y=400 to y=0, and a pull down from 0 to 400. Either way that is 40
        // moves of 10 px, with x fixed at 100.
        int y = up ? 400 : 0;
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 0; i < 40; i++) {
            y += up ? -10 : 10;
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y, 0));
        // The overlay is read right after ACTION_UP, before loaded() waits for it to hide. A pull
        // that starts no load leaves it GONE, and loaded() then returns at once.
        boolean started = find(f, R.id.rl_wait).getVisibility() == View.VISIBLE;
        loaded(f);
        return started;
    }

    /** Waits until the latest toast has the text. */
    protected static void waitForToast(String text) {
        // The latest toast text is null while no toast has shown, and text.equals(null) is false,
        // so the wait goes on.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The message of the dialog shown last (alert or progress), or null when none was shown. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is read from the dialog's standard android.R.id.message view.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits until the dialog shown last has the message. */
    protected static void waitForDialogMessage(String message) {
        waitUntil(() -> message.equals(dialogMessage()));
    }

    /** Whether the dialog shown last is an alert dialog that is still showing. */
    protected static boolean alertDialogShowing() {
        // instanceof is false for null, so this is false while no dialog has been shown.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    /** Waits for an alert dialog to show and returns it. */
    protected static AlertDialog waitForAlertDialog() {
        waitUntil(AppTestBase::alertDialogShowing);
        // The cast holds because the wait only ends once the latest dialog is an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the positive button of the alert dialog shown last. */
    protected static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An alert dialog's button click posts its listener call and dismissal to the main
        // handler. Idling runs them before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for an alert dialog with a list and taps its item. */
    protected static void chooseInLatestDialog(int item) {
        // The alert dialog's list is driven like any other list, so tapRow's choice-mode and
        // listener handling apply.
        tapRow(waitForAlertDialog().getListView(), item);
    }

    /** The record with the ID in the server's table (e.g. "Estates", "Buildings", "Stores"). */
    protected JSONObject serverRecord(String table, String id) {
        // The table is scanned in order. A missing ID fails the test with an AssertionError,
        // rather than returning null as serverRecordByValue does.
        for (Object record : server.data().getJSONArray(table)) {
            if (((JSONObject) record).getString("ID").equals(id)) return (JSONObject) record;
        }
        throw new AssertionError("no " + id + " in " + table);
    }

    /** The record of the server's table whose Values hold the value under the key, or null. */
    protected JSONObject serverRecordByValue(String table, String key, String value) {
        for (Object record : server.data().getJSONArray(table)) {
            // Calling equals on the argument keeps records whose Values lack the key from
            // throwing. The first match is returned.
            if (value.equals(((JSONObject) record).getJSONObject("Values").getString(key))) return (JSONObject) record;
        }
        return null;
    }

    /** Makes the server refuse the app's requests (Success false), as it does once the login has lapsed. */
    protected void refuseRequests() {
        // With the token store empty, every token the app sends is unknown to the server. Nothing
        // here restores the tokens within the test.
        server.data().getJSONObject("Tokens").clear();
    }

    /** Runs the step while the login has lapsed (the server refuses the stored token), then restores it. */
    protected static void whileLoginLapsed(Runnable step) {
        // The stored token is swapped for the literal "expired", so requests made inside step
        // carry a token the server does not hold. The saved token is put back afterwards.
        String token = SPUtil.getString(RuntimeEnvironment.getApplication(), "token");
        SPUtil.put(RuntimeEnvironment.getApplication(), "token", "expired");
        step.run();
        SPUtil.put(RuntimeEnvironment.getApplication(), "token", token);
    }

    protected static void grantLocationPermissions() {
        // Granting on the shadow application makes permission checks pass without any prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected static void grantCameraAndStoragePermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Writes a plain image of the given size into the device's Pictures folder (.png or .jpg). */
    protected static File photo(String name, int width, int height) throws IOException {
        return photo(Environment.DIRECTORY_PICTURES, name, width, height);
    }

    protected static File photo(String folder, String name, int width, int height) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        // mkdirs makes sure the public folder exists in the test's external storage before the
        // write.
        file.getParentFile().mkdirs();
        // The format follows the suffix: ".png" gives png, and any other name (".jpg", ".jpeg")
        // gives jpg. A new TYPE_INT_RGB image has all pixels zero, so it is a plain black picture.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.endsWith(".png") ? "png" : "jpg", file);
        return file;
    }

    /** The map that the screen's map view shows. */
    protected static BaiduMap baiduMap(Activity activity) {
        // The screen must hold a map view with id mv.
        return ((MapView) activity.findViewById(R.id.mv)).getMap();
    }

    protected static void assertMarkerAt(double lat, double lng, Marker marker) {
        // Coordinates must match to within 1e-9 degrees.
        assertEquals(lat, marker.getPosition().latitude, 1e-9);
        assertEquals(lng, marker.getPosition().longitude, 1e-9);
    }
}
