/*
 * Shows a server-supplied list with a search box and returns the entry the user ticks. The "flag"
 * extra selects both the request and the result. With flag 0, the "type" extra is sent and the
 * result holds text and value. Otherwise, code and otherValue are sent and the result holds the
 * text plus the caller's position. ItemCallBack stores the full list in allInfos and builds the
 * adapter. The editor listener then narrows infos to matching items. checkedPosition always
 * indexes the list currently shown.
 */
package com.elletix.funsoso.activity.edit;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 单选列表的搜索Activity
 */
@ContentView(R.layout.activity_singlechoose_search)
public class SingleChooseSearchActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	@ViewInject(R.id.et_search)
	private EditText et_search;
	@ViewInject(R.id.lv_content)
	private ListView lv_content;

	/**
	 * 0 selects the type-based request and the text-plus-value result; any other value, including
	 * the -1 default when the extra is missing, selects the code-based path.
	 */
	private int flag;
	private String type;
	private String code;
	/**
	 * Caller's index, echoed back in the result on the non-zero flag path.
	 */
	private int position;
	private String otherValue;

	/**
	 * The list on screen, indexed by checkedPosition; it is either the same object as allInfos or
	 * a filtered subset of it.
	 */
	private List<Info2> infos;
	private List<Info2> allInfos;
	private ProgressDialog progressDialog;
	private EditListAdapter adapter;

	// 选中的位置
	private int checkedPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		// getPutData must run first, because loadListData reads flag, type, code and otherValue
		// from it.
		getPutData();
		progressDialog = DialogUtil.getProgressDialog(this, "数据加载中，请稍后...");
		loadListData();
		// 添加监听
		initEvent();
	}

	/**
	 * 获取数据
	 */
	private void getPutData() {
		Intent intent = getIntent();
		flag = intent.getIntExtra("flag", -1);
		if (flag == 0) {
			// flag=0为人员等相关的信息编辑
			type = intent.getStringExtra("type");
		} else {
			// 其他的相关的信息编辑
			code = intent.getStringExtra("code");
			position = intent.getIntExtra("position", -1);
			otherValue = intent.getStringExtra("otherValue");
		}
		String name = intent.getStringExtra("name");
		tv_title.setText(name);
	}

	/**
	 * 加载数据
	 */
	private void loadListData() {
		progressDialog.show();
		if (flag == 0) {
			HttpUtil.http().getBrokerageClass(getApplicationContext(), type,
					new ItemCallBack());
		} else {
			HttpUtil.http().getDataItem(getApplicationContext(), code, otherValue,
					new ItemCallBack());
		}
	}

	/**
	 * 绑定搜索动作
	 */
	private void initEvent() {
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Returning false for other actions leaves them to the edit box's default
				// handling.
				boolean handled = false;

				// Either the keyboard's search action or a hardware Enter key runs the filter, once
				// the list has loaded.
				if (allInfos != null && (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					// 获取输入的内容
					String value = et_search.getText().toString().trim();
					// 判断是否为空值
					if (!TextUtils.isEmpty(value)) {
						// 搜索列表
						infos = new ArrayList<Info2>();
						// Builds a fresh list, so allInfos itself is never changed by a search.
						for (int i = 0; i < allInfos.size(); i++) {
							String text = allInfos.get(i).getText();
							// An item matches in either direction. For example, the query "A1"
							// keeps the item "A12" because the text contains the query, and the
							// query "A12 room" keeps the item "A12" because the query contains the
							// text.
							if (text.contains(value) || value.contains(text)) {
								// 添加进入集合
								infos.add(allInfos.get(i));
							}
						}
					} else {
						// 加载全部的列表
						infos = allInfos;
					}
					// Positions refer to the list that has just been replaced, so an old index
					// would tick an unrelated item.
					checkedPosition = -1;
					// adapter is non-null here because allInfos is set only in onSuccess, right
					// before initListView creates the adapter.
					adapter.notifyDataSetChanged();
					handled = true;
				}

				return handled;
			}
		});
	}

	// 加载数据事件
	private class ItemCallBack implements CommonCallback<String> {

		/**
		 * A cancelled request shows the same failure alert as an error.
		 */
		public void onCancelled(CancelledException cex) {
			DialogUtil.alertDialogTwo(SingleChooseSearchActivity.this, "数据加载失败！");
		}

		public void onError(Throwable ex, boolean isOnCallback) {
			DialogUtil.alertDialogTwo(SingleChooseSearchActivity.this, "数据加载失败！");
		}

		public void onFinished() {
			progressDialog.dismiss();
		}

		public void onSuccess(String result) {
			JSONObject object = JSON.parseObject(result);
			boolean success = object.getBooleanValue("Success");
			if (success) {
				allInfos = JSON.parseArray(object.getString("Data"), Info2.class);
				// Start unfiltered; infos and allInfos are the same list until a search runs.
				infos = allInfos;
				initListView();
			} else {
				DialogUtil.alertDialogTwo(SingleChooseSearchActivity.this, object.getString("Message"));
			}
		}
	}

	/**
	 * 初始化控件
	 */
	private void initListView() {
		adapter = new EditListAdapter();
		lv_content.setAdapter(adapter);
		lv_content.setOnItemClickListener(this);
	}

	/**
	 * 选择
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicking the ticked row again does nothing, so once a row is ticked, clicks can move the
		// choice but never clear it.
		if (checkedPosition != position) {
			checkedPosition = position;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 确定按钮
	 */
	@Event(R.id.tv_search_confirm)
	private void confirm(View v) {
		// 将数据传送出去
		if (checkedPosition >= 0) {
			// Reached only when a row is ticked; the result reads from infos, the filtered list
			// that checkedPosition indexes.
			Intent intent = new Intent();
			if (flag == 0) {
				// On the flag 0 path the entry's value is returned alongside its display text; the
				// other path returns the text under "value".
				intent.putExtra("text", infos.get(checkedPosition).getText());
				intent.putExtra("value", infos.get(checkedPosition).getValue());
			} else {
				intent.putExtra("value", infos.get(checkedPosition).getText());
				intent.putExtra("position", position);
			}
			setResult(RESULT_OK, intent);
		}
		// Finishes even with nothing ticked; setResult is then never called, so the caller
		// receives RESULT_CANCELED and no data.
		finish();
	}

	// 页面适配器
	private class EditListAdapter extends BaseAdapter {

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
			// Views are found again on each call, so the holder is only the tag and saves no
			// lookups.
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.cb_content = (CheckBox) convertView.findViewById(R.id.cb_content);
			Info2 info = infos.get(position);
			// 设置展示内容
			holder.tv_content.setText(info.getText());
			// Only the row at checkedPosition is ticked; after a search this is -1, so none are.
			holder.cb_content.setChecked(position == checkedPosition);
			return convertView;
		}
	}

	// 列表优化缓存类
	private class ViewHolder {
		TextView tv_content;
		CheckBox cb_content;
	}
}
