/*
 * Lets the user tick any number of items from a list fetched from the server, then returns them as
 * one comma-separated string. The "type" extra chooses among three HttpUtil requests, each sent
 * with the "code" extra. ItemCallBack parses the reply into infos and then builds the list. The
 * map from row index to ticked state holds the selection: initListView seeds it from the passed
 * value, getView records false for rows it draws first, row clicks flip entries, and getValue
 * joins the ticked texts.
 */
package com.elletix.funsoso.activity.edit;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.bean.Info2;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_single_choose)
public class MultipleChooseActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	@ViewInject(R.id.lv_content)
	private ListView lv_content;
	private int position;

	private String value;
	private String code;
	private int type;
	
	private List<Info2> infos;
	/**
	 * Maps row index to ticked state. A row that was never drawn or preselected has no entry and
	 * counts as unticked.
	 */
	private Map<Integer, Boolean> map = new HashMap<>();
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	private void init() {
		getPutData();
		loadData();
	}
	
	ProgressDialog progressDialog;
	
	private void loadData() {
		// Created once and then reused by later loads.
		if (progressDialog == null) {
			progressDialog = DialogUtil.getProgressDialog(this, "数据加载中，请稍后...");
		}
		progressDialog.show();
		// For any type other than 1, 2 or 3 no request is sent, and the dialog stays shown because
		// only the callback's onFinished dismisses it.
		if (type == 1) {
			HttpUtil.http().getEstateDetailItem(getApplicationContext(), code, null, null, new ItemCallBack());
		} else if (type == 2) {
			HttpUtil.http().getBuildDetailItem(getApplicationContext(), code, null, new ItemCallBack());
		} else if (type == 3) {
			HttpUtil.http().getDataItem(getApplicationContext(), code, null, new ItemCallBack());
		}
	}
	
	/**
	 * The dialog cannot be cancelled, and its only button closes this screen without setting a
	 * result, so the caller gets no value.
	 */
	private void showFailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示").setMessage("数据加载失败！").setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
		}).setCancelable(false).create().show();
	}

	private void initListView() {
		if (!TextUtils.isEmpty(value)) {
			for (int i = 0; i < infos.size(); i++) {
				// Matching is by whole item of the comma-separated value, e.g. value "A,B"
				// preselects the items "A" and "B" but not "AB".
				if (Arrays.asList(value.split(",")).contains(infos.get(i).getText())) {
					map.put(i, true);
				}
			}
		}
		MultipleListAdapter adapter = new MultipleListAdapter();
		lv_content.setAdapter(adapter);
		lv_content.setOnItemClickListener(this);
	}
	
	private class MultipleListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return infos.size();
		}

		@Override
		public Object getItem(int position) {
			return infos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_edit_chose, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
			}
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.cb_content = (CheckBox) convertView.findViewById(R.id.cb_content);
			holder.tv_content.setText(infos.get(position).getText());
			// Preselected rows keep their true entry. A row first seen here is stored as false, so
			// later clicks and getValue find an entry for it.
			if (map.containsKey(position)) {
				holder.cb_content.setChecked(map.get(position));
			} else {
				holder.cb_content.setChecked(false);
				map.put(position, false);
			}
			return convertView;
		}
	}
	
	private class ViewHolder {
		TextView tv_content;
		CheckBox cb_content;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Flips the clicked row's checkbox directly and updates the map in step, so the list needs
		// no redraw.
		CheckBox cb_content = (CheckBox) view.findViewById(R.id.cb_content);
		boolean checked = cb_content.isChecked();
		cb_content.setChecked(!checked);
		map.put(position, !checked);
	}
	
	/**
	 * Walks the map in HashMap iteration order, which Java does not tie to row order. The trailing
	 * comma is cut off, so ticked "A" and "B" give "A,B"; with nothing ticked the result is the
	 * empty string.
	 */
	private String getValue() {
		String values = "";
		Iterator<Map.Entry<Integer, Boolean>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, Boolean> entry = iterator.next();
			Integer key = entry.getKey();
			Boolean checked = entry.getValue();
			if (checked) {
				String text = infos.get(key).getText();
				values += text + ",";
			}
		}
		if (values.length() > 0) {
			values = values.substring(0, values.length()-1);
		}
		return values;
	}
	
	private void getPutData() {
		Intent intent = getIntent();
		type = intent.getIntExtra("type", 0);
		// Not used here except to be sent back with the result so the caller can match it to its
		// field.
		position = intent.getIntExtra("position", 0);
		String name = intent.getStringExtra("name");
		code = intent.getStringExtra("code");
		value = intent.getStringExtra("value");
		tv_title.setText(name);
	}
	
	@Event(R.id.tv_confirm)
	private void click(View v) {
		switch (v.getId()) {
		case R.id.tv_confirm:
			Intent intent = new Intent();
			intent.putExtra("value", getValue());
			intent.putExtra("position", position);
			setResult(RESULT_OK, intent);
			finish();
			break;

		default:
			break;
		}
	}

	private class ItemCallBack implements CommonCallback<String> {
		@Override
		public void onSuccess(String result) {
			// The reply is an object with Success, Message and Data fields; Data holds the item
			// array parsed into Info2.
			JSONObject object = JSON.parseObject(result);
			boolean success = object.getBooleanValue("Success");
			if (success) {
				infos = JSON.parseArray(object.getString("Data"), Info2.class);
				initListView();
			} else {
				// On a server-reported failure the list is not built, and the screen stays open
				// under the message dialog.
				DialogUtil.alertDialogTwo(MultipleChooseActivity.this, object.getString("Message"));
			}
		}
		@Override
		public void onError(Throwable ex, boolean isOnCallback) {
			showFailDialog();
		}
		@Override
		public void onFinished() {
			// Called after success, error or cancel alike, so the progress dialog closes in every
			// outcome.
			progressDialog.dismiss();
		}
		@Override
		public void onCancelled(CancelledException cex) {
			showFailDialog();
		}
	}
}
