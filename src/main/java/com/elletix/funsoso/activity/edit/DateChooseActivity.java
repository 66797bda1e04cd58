/*
 * Date screen started for a result. init reads the extras once after injection and shows the
 * incoming date, today, or nothing. Tapping the date opens a DatePickerDialog seeded from the
 * shown text. Confirm returns the shown text and the caller's position. One shared yyyy-MM-dd
 * formatter both formats and parses, so the shown text, the picker's start date and the returned
 * value always share that form.
 */
package com.elletix.funsoso.activity.edit;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 日期选择：显示传入的 "value"；没有值时 "flag" 为 1 默认今天，为 0 不设日期。
 * 确定返回 RESULT_OK，"value" 为 yyyy-MM-dd 日期文本（未选择时为 ""），"position" 原样返回。
 */
@ContentView(R.layout.activity_date_choose)
public class DateChooseActivity extends BaseActivity {

    @ViewInject(R.id.tv_title)
    private TextView tv_title;
    @ViewInject(R.id.tv_date)
    private TextView tv_date;

    /**
     * Index of the caller's row being edited, or -1 when the extra is missing; it is only echoed
     * back so the caller knows which row to update.
     */
    private int position;
    /**
     * The locale is fixed so the output does not depend on device settings; the same instance
     * formats display text and parses it back.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run after super.onCreate, because the injected views are still null before
        // that.
        init();
    }

    private void init() {
        Intent intent = getIntent();
        tv_title.setText(intent.getStringExtra("name"));
        position = intent.getIntExtra("position", -1);
        String value = intent.getStringExtra("value");
        // A non-empty value wins over the flag; with no value and flag 0 or missing, the code
        // leaves the date text as the layout set it.
        if (!TextUtils.isEmpty(value)) {
            tv_date.setText(value);
        } else if (intent.getIntExtra("flag", 0) == 1) {
            //默认当前日期
            tv_date.setText(format.format(Calendar.getInstance().getTime()));
        }
    }

    @Event({R.id.back, R.id.tv_date, R.id.tv_confirm})
    private void click(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.tv_date:
                showDatePicker();
                break;
            case R.id.tv_confirm:
                Intent intent = new Intent();
                // Returns exactly what is displayed, so a field never filled yields an empty
                // string.
                intent.putExtra("value", tv_date.getText().toString());
                intent.putExtra("position", position);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * 日期选择框，从已显示的日期（没有则今天）开始
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        String date = tv_date.getText().toString();
        // Text that does not parse leaves the calendar at today; the exception is only logged.
        if (!TextUtils.isEmpty(date)) {
            try {
                calendar.setTime(format.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar chosen = Calendar.getInstance();
                // set keeps the current time of day, which the yyyy-MM-dd pattern then drops.
                chosen.set(year, month, dayOfMonth);
                tv_date.setText(format.format(chosen.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
