/*
 * Edits a single text field for the caller. The title, starting text and keyboard type come from
 * the launching intent, and confirm returns the trimmed text together with the caller's position
 * index. dataType 2 selects a number keyboard and 3 a decimal one; any other value keeps the
 * layout's input type.
 */
package com.elletix.funsoso.activity.edit;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_edit_text)
public class EditTextActivity extends BaseActivity {

	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	@ViewInject(R.id.et_one)
	private EditText et_one;
	
	private int position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		getPutData();
	}

	private void getPutData() {
		Intent intent = getIntent();
		String text = intent.getStringExtra("name");
		String value = intent.getStringExtra("value");
		int dataType = intent.getIntExtra("dataType",0);
		if (dataType == 2) {
			et_one.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (dataType == 3) {
			et_one.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		// Defaults to -1 when the caller passes no position; it is returned unchanged so the
		// caller can tell which field was edited.
		position = intent.getIntExtra("position", -1);
		tv_title.setText(text);
		if (!TextUtils.isEmpty(value)) {
			et_one.setText(value);
			// Puts the cursor after the existing text, e.g. a value of length 5 places it at index
			// 5.
			et_one.setSelection(value.length());
		}
	}
	
	@Event(R.id.tv_confirm)
	private void click(View v) {
		switch (v.getId()) {
		case R.id.tv_confirm:
			// Leading and trailing spaces are dropped; an empty field returns an empty string, not
			// null.
			String value = et_one.getText().toString().trim();
			Intent intent = new Intent();
			intent.putExtra("value", value);
			intent.putExtra("position", position);
			setResult(RESULT_OK, intent);
			finish();
			break;

		default:
			break;
		}
	}
}
