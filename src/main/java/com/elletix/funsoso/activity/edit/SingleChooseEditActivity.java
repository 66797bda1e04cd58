/*
 * Lets the user pick one entry from a server-supplied list or type a value freely, then returns
 * the text to the calling screen. onCreate reads the caller's extras, shows a progress dialog and
 * sends one of three requests chosen by the "type" extra. ItemCallBack parses the reply into
 * infos, ticks the entry whose text equals the incoming value and only then creates the adapter.
 * Row clicks and the edit box share checkedPosition, and confirm returns the edit box text with
 * the caller's position.
 */
package com.elletix.funsoso.activity.edit;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.bean.Info2;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;

import java.util.List;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 单选列表编辑Acitvity
 */
@ContentView(R.layout.activity_chose_edit)
public class SingleChooseEditActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	@ViewInject(R.id.et_value)
	private EditText et_value;
	@ViewInject(R.id.lv_content)
	private ListView lv_content;

	/**
	 * Incoming value; it fills the edit box and is matched against loaded items to preselect a
	 * row.
	 */
	private String value;
	/**
	 * Caller's index, handed back unchanged in confirm so the caller knows which field was edited.
	 */
	private int position;
	private String code;
	/**
	 * Picks the request in getListData: 1, 2 or 3.
	 */
	private int type;

	private ProgressDialog progressDialog;
	private List<Info2> infos;
	private SingleChooseListAdapter adapter;

	// 选中的位置
	private int checkedPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	/**
	 * Order matters: getPutData sets code and type, which getListData needs, and initDialog must
	 * create the dialog that getListData shows.
	 */
	private void init() {
		// 获取数据
		getPutData();
		initDialog();
		getListData();
	}

	/**
	 * 获取数据
	 */
	private void getPutData() {
		Intent intent = getIntent();
		String name = intent.getStringExtra("name");
		value = intent.getStringExtra("value");
		position = intent.getIntExtra("position", 0);
		code = intent.getStringExtra("code");
		type = intent.getIntExtra("type", 0);
		tv_title.setText(name);
		et_value.setText(value);
	}

	/**
	 * 初始化等待框
	 */
	private void initDialog() {
		progressDialog = DialogUtil.getProgressDialog(this, "数据加载中，请稍后...");
	}

	/**
	 * 查询列表的数据
	 */
	private void getListData() {
		progressDialog.show();
		// For any other type no request is sent and the list is never built.
		if (type == 1) {
			HttpUtil.http().getEstateDetailItem(getApplicationContext(), code, null, null,
					new ItemCallBack());
		} else if (type == 2) {
			HttpUtil.http().getBuildDetailItem(getApplicationContext(), code, null,
					new ItemCallBack());
		} else if (type == 3) {
			HttpUtil.http().getDataItem(getApplicationContext(), code, null,
					new ItemCallBack());
		}
	}

	/**
	 * 初始化控件
	 */
	private void initListView() {
		adapter = new SingleChooseListAdapter();
		lv_content.setAdapter(adapter);
		lv_content.setOnItemClickListener(this);
	}

	/**
	 * 确定按钮
	 */
	@Event(R.id.tv_confirm)
	private void confirm(View view) {
		Intent intent = new Intent();
		// The result is the edit box text, trimmed, so a typed value is returned even when no row
		// is ticked.
		intent.putExtra("value", et_value.getText().toString().trim());
		intent.putExtra("position", position);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 选择
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicking a new row ticks it and copies its text into the edit box; clicking the ticked
		// row again unticks it and clears the box.
		if (checkedPosition != position) {
			checkedPosition = position;
			et_value.setText(infos.get(position).getText());
		} else {
			// 取消选中
			checkedPosition = -1;
			et_value.setText("");
		}
		// Redraw so getView ticks only the row at checkedPosition.
		adapter.notifyDataSetChanged();
	}

	// 页面适配器
	private class SingleChooseListAdapter extends BaseAdapter {

		public int getCount() {
			return infos.size();
		}

		public Object getItem(int position) {
			return infos.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.item_edit_chose, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
			}
			// The views are looked up again on every call, even for a reused row, so the holder
			// only serves as the tag.
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.cb_content = (CheckBox) convertView.findViewById(R.id.cb_content);
			Info2 info = infos.get(position);
			// 设置展示内容
			holder.tv_content.setText(info.getText());
			// Exactly one row is ticked, or none when checkedPosition is -1.
			holder.cb_content.setChecked(position == checkedPosition);
			return convertView;
		}
	}

	// 列表优化缓存类
	private class ViewHolder {
		TextView tv_content;
		CheckBox cb_content;
	}

	// 加载数据
	private class ItemCallBack implements CommonCallback<String> {

		public void onCancelled(CancelledException cex) {

		}

		public void onError(Throwable ex, boolean isOnCallback) {
			DialogUtil.alertDialogTwo(SingleChooseEditActivity.this, "获取数据失败！");
		}

		/**
		 * Runs after both success and error, so the dialog closes either way.
		 */
		public void onFinished() {
			progressDialog.dismiss();
		}

		public void onSuccess(String result) {
			JSONObject object = JSON.parseObject(result);
			boolean success = object.getBooleanValue("Success");
			if (success) {
				infos = JSON.parseArray(object.getString("Data"), Info2.class);
				// 获取选择项的位置
				for (int i = 0; i < infos.size(); i++) {
					if (infos.get(i).getText().equals(value)) {
						checkedPosition = i;
					}
				}
				// The adapter is created only here, after infos is set, so getCount and
				// onItemClick never run against a null list.
				initListView();
			} else {
				DialogUtil.alertDialogTwo(SingleChooseEditActivity.this, object.getString("Message"));
			}
		}
	}
}
