/*
 * Checks the editor screens opened from a task's info tab: number text, date, multiple choice,
 * single choice and choice-or-type. Each editor is started by tapping a field by its displayed
 * name. The editor's result is handed back to the task screen, and the value is then read from the
 * field list. The city, zone and area choices are tied together: clearing or changing an upper one
 * clears what depends on it, and the choice also decides the upload address that goes to the
 * submit screen.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.activity.edit.DateChooseActivity;
import com.elletix.funsoso.activity.edit.EditTextActivity;
import com.elletix.funsoso.activity.edit.MultipleChooseActivity;
import com.elletix.funsoso.activity.edit.SingleChooseActivity;
import com.elletix.funsoso.activity.edit.SingleChooseEditActivity;
import com.elletix.funsoso.fragment.ProjectInfoFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Each editor a field's CtrType names, and what it hands back to the info tab. */
public class EditorsTest extends TaskScreensBase {

    /**
     * Both fields are set by openTask(int), which every test must call before using the helpers
     * below.
     */
    private MyTaskDetailActivity detail;
    private ListView fields;

    private void openTask(int position) {
        // Signs in again for each test and opens the task at the given position of the task list.
        detail = openTask(signIn("zhangsan"), position).get();
        fields = infoList(detail);
    }

    private <T extends Activity> T edit(String name, Class<T> editor) {
        // The tap must start the editor right away, since next() takes the started intent without
        // waiting.
        tapField(fields, name);
        return next(detail, editor);
    }

    /** Edits a field with the single choice screen: taps a row, confirms; returns the rows offered. */
    private List<String> choose(String name, int row) {
        tapField(fields, name);
        // The single choice screen is awaited, driven and handed back by chooseRow, which returns
        // the rows it offered.
        return chooseRow(detail, SingleChooseActivity.class, row);
    }

    private void confirm(Activity editor, int id) {
        editor.findViewById(id).performClick();
        // handBack asserts that the editor finished, so the button pressed must be one that closes
        // it with a result.
        handBack(detail, editor);
    }

    @Test
    public void cityZoneAndAreaChoicesCascade() {
        openTask(0);
        // tapping the checked city unchecks it: the city and what hangs on it are cleared
        assertEquals(Arrays.asList("北京市", "天津市"), choose("城市", 0));
        assertEquals("", field(fields, "城市"));
        assertEquals("", field(fields, "行政区"));
        assertEquals("", field(fields, "片区"));
        tapField(fields, "行政区");
        assertEquals("未选择城市！", ShadowToast.getTextOfLatestToast());
        tapField(fields, "片区");
        assertEquals("未选择行政区！", ShadowToast.getTextOfLatestToast());
        // Neither tap above started a screen: each was stopped by its toast.
        assertNull(shadowOf(detail).getNextStartedActivity());

        choose("城市", 1);
        // Tianjin's two districts are offered, and the second is taken. Its one area is then
        // offered and chosen.
        assertEquals(Arrays.asList("和平区", "河西区"), choose("行政区", 1));
        assertEquals(Collections.singletonList("友谊路"), choose("片区", 0));
        assertEquals("河西区", field(fields, "行政区"));
        assertEquals("友谊路", field(fields, "片区"));
        // Changing the district keeps the city but clears the area, which belongs to the old
        // district.
        choose("行政区", 0);
        assertEquals("天津市", field(fields, "城市"));
        assertEquals("和平区", field(fields, "行政区"));
        assertEquals("", field(fields, "片区"));

        // the new city's upload address goes with the estate to the submit screen
        find(fragment(detail, ProjectInfoFragment.class), R.id.bt_confirm).performClick();
        // The expected address is the server base with "api/v2/" replaced by an upload path for
        // the chosen city. The info tab's confirm sends it as the "http" extra.
        assertEquals(server.apiBase().replace("api/v2/", "upload/120100"),
                shadowOf(detail).getNextStartedActivity().getStringExtra("http"));
    }

    @Test
    public void numberDateMultipleAndChoiceOrTypeEditors() {
        openTask(1);
        EditTextActivity number = edit("楼栋数", EditTextActivity.class);
        EditText box = number.findViewById(R.id.et_one);
        // The number field opens the text editor with numeric input. The value " 8 " comes back
        // trimmed.
        assertEquals(InputType.TYPE_CLASS_NUMBER, box.getInputType());
        box.setText(" 8 ");
        confirm(number, R.id.tv_confirm);
        assertEquals("8", field(fields, "楼栋数"));

        DateChooseActivity date = edit("查勘日期", DateChooseActivity.class);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // A date field with no value opens on today's date, in yyyy-MM-dd, and confirming keeps
        // it.
        assertEquals(today, text(date, R.id.tv_date));
        confirm(date, R.id.tv_confirm);
        assertEquals(today, field(fields, "查勘日期"));
        date = edit("竣工日期", DateChooseActivity.class);
        TextView day = date.findViewById(R.id.tv_date);
        assertEquals("", day.getText().toString());
        day.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month 4 is May, shown as "2010-05-20".
        picker.updateDate(2010, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the picker's posted button work, so the chosen date reaches tv_date before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2010-05-20", day.getText().toString());
        confirm(date, R.id.tv_confirm);
        assertEquals("2010-05-20", field(fields, "竣工日期"));

        MultipleChooseActivity multiple = edit("配套设施", MultipleChooseActivity.class);
        ListView lv = waitForAdapter(multiple.findViewById(R.id.lv_content));
        tapRow(lv, 0);
        tapRow(lv, 3);
        confirm(multiple, R.id.tv_confirm);
        // Rows 0 and 3 are joined with a bare comma, in row order.
        assertEquals("幼儿园,医院", field(fields, "配套设施"));
        // opened again, the field's items are ticked; unticking one leaves the other
        multiple = edit("配套设施", MultipleChooseActivity.class);
        ListView again = waitForAdapter(multiple.findViewById(R.id.lv_content));
        // Reopened, both earlier items start ticked, so tapping row 0 unticks it and leaves only
        // "医院".
        tapRow(again, 0);
        confirm(multiple, R.id.tv_confirm);
        assertEquals("医院", field(fields, "配套设施"));

        SingleChooseEditActivity either = edit("开发商", SingleChooseEditActivity.class);
        ListView offered = waitForAdapter(either.findViewById(R.id.lv_content));
        EditText typed = either.findViewById(R.id.et_value);
        tapRow(offered, 2);
        // Tapping an offered row copies its text into the typed box, so the box is what the
        // confirm uses.
        assertEquals("长安建设", typed.getText().toString());
        typed.setText(" 自建 ");
        confirm(either, R.id.tv_confirm);
        // The typed value " 自建 " replaces the choice and is trimmed.
        assertEquals("自建", field(fields, "开发商"));
    }
}
