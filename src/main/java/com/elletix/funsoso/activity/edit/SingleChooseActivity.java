/*
 * Lets the user pick at most one item from a server-fetched list and returns its text, plus its
 * http field for some types. init reads the intent extras, creates the progress dialog, then sends
 * one of three requests chosen by type, passing code and zoneName, and fcType for type 1.
 * ItemCallBack parses the reply and preselects the item whose text equals the passed value. Only
 * then does it build the adapter, so the adapter never reads infos before it is set. Row clicks
 * set or clear checkedPosition, and confirm sends an empty string when it is -1.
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

@ContentView(R.layout.activity_single_choose)
public class SingleChooseActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	@ViewInject(R.id.lv_content)
	private ListView lv_content;
	
	private int position;
	private int type;
	private String code;
	private String zoneName;
	private String value;
	private String fcType;
	
	private List<Info2> infos;
	private SingleChooseListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	private void init() {
		getPutData();
		// initDialog must run before getListData, which shows the dialog right away.
		initDialog();
		getListData();
	}

	private void getPutData() {
		Intent intent = getIntent();
		String name = intent.getStringExtra("name");
		value = intent.getStringExtra("value");
		position = intent.getIntExtra("position", 0);
		code = intent.getStringExtra("code");
		zoneName = intent.getStringExtra("zoneName");
		type = intent.getIntExtra("type", 0);
		fcType = intent.getStringExtra("fcType");
		tv_title.setText(name);
	}
	
	/**初始化加载对话框*/
	private void initDialog() {
		progressDialog = DialogUtil.getProgressDialog(this, "数据加载中，请稍后...");
	}
	
	private void getListData() {
		progressDialog.show();
		//按类型请求不同的数据项
		if (type == 1) {
			HttpUtil.http().getEstateDetailItem(getApplicationContext(), code, fcType, zoneName, new ItemCallBack());
		} else if (type == 2) {
			HttpUtil.http().getBuildDetailItem(getApplicationContext(), code, zoneName, new ItemCallBack());
		} else if (type == 3) {
			HttpUtil.http().getDataItem(getApplicationContext(), code,zoneName, new ItemCallBack());
		}
	}
	
	private void initListView() {
		adapter = new SingleChooseListAdapter();
		lv_content.setAdapter(adapter);
		lv_content.setOnItemClickListener(this);
	}
	
	@Event(R.id.tv_confirm)
	private void confirm(View view) {
		Intent intent = new Intent();
		// A checkedPosition of -1 means nothing is chosen, so an empty string is returned instead
		// of indexing the list.
		intent.putExtra("value",checkedPosition >= 0 ? infos.get(checkedPosition).getText():"");
		intent.putExtra("position", position);
		//类型3或城市项时需要同时返回http
		if (type == 3 || (type == 1 && code.equals("City"))) {
			intent.putExtra("http",checkedPosition >= 0 ? infos.get(checkedPosition).getHttp():"");
		}
		setResult(RESULT_OK,intent);
		finish();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckBox cb_content = (CheckBox) view.findViewById(R.id.cb_content);
		// Clearing the ticked row changes only that checkbox, so no redraw is done. Picking
		// another row redraws so the old row's tick disappears.
		if (cb_content.isChecked()) {
			cb_content.setChecked(false);
			checkedPosition = -1;
		} else {
			cb_content.setChecked(true);
			checkedPosition = position;
			adapter.notifyDataSetChanged();
			
		}
	}
	
	private class SingleChooseListAdapter extends BaseAdapter {
		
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
			Info2 info = infos.get(position);
			holder.tv_content.setText(info.getText());
			// Reset on every bind because a recycled view keeps the previous row's checkbox state.
			holder.cb_content.setChecked(position == checkedPosition);
			return convertView;
		}
	}
	
	/**
	 * -1 means no selection; it stays -1 after loading when no item's text equals value.
	 */
	private int checkedPosition = -1;
	private ProgressDialog progressDialog;
	
	private class ItemCallBack implements CommonCallback<String> {
		@Override
		public void onSuccess(String result) {
			JSONObject object = JSON.parseObject(result);
			boolean success = object.getBooleanValue("Success");
			if (success) {
				infos = JSON.parseArray(object.getString("Data"), Info2.class);
				// The loop does not break, so the last item with matching text wins.
				for (int i = 0; i < infos.size(); i++) {
					if (infos.get(i).getText().equals(value)) {
						checkedPosition = i;
					}
				}
				initListView();
			} else {
				DialogUtil.alertDialogTwo(SingleChooseActivity.this, object.getString("Message"));
			}
		}
		@Override
		public void onError(Throwable ex, boolean isOnCallback) {
			// The screen stays open under the error dialog and no list is built.
			DialogUtil.alertDialogTwo(SingleChooseActivity.this, "获取数据失败！");
		}
		@Override
		public void onFinished() {
			progressDialog.dismiss();
		}
		@Override
		public void onCancelled(CancelledException cex) {}
	}
	
	private class ViewHolder {
		TextView tv_content;
		CheckBox cb_content;
	}
}
