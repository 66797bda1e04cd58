/*
 * Shows one record's fields as a list, taken from a local cache keyed by bid or, when no usable
 * cache row exists, from a server request. Users edit fields through separate chooser and input
 * screens. Tapping an editable row starts an editor for a result with request code 0 and the row
 * position. onActivityResult writes the returned value back into listInfo, clears dependent
 * City/ZoneCode/AreaId entries and refreshes the adapter. The adapter reads the listInfo field
 * directly, so replacing the list and notifying is enough to redisplay it. Submission sends the
 * editable entries as key/value pairs, and onDestroy writes the current list back into the cache.
 */
package com.elletix.funsoso.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.activity.edit.DateChooseActivity;
import com.elletix.funsoso.activity.edit.EditTextActivity;
import com.elletix.funsoso.activity.edit.MultipleChooseActivity;
import com.elletix.funsoso.activity.edit.SingleChooseActivity;
import com.elletix.funsoso.activity.edit.SingleChooseEditActivity;
import com.elletix.funsoso.bean.BuildingCacheInfo;
import com.elletix.funsoso.bean.ProjectInfo;
import com.elletix.funsoso.db.BuildingInfoCacheDb;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.elletix.funsoso.utils.ToastUtil;

import java.util.List;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.common.util.KeyValue;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 人员详情界面
 * 
 */
@ContentView(R.layout.activity_personnel_detail)
public class PersonnelDetailActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	@ViewInject(R.id.lv_content)
	private ListView lv_content;
	@ViewInject(R.id.rl_wait)
	private RelativeLayout rl_wait;
	@ViewInject(R.id.bt_confirm)
	private Button bt_confirm;
	/**
	 * 人员信息列表数据源
	 */
	private List<ProjectInfo> listInfo;
	/**
	 * 获取上一个界面传递的数据
	 */
	private String bid;
	/**
	 * 是否正在加载数据
	 */
	private boolean isLoading;
	/**
	 * 与列表listView动态匹配的适配器
	 */
	private PersonnelDetailListAdapter adapter;
	/**
	 * 等待对话框
	 */
	private ProgressDialog progressDialog;
	/**
	 * 提示对话框
	 */
	private AlertDialog.Builder builder;
	/**
	 * 上个界面传递过来的状态名
	 */
	private String stateName;
	/**
	 * 数据库操作
	 */
	private BuildingInfoCacheDb cacheDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	/**
	 * 界面初始化
	 */
	private void init() {
		initTitle();
		// Reads bid and stateName; getPutData calls equals on stateName, so the starting intent
		// must carry that extra.
		getPutData();
		// Must run after getPutData, because both the cache lookup and the server request use bid.
		getListData();
	}
	/**
	 * 获取数据库里的缓存的数据
	 */
	private void getListData() {
		cacheDb=BuildingInfoCacheDb.getInstance();
		BuildingCacheInfo buildingCacheInfo=cacheDb.querySingle(bid);
		// A cache row counts as usable only when its stored JSON is non-empty and is not the
		// literal text null; in any other case the list is fetched from the server.
		if(buildingCacheInfo!=null&&!TextUtils.isEmpty(buildingCacheInfo.getBuildingInfoData())&&!buildingCacheInfo.getBuildingInfoData().equalsIgnoreCase("null")){
			listInfo = JSON.parseArray(buildingCacheInfo.getBuildingInfoData(), ProjectInfo.class);
			initListView();
		}else{
			loadListData();
		}
	}

	/**
	 * 获取上个界面传递的数据
	 */
	private void getPutData() {
		Intent intent = getIntent();
		bid = intent.getStringExtra("bid");
		stateName = intent.getStringExtra("stateName");
		// Only the two status names tested here allow submitting. For any other status the confirm
		// button is greyed out, and click repeats the same test to block submission.
		if (!stateName.equals("未完成") && !stateName.equals("审核退回")) {
			bt_confirm.setBackgroundColor(getResources().getColor(
					android.R.color.darker_gray));
		}
	}
	/**
	 * 加载列表数据
	 */
	private void loadListData() {
		// isLoading stops overlapping requests; onFinished clears it and hides the waiting overlay
		// after success, failure or error alike.
		if (!isLoading) {
			isLoading = true;
			rl_wait.setVisibility(View.VISIBLE);
			HttpUtil.http().agentInfo(getApplicationContext(),bid,
					new CommonCallback<String>() {

						@Override
						public void onSuccess(String result) {
							JSONObject object = JSON.parseObject(result);
							boolean success = object.getBooleanValue("Success");
							if (success) {
								listInfo = JSON.parseArray(object.getString("Data"),
										ProjectInfo.class);
								// On a refresh the adapter already exists and reads the new
								// listInfo through getCount and getView, so a notify is enough. On
								// the first load, initListView creates the adapter.
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									ToastUtil.showToast(
											getApplicationContext(), "数据刷新成功！",Gravity.CENTER);
								} else {
									initListView();
								}
							} else {
								// When Success is false, the server's Message is shown and
								// listInfo keeps its previous contents.
								ToastUtil.showToast(
										getApplicationContext(),
										object.getString("Message"),Gravity.CENTER);
							}
						}

						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
							ToastUtil.showToast(getApplicationContext(),
									"数据加载失败",Gravity.CENTER);
						}

						@Override
						public void onCancelled(CancelledException cex) {

						}

						@Override
						public void onFinished() {
							isLoading = false;
							rl_wait.setVisibility(View.GONE);
						}
					});
		}
	}

	/**
	 * 初始化ListView
	 */
	private void initListView() {
		adapter = new PersonnelDetailListAdapter();
		lv_content.setAdapter(adapter);
		lv_content.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes listInfo directly because the adapter maps rows one to one onto it.
		ProjectInfo info = listInfo.get(position);
		if (info.isIsEdit()) {
			Intent intent = new Intent();
			int ctrType = info.getCtrType();
			intent.putExtra("name", info.getName());
			intent.putExtra("value", info.getValue());
			intent.putExtra("position", position);
			// Every editor receives name, current value, row position and type 3. onActivityResult
			// reads position and value back from the returned intent.
			intent.putExtra("type", 3);
			// A ctrType outside 1, 2, 4, 5, 6 and 7 (for example 3) starts nothing.
			switch (ctrType) {
			case 1:// 单选不可编辑
				String city=getCodeValue("City");
				String zoneCode=getCodeValue("ZoneCode");
				// Zone choices depend on the chosen City, and area choices depend on ZoneCode, so
				// the parent's value is passed as zoneName. When the parent value is empty, a
				// toast is shown and break leaves the switch without starting the chooser.
				if(info.getCode().equalsIgnoreCase("ZoneCode")){
					if(TextUtils.isEmpty(city)){
						ToastUtil.showToast(getApplicationContext(), "未选择城市！",Gravity.CENTER);
						break;
					}else{
						intent.putExtra("zoneName", city);
					}
				}
				if(info.getCode().equalsIgnoreCase("AreaId")){
					if(TextUtils.isEmpty(zoneCode)){
						ToastUtil.showToast(getApplicationContext(), "未选择行政区！",Gravity.CENTER);
						break;
					}else{
						intent.putExtra("zoneName", zoneCode);
					}
				}
				intent.putExtra("code", info.getCode());
				intent.setClass(getApplicationContext(),
						SingleChooseActivity.class);
				startActivityForResult(intent, 0);
				break;
			case 2:// 输入框
				int dataType = info.getDataType();
				intent.putExtra("dataType", dataType);
				intent.setClass(getApplicationContext(), EditTextActivity.class);
				startActivityForResult(intent, 0);
				break;
			// Types 4 and 7 both open the date chooser and differ only in flag, 1 versus 0.
			case 4:// 时间
				intent.setClass(getApplicationContext(),
						DateChooseActivity.class);
				intent.putExtra("flag", 1);
				startActivityForResult(intent, 0);
				break;
			case 5:// 多选
				intent.putExtra("code", info.getCode());
				intent.setClass(getApplicationContext(),
						MultipleChooseActivity.class);
				startActivityForResult(intent, 0);
				break;
			case 6:// 单选可编辑
				intent.putExtra("code", info.getCode());
				intent.setClass(getApplicationContext(),
						SingleChooseEditActivity.class);
				startActivityForResult(intent, 0);
				break;
			case 7:
				intent.setClass(getApplicationContext(),
						DateChooseActivity.class);
				intent.putExtra("flag", 0);
				startActivityForResult(intent, 0);
				break;
			}
		}
	}
	/**
	 * 根据条目的标识key值获取所在条目的值
	 */
	private String getCodeValue(String code) {
		String otherValue = null;
		// Scans the whole list without stopping, so when several entries share a code (compared
		// ignoring case) the last one's value wins. With no match the result is null, which
		// callers treat as empty through TextUtils.isEmpty.
		for (int i = 0; i < listInfo.size(); i++) {
			ProjectInfo info = listInfo.get(i);
			if (code.equalsIgnoreCase(info.getCode())) {
				otherValue = info.getValue();
			}
		}
		return otherValue;
	}

	@Event(value = { R.id.back, R.id.tv_refresh, R.id.bt_confirm })
	private void click(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bt_confirm:
			// Ignored while loading or before any list exists, since confirm iterates listInfo.
			if (!isLoading && listInfo != null) {
				if (!stateName.equals("未完成") && !stateName.equals("审核退回")) {
					DialogUtil.alertDialogOne(this, stateName + "状态下不允许提交数据！");
				} else {
					submit();
				}
			}
			break;
		case R.id.tv_refresh:
			if (!isLoading) {
				// Asks first because a download replaces listInfo, and onDestroy then writes the
				// downloaded list over the locally edited cache.
				new AlertDialog.Builder(this)
						.setMessage("数据下载会覆盖您本地已编辑的数据，您确定要下载数据吗？")
						.setPositiveButton("确定", new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								loadListData();
							}
						}).setNegativeButton("取消", null).create().show();
			}
			break;
		}
	}

	/**
	 * 提交
	 */
	private void submit() {
		// The confirmation builder is created once and reused on later submits.
		if (builder == null) {
			builder = new AlertDialog.Builder(this);
			builder.setMessage("您确定要提交数据吗？")
					.setPositiveButton("确定", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							confirm();
						}
					}).setNegativeButton("取消", null).create();
		}
		builder.show();
	}

	/**
	 * 执行网络请求
	 */
	private void confirm() {
		if (progressDialog == null) {
			progressDialog = DialogUtil.getProgressDialog(this, "数据提交中，请稍后...");
		}
		progressDialog.show();
		// Only editable entries are sent, each as an object with Key set to the code and Value set
		// to the value. For example, an editable City row with a null value becomes {Key: City,
		// Value: ""}.
		JSONArray jsonArray = new JSONArray();
		for (ProjectInfo info : listInfo) {
			if (info.isIsEdit()) {
				JSONObject object = new JSONObject();
				String code = info.getCode();
				String value = info.getValue();
				object.put("Key", code);
				object.put("Value", value == null ? "" : value);
				jsonArray.add(object);
			}
		}
		HttpUtil.http().saveAgent(getApplicationContext(),bid,
				jsonArray.toJSONString(), new CommonCallback<String>() {

					@Override
					public void onSuccess(String result) {
						// The server's Message is shown whether or not the save succeeded; neither
						// listInfo nor the cache is changed here.
						DialogUtil.alertDialogOne(PersonnelDetailActivity.this,
								JSON.parseObject(result).getString("Message"));
					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
						DialogUtil.alertDialogOne(PersonnelDetailActivity.this,
								"数据加载失败！");
					}

					@Override
					public void onCancelled(CancelledException cex) {

					}

					@Override
					public void onFinished() {
						progressDialog.dismiss();
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request code 0 with RESULT_OK are applied, so a cancelled editor leaves
		// the list untouched.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			if (data != null) {
				int position = data.getIntExtra("position", 0);
				String value = data.getStringExtra("value");
				// An unchanged value returns early, so reselecting the same entry does not clear
				// dependent fields.
				if(value.equals(listInfo.get(position).getValue())){
					return;
				}
				// Changing City empties ZoneCode and AreaId, and changing ZoneCode empties AreaId,
				// so dependent choices never refer to an old parent. The dependent codes are
				// matched with exact case here.
				if (listInfo.get(position).getCode().equalsIgnoreCase("City")) {
					for (ProjectInfo info : listInfo) {
						if (info.getCode().equals("ZoneCode")
								|| info.getCode().equals("AreaId")) {
							info.setValue("");
						}
					}
				} else if (listInfo.get(position).getCode()
						.equalsIgnoreCase("ZoneCode")) {
					for (ProjectInfo info : listInfo) {
						if (info.getCode().equals("AreaId")) {
							info.setValue("");
						}
					}
				}
				// The new value is set after the clearing loops, so those loops never blank the
				// edited row itself.
				listInfo.get(position).setValue(value);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 界面标题赋值
	 */
	private void initTitle() {
		tv_title.setText("人员详情");
	}
	@Override
	protected void onDestroy() {
		// Persists the list so edits survive leaving the screen. An existing cache row is updated
		// only when the serialized list differs from it; otherwise a new row is saved under bid.
		// When listInfo is null, nothing is written.
		if(listInfo!=null){
			BuildingCacheInfo info=cacheDb.querySingle(bid);
			if(info!=null){
				String buildingInfoData=info.getBuildingInfoData();
				String listInfoData=JSON.toJSONString(listInfo);
				if(!listInfoData.equals(buildingInfoData)){
					cacheDb.update(bid, new KeyValue("buildingInfoData", listInfoData));
				}
			}else{
				BuildingCacheInfo infoCache=new BuildingCacheInfo();
				infoCache.setBid(bid);
				infoCache.setBuildingInfoData(JSON.toJSONString(listInfo));
				cacheDb.save(infoCache);
			}
		}
		super.onDestroy();
	}
	/**
	 * 人员信息显示加载适配器
	 * 
	 */
	private class PersonnelDetailListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return listInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are not used, so every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are reused through convertView, with the holder stored as its tag; the two
			// TextViews are still looked up on every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.item_project_info, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_value = (TextView) convertView
					.findViewById(R.id.tv_value);
			ProjectInfo info = listInfo.get(position);
			holder.tv_name.setText(info.getName());
			holder.tv_value.setText(info.getValue());
			return convertView;
		}
	}

	private class ViewHolder {
		TextView tv_name;
		TextView tv_value;
	}
}
