/*
 * Shows an editable list of brokerage data fields for the record named by the host activity's
 * "eid" extra. The list comes from the local cache when a usable entry exists, and otherwise from
 * the brokerage request. The rows live in listInfo, which the adapter, the click handlers and the
 * result handler all share; any Lat and Lng rows are taken out of the list and kept in the lat and
 * lng fields. Tapping an editable row opens an editor chosen by its control type, and
 * onActivityResult writes the returned value back. onDestroy saves the list and position to the
 * cache.
 */
package com.elletix.funsoso.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseFragment;
import com.elletix.funsoso.R;
import com.elletix.funsoso.activity.AgentSubmitActivity;
import com.elletix.funsoso.activity.LoadAgentImageActivity;
import com.elletix.funsoso.activity.MapActivity;
import com.elletix.funsoso.activity.edit.DateChooseActivity;
import com.elletix.funsoso.activity.edit.EditTextActivity;
import com.elletix.funsoso.activity.edit.MultipleChooseActivity;
import com.elletix.funsoso.activity.edit.SingleChooseActivity;
import com.elletix.funsoso.activity.edit.SingleChooseEditActivity;
import com.elletix.funsoso.activity.edit.SingleChooseSearchActivity;
import com.elletix.funsoso.bean.PositionCacheInfo;
import com.elletix.funsoso.bean.ProjectInfo;
import com.elletix.funsoso.bean.ProjectInfoCache;
import com.elletix.funsoso.db.ProjectInfoCacheDb;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.elletix.funsoso.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 经纪资料基本信息界面
 */
@ContentView(R.layout.fragment_project_info)
public class AgentProjectInfoFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * The eid, tid, fcType and stateName values come from the host intent. The lat, lng and http
	 * values come from the cache, the network reply or the map and city editors.
	 */
	private String lat, lng, eid, tid, http, fcType, stateName;
	@ViewInject(R.id.lv_content) private ListView lv_content;
	@ViewInject(R.id.bt_confirm) private Button bt_confirm;
	@ViewInject(R.id.rl_wait) private RelativeLayout rl_wait;
	private AgentInfoListAdapter adapter;
	private List<ProjectInfo> listInfo;
	/**
	 * Set while a request is running. It stops a second request from starting and makes click
	 * ignore every button.
	 */
	private boolean isLoading;
	/**
	 * Assigned in getListData. onDestroy uses it only when listInfo is non-null, and listInfo is
	 * only ever set after this assignment.
	 */
	private ProjectInfoCacheDb cacheDb;

	public AgentProjectInfoFragment(){
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}

	/**
	 * getPutData must run first because getListData looks up the cache by eid.
	 */
	private void init() {
		getPutData();
		getListData();
	}

	/**
	 * A cache hit needs data that is neither empty nor the literal text "null", so a cached null
	 * list falls through to the network load. A cached list was saved from listInfo, so it already
	 * has no Lat or Lng rows, and the coordinates come back from the separate position JSON.
	 */
	private void getListData() {
		cacheDb = ProjectInfoCacheDb.getInstance();
		ProjectInfoCache projectInfoCache = cacheDb.querySingle(eid);
		if(projectInfoCache != null && !TextUtils.isEmpty(projectInfoCache.getProjectInfoData())
				&& !projectInfoCache.getProjectInfoData().equalsIgnoreCase("null")){
			String projectInfoData = projectInfoCache.getProjectInfoData();
			listInfo = JSON.parseArray(projectInfoData, ProjectInfo.class);
			String position = projectInfoCache.getPosition();
			PositionCacheInfo positionCacheInfo = JSON.parseObject(position, PositionCacheInfo.class);
			lat = positionCacheInfo.getLat();
			lng = positionCacheInfo.getLng();
			http = positionCacheInfo.getHttp();
			initListView();
		}else{
			loadListData();
		}
	}
	/**
	 * Only one request runs at a time, and the wait overlay covers the list until onFinished.
	 * Calling this again after the list is shown refreshes the same adapter and shows a refresh
	 * toast instead of building a new one.
	 */
	public void loadListData() {
		if (!isLoading) {
			isLoading = true;
			rl_wait.setVisibility(View.VISIBLE);
			HttpUtil.http().brokerage(getContext(), eid, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String result) {
					JSONObject object = JSON.parseObject(result);
					boolean success = object.getBooleanValue("Success");
					if (success) {
						// The reply keeps the field list under Data.List and the image base under
						// Data.Http.
						List<ProjectInfo> infos = JSON.parseArray(object.getJSONObject("Data").getString("List"), ProjectInfo.class);
						http = object.getJSONObject("Data").getString("Http");
						// Replaces listInfo with a new list. Because the adapter reads the field
						// on every call, notifyDataSetChanged is enough to show it.
						getListInfo(infos);
						if(adapter != null){
							adapter.notifyDataSetChanged();
							ToastUtil.showToast(getContext(), "数据刷新成功！", Gravity.CENTER);
						}else{
							initListView();
						}
					} else {
						// On a failed reply the server Message is shown and any existing list is
						// left as it was.
						ToastUtil.showToast(getContext(), object.getString("Message"), Gravity.CENTER);
					}
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					ToastUtil.showToast(getContext(), "数据加载失败", Gravity.CENTER);
				}

				@Override
				public void onCancelled(CancelledException cex) {
				}

				@Override
				public void onFinished() {
					// Runs after success, error or cancel, so the flag and the overlay are always
					// reset.
					isLoading = false;
					rl_wait.setVisibility(View.GONE);
				}
			});
		}

	}

	private void initListView() {
		adapter = new AgentInfoListAdapter();
		lv_content.setAdapter(adapter);
		lv_content.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter shows listInfo in order, so the clicked position is also the list index.
		ProjectInfo info = listInfo.get(position);
		if(info.isIsEdit()){
			Intent intent = new Intent();
			int ctrType = info.getCtrType();
			intent.putExtra("name",info.getName());
			intent.putExtra("value",info.getValue());
			intent.putExtra("position",position);
			// Every editor gets the row position, and onActivityResult reads "position" back to
			// know which row to update.
			intent.putExtra("type",3);
			// Rows whose control type is not listed here open nothing.
			switch (ctrType){
				case 1:
					// The chooser works as a cascade: ZoneCode needs a City and AreaId needs a
					// ZoneCode, and the parent value is passed as zoneName. A break inside these
					// checks leaves the switch, so no screen opens.
					String city = getCodeValue("City");
					String zoneCode = getCodeValue("ZoneCode");
					if(info.getCode().equalsIgnoreCase("ZoneCode")){
						if(TextUtils.isEmpty(city)){
							ToastUtil.showToast(getContext(),"未选择城市！",Gravity.CENTER);
							break;
						}else{
							intent.putExtra("zoneName",city);
						}
					}
					if(info.getCode().equalsIgnoreCase("AreaId")){
						if(TextUtils.isEmpty(zoneCode)){
							ToastUtil.showToast(getContext(),"未选择行政区！",Gravity.CENTER);
							break;
						}else{
							intent.putExtra("zoneName",zoneCode);
						}
					}
					intent.putExtra("code",info.getCode());
					intent.setClass(getContext(), SingleChooseActivity.class);
					startActivityForResult(intent,0);
					break;
				case 2:
					int dataType = info.getDataType();
					intent.putExtra("dataType",dataType);
					intent.setClass(getContext(),EditTextActivity.class);
					startActivityForResult(intent,0);
					break;
				case 3:
					// ParentId can only be chosen once BrokerageClass has a value, which is passed
					// as otherValue.
					if(info.getCode().equals("ParentId")){
						String brokerageClass = getCodeValue("BrokerageClass");
						if(TextUtils.isEmpty(brokerageClass)){
							ToastUtil.showToast(getContext(),"未选择机构类别",Gravity.CENTER);
							break;
						}else{
							intent.putExtra("otherValue",brokerageClass);
						}
					}
					intent.putExtra("code",info.getCode());
					intent.setClass(getContext(), SingleChooseSearchActivity.class);
					intent.putExtra("flag",1);
					startActivityForResult(intent,0);
					break;
				// Cases 4 and 7 open the same date screen and differ only in flag, 1 or 0.
				case 4:
					intent.setClass(getContext(),DateChooseActivity.class);
					intent.putExtra("flag",1);
					startActivityForResult(intent,0);
					break;
				case 5:
					intent.putExtra("code",info.getCode());
					intent.setClass(getContext(),MultipleChooseActivity.class);
					startActivityForResult(intent,0);
					break;
				case 6:
					intent.putExtra("code",info.getCode());
					intent.setClass(getContext(),SingleChooseEditActivity.class);
					startActivityForResult(intent,0);
					break;
				case 7:
					intent.setClass(getContext(),DateChooseActivity.class);
					intent.putExtra("flag",0);
					startActivityForResult(intent,0);
					break;
			}
		}
	}

	/**
	 * Compares codes without regard to case and returns the value of the last matching row, or
	 * null when none matches. For example, rows "city"=A and "City"=B give B.
	 */
	private String getCodeValue(String code){
		String otherValue = null;
		for(int i = 0;i<listInfo.size();i++){
			ProjectInfo info = listInfo.get(i);
			if(code.equalsIgnoreCase(info.getCode())){
				otherValue = info.getValue();
			}
		}
		return otherValue;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 0){
			if(resultCode == Activity.RESULT_OK&&data!=null){
				int position = data.getIntExtra("position",0);
				String value = data.getStringExtra("value");
				// Every child screen is started with request code 0, so results are told apart by
				// result code: RESULT_OK carries an edited row value, 1 carries map
				// coordinates and 100 is passed on to the activity. If "position" is missing, row
				// 0 is updated.
				if(!value.equals(listInfo.get(position).getValue())){
					// Nothing changes when the returned value equals the current one. A real
					// change clears the rows that depend on it. Changing City from A to B blanks
					// ZoneCode and AreaId and takes the new http from the result, changing
					// ZoneCode blanks AreaId, and changing BrokerageClass blanks ParentId, so
					// those choices must be made again.
					if(listInfo.get(position).getCode().equalsIgnoreCase("City")){
						for(ProjectInfo info:listInfo){
							if(info.getCode().equals("ZoneCode")||info.getCode().equals("AreaId")){
								info.setValue("");
							}
						}
						http = data.getStringExtra("http");
					}else if(listInfo.get(position).getCode().equalsIgnoreCase("ZoneCode")){
						for(ProjectInfo info:listInfo){
							if(info.getCode().equals("AreaId")){
								info.setValue("");
							}
						}
					}else if (listInfo.get(position).getCode().equals("BrokerageClass")){
						for(ProjectInfo info:listInfo){
							if(info.getCode().equals("ParentId")){
								info.setValue("");
							}
						}
					}
					listInfo.get(position).setValue(value);
					adapter.notifyDataSetChanged();
				}
			}
			// The map screen reports its chosen coordinates with this result code.
			if(resultCode == 1&&data!=null){
				lat = data.getStringExtra("lat");
				lng = data.getStringExtra("lng");
			}
			// Passed on as result 1 of the host activity.
			if(resultCode == 100){
				getActivity().setResult(1);
			}
		}
	}

	/**
	 * Rebuilds listInfo without the Lat and Lng rows and keeps their values in fields. If a code
	 * repeats, the last value wins, and the other rows keep their order.
	 */
	private void getListInfo(List<ProjectInfo> infos){
		listInfo = new ArrayList<>();
		for(int i = 0;i<infos.size();i++){
			ProjectInfo info = infos.get(i);
			if(info.getCode().equals("Lat")||info.getCode().equals("Lng")){
				if(info.getCode().equals("Lat")){
					lat = info.getValue();
				}
				if(info.getCode().equals("Lng")){
					lng = info.getValue();
				}
			}else{
				listInfo.add(info);
			}
		}
	}
	/**
	 * Outside the two state names checked here the confirm button is only greyed out, not
	 * disabled. click checks the state again.
	 */
	private void getPutData() {
		eid = getActivity().getIntent().getStringExtra("eid");
		tid = getActivity().getIntent().getStringExtra("tid");
		fcType = getActivity().getIntent().getStringExtra("fcType");
		stateName = getActivity().getIntent().getStringExtra("stateName");
		if(!("未完成".equals(stateName)||"审核退回".equals(stateName))){
			bt_confirm.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
		}
	}

	/**
	 * Saves only if a list was loaded. An existing cache row has each column updated only when its
	 * new JSON differs; otherwise a new row is saved with both columns.
	 */
	@Override
	public void onDestroy() {
		if(listInfo != null){
			ProjectInfoCache info = cacheDb.querySingle(eid);
			if(info != null){
				String position = info.getPosition();
				String projectInfoData = info.getProjectInfoData();
				String positionJson = JSON.toJSONString(new PositionCacheInfo(lat,lng,http));
				if(!positionJson.equals(position)){
					cacheDb.update(eid,new KeyValue("position",positionJson));
				}
				String listInfoJson = JSON.toJSONString(listInfo);
				if(!listInfoJson.equals(projectInfoData)){
					cacheDb.update(eid,new KeyValue("projectInfoData",listInfoJson));
				}
			}else{
				ProjectInfoCache infoCache = new ProjectInfoCache();
				infoCache.setEid(eid);
				infoCache.setProjectInfoData(JSON.toJSONString(listInfo));
				infoCache.setPosition(JSON.toJSONString(new PositionCacheInfo(lat,lng,http)));
				cacheDb.save(infoCache);
			}
		}
		super.onDestroy();
	}

	@Event({R.id.bt_confirm,R.id.bt_map,R.id.bt_image})
	private void click(View v){
		if (!isLoading && listInfo!=null) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.bt_confirm:
				// Submitting needs an editable state and non-empty City and BrokerageClass values.
				// The whole list is sent as JSON, together with the coordinates and http.
				if(!("未完成".equals(stateName)||"审核退回".equals(stateName))){
					DialogUtil.alertDialogOne(getActivity(),stateName+"状态下不允许提交数据！");
					break;
				}else {
					String city = getCodeValue("City");
					String brokerageClass = getCodeValue("BrokerageClass");
					if(TextUtils.isEmpty(city)){
						ToastUtil.showToast(getContext(),"未选择城市！",Gravity.CENTER);
						break;
					}else if(TextUtils.isEmpty(brokerageClass)){
						ToastUtil.showToast(getContext(),"未选择机构类别！",Gravity.CENTER);
						break;
					}else {
						intent.putExtra("eid", eid);
						intent.putExtra("tid", tid);
						intent.putExtra("lat", lat);
						intent.putExtra("lng", lng);
						intent.putExtra("city",city);
						intent.putExtra("http",http);
						intent.putExtra("brokerageType",brokerageClass);
						intent.putExtra("data", JSON.toJSONString(listInfo));
						intent.setClass(getContext(), AgentSubmitActivity.class);
						startActivityForResult(intent,0);
						break;
					}
				}
			// The map opens only when both location permissions are granted. Otherwise they are
			// requested with code 123 and this tap opens nothing.
			case R.id.bt_map:
				if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission
						.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED
						&&ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission
						.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED){
					intent.putExtra("flag", 0);
					intent.putExtra("lat", lat);
					intent.putExtra("lng", lng);
					intent.setClass(getContext(), MapActivity.class);
					startActivityForResult(intent, 0);
					break;
				}else{
					//申请定位权限
					ActivityCompat.requestPermissions(getActivity(),new String[]{
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_FINE_LOCATION},
							123);
				}
				break;
			// The image screen gets eid under the key "id" and is started without waiting for a
			// result.
			case R.id.bt_image:
				intent.setClass(getContext(), LoadAgentImageActivity.class);
				intent.putExtra("id", eid);
				intent.putExtra("fcType", fcType);
				intent.putExtra("stateName",stateName);
				startActivity(intent);
				break;
			}
		}
	}

	private class ViewHolder {
		TextView tv_name, tv_value;
	}

	/**
	 * Reads listInfo directly rather than keeping a copy, so it always shows the fragment's
	 * current list.
	 */
	private class AgentInfoListAdapter extends BaseAdapter {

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
			// Every row reports id 0, so onItemClick relies on position alone.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Inflated with no parent. The holder is reused, but both views are looked up
				// again on every call.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_project_info, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_value = (TextView) convertView.findViewById(R.id.tv_value);
			final ProjectInfo info = listInfo.get(position);
			holder.tv_name.setText(info.getName());
			holder.tv_value.setText(info.getValue());

			return convertView;
		}

	}

}
