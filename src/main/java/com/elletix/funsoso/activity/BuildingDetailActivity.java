/*
 * Shows one building's list of editable fields and sends the user on to editors, the map, images,
 * copying and submission. getListData reads a local cache row keyed by bid, and falls back to
 * loadListData when that row is empty. The server path runs getListInfo, which pulls the Lat and
 * Lng rows out into the lat and lng fields, and then creates or refreshes the adapter. Child
 * activities all use request code 0, and onActivityResult uses the result code to choose between a
 * field edit, a new position and a copy reload. onDestroy writes listInfo and the position back to
 * the cache, so the next visit can open from local data.
 */
package com.elletix.funsoso.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.activity.edit.DateChooseActivity;
import com.elletix.funsoso.activity.edit.EditTextActivity;
import com.elletix.funsoso.activity.edit.MultipleChooseActivity;
import com.elletix.funsoso.activity.edit.SingleChooseActivity;
import com.elletix.funsoso.activity.edit.SingleChooseEditActivity;
import com.elletix.funsoso.bean.BuildingCacheInfo;
import com.elletix.funsoso.bean.PositionCacheInfo;
import com.elletix.funsoso.bean.ProjectInfo;
import com.elletix.funsoso.db.BuildingInfoCacheDb;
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
 * Views are injected by the xUtils annotations and can be used once super.onCreate has run.
 * listInfo is the one list shared by the adapter, the result handler, submit and the cache write.
 */
@ContentView(R.layout.activity_building_detail)
public class BuildingDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @ViewInject(R.id.bt_confirm)
    private Button bt_confirm;
    @ViewInject(R.id.lv_content)
    private ListView lv_content;
    @ViewInject(R.id.tv_title)
    private TextView tv_title;
    @ViewInject(R.id.rl_wait)
    private RelativeLayout rl_wait;
    /**
     * Stays null until cache or server data arrives. The action buttons test it, so they do
     * nothing before loading.
     */
    private List<ProjectInfo> listInfo;
    private String bid;
    private String eid;
    /**
     * BuildName value saved when copy is pressed, so that a copied field list keeps this
     * building's own name.
     */
    private String oldName;
    private String communityCode;
    /**
     * Http value from the server or the cache; it is passed to submit and saved with the position.
     */
    private String http;
    private BuildingDetailListAdapter adapter;
    private String lat;
    private String lng;
    /**
     * Set while a server request is running. It blocks a second request and the action buttons
     * until onFinished clears it.
     */
    private boolean isLoading;
    private BuildingInfoCacheDb cacheDb;
    private String statusName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        initTitle();
        // Must run before getListData, because the cache lookup and the request both use bid.
        getPutData();
        getListData();
    }

    private void getListData() {
        cacheDb = BuildingInfoCacheDb.getInstance();
        BuildingCacheInfo buildingCacheInfo = cacheDb.querySingle(bid);
        // The cache is used only when a row exists and its field data is neither empty nor the
        // text null; otherwise the data comes from the server.
        if (buildingCacheInfo != null && !TextUtils.isEmpty(buildingCacheInfo.getBuildingInfoData()) &&
                !buildingCacheInfo.getBuildingInfoData().equalsIgnoreCase("null")){
            listInfo = JSON.parseArray(buildingCacheInfo.getBuildingInfoData(),ProjectInfo.class);
            // Cached lists come from listInfo, which has no Lat or Lng rows, so the coordinates
            // and http are restored from the stored position JSON.
            PositionCacheInfo positionCacheInfo = JSON.parseObject(buildingCacheInfo.getPosition(),PositionCacheInfo.class);
            lat = positionCacheInfo.getLat();
            lng = positionCacheInfo.getLng();
            http = positionCacheInfo.getHttp();
            initListView();
        }else {
            loadListData(bid, false);
        }
    }

    private void getPutData() {
        bid = getIntent().getStringExtra("bid");
        eid = getIntent().getStringExtra("eid");
        communityCode = getIntent().getStringExtra("communityCode");
        statusName = getIntent().getStringExtra("statusName");
        // Any status other than the two editable ones greys out the submit button. The click
        // handler checks the status again and shows an alert.
        if (!statusName.equals("未完成") && !statusName.equals("审核退回")){
            bt_confirm.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        }
    }

    /**
     * Fetches the field list for the given id. With isCopy true, the id belongs to the building
     * chosen to copy from: its values replace this list, but this building's name and coordinates
     * are kept.
     */
    private void loadListData(String bid,final boolean isCopy) {
        // A call made while a request is running is dropped, for example a refresh tapped during
        // the first load.
        if (!isLoading) {
            isLoading = true;
            rl_wait.setVisibility(View.VISIBLE);
            HttpUtil.http().getBuild(getApplicationContext(), bid, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    JSONObject object = JSON.parseObject(result);
                    boolean success = object.getBooleanValue("Success");
                    if (success) {
                        JSONObject data = object.getJSONObject("Data");
                        List<ProjectInfo> infos = JSON.parseArray(data.getString("List"), ProjectInfo.class);
                        // Http is taken from the response even on a copy load, so it replaces this
                        // building's earlier value.
                        http = data.getString("Http");
                        getListInfo(infos,isCopy);
                        // getListInfo has put a new list in listInfo, and the adapter reads that
                        // field on every call, so notifying is enough. On the first load the
                        // adapter is created instead.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            ToastUtil.showToast(getApplicationContext(), "数据刷新成功！", Gravity.CENTER);
                        } else {
                            initListView();
                        }
                    } else {
                        // On a server-side failure the Message is shown and listInfo is left as it
                        // was.
                        ToastUtil.showToast(getApplicationContext(), object.getString("Message"), Gravity.CENTER);
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ToastUtil.showToast(getApplicationContext(), "数据加载失败", Gravity.CENTER);
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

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
     * Example: rows BuildName=A, Lat=30.1, Floors=5 with isCopy false give listInfo [BuildName=A,
     * Floors=5] and set lat to 30.1. With isCopy true, BuildName becomes oldName, the Lat row is
     * dropped and lat keeps its current value.
     */
    private void getListInfo(List<ProjectInfo> infos,boolean isCopy) {
        // A new list is built each time, so edits held in the old list are discarded.
        listInfo = new ArrayList<>();
        for (int i = 0; i < infos.size(); i++) {
            ProjectInfo info = infos.get(i);
            if (!info.getCode().equals("Lat") && !info.getCode().equals("Lng")) {
                if (isCopy && info.getCode().equals("BuildName")){
                    info.setValue(oldName);
                }
                listInfo.add(info);
            }else if (!isCopy){
                if (info.getCode().equals("Lat")){
                    lat = info.getValue();
                }
                if (info.getCode().equals("Lng")){
                    lng = info.getValue();
                }
            }
        }
    }

    private void initListView() {
        adapter = new BuildingDetailListAdapter();
        lv_content.setAdapter(adapter);
        lv_content.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes listInfo directly because the adapter draws listInfo in order.
        final ProjectInfo info = listInfo.get(position);
        if (info.isIsEdit()) {
            Intent intent = new Intent();
            // ctrType picks the editor: 1 is single choice, 2 is text with dataType, 4 and 7 are
            // the date chooser with flag 1 or 0, 5 is multiple choice and 6 is single choice with
            // edit. Any other value opens nothing. position is sent so the result can be written
            // back to the same row.
            int ctrType = info.getCtrType();
            intent.putExtra("name", info.getName());
            intent.putExtra("value", info.getValue());
            intent.putExtra("position", position);
            intent.putExtra("type", 2);
            switch (ctrType) {
                case 1:
                    intent.putExtra("code", info.getCode());
                    intent.setClass(getApplicationContext(), SingleChooseActivity.class);
                    startActivityForResult(intent, 0);
                    break;
                case 2:
                    int dataType = info.getDataType();
                    intent.putExtra("dataType", dataType);
                    intent.setClass(getApplicationContext(), EditTextActivity.class);
                    startActivityForResult(intent, 0);
                    break;
                case 4:
                    intent.setClass(getApplicationContext(), DateChooseActivity.class);
                    intent.putExtra("flag", 1);
                    startActivityForResult(intent, 0);
                    break;
                case 5:
                    intent.putExtra("code", info.getCode());
                    intent.setClass(getApplicationContext(), MultipleChooseActivity.class);
                    startActivityForResult(intent, 0);
                    break;
                case 6:
                    intent.putExtra("code", info.getCode());
                    intent.setClass(getApplicationContext(), SingleChooseEditActivity.class);
                    startActivityForResult(intent, 0);
                    break;
                case 7:
                    intent.setClass(getApplicationContext(), DateChooseActivity.class);
                    intent.putExtra("flag", 0);
                    startActivityForResult(intent, 0);
                    break;
            }
        }
    }

    @Event({R.id.bt_confirm, R.id.bt_map, R.id.bt_image, R.id.bt_copy, R.id.back,R.id.tv_refresh})
    private void click(View v) {
        switch (v.getId()) {
            case R.id.bt_confirm:
                //提交
                if (!isLoading && listInfo != null) {
                    if (statusName.equals("未完成") || statusName.equals("审核退回")) {
                        Intent intent = new Intent();
                        for (ProjectInfo info : listInfo) {
                            // If several rows are BuildName, the last one wins; if there is none,
                            // the buildName extra is not set.
                            if (info.getCode().equals("BuildName")) {
                                String value = info.getValue();
                                intent.putExtra("buildName", value);
                            }
                        }
                        intent.putExtra("bid", bid);
                        intent.putExtra("lat", lat);
                        intent.putExtra("lng", lng);
                        intent.putExtra("type", "2");
                        // The whole field list goes as JSON, including local edits that have not
                        // yet been cached.
                        intent.putExtra("data", JSON.toJSONString(listInfo));
                        intent.putExtra("communityCode", communityCode);
                        intent.putExtra("http", http);
                        intent.putExtra("eid", eid);
                        intent.setClass(getApplicationContext(), ProjectSubmitActivity.class);
                        startActivity(intent);
                    } else {
                        DialogUtil.alertDialogOne(this, statusName + "状态下不允许提交数据！");
                    }
                }
                break;
            case R.id.bt_map:
                //地图
                if (!isLoading && listInfo != null) {
                    // 判断是否有定位权限
                    if (ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(getApplicationContext(), MapActivity.class);
                        intent.putExtra("lat", lat);
                        intent.putExtra("lng", lng);
                        intent.putExtra("eid", eid);
                        intent.putExtra("bid", bid);
                        intent.putExtra("flag", 1);
                        // Started for a result, so that result code 1 can update lat and lng in
                        // onActivityResult.
                        startActivityForResult(intent, 0);
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION},
                                123);
                    }
                }
                break;
            case R.id.bt_image:
                //图片
                if (!isLoading && listInfo != null) {
                    Intent intent = new Intent(getApplicationContext(), ShowLoadImageActivity.class);
                    intent.putExtra("type", "2");
                    intent.putExtra("bid", bid);
                    intent.putExtra("eid", eid);
                    intent.putExtra("communityCode", communityCode);
                    intent.putExtra("statusName", statusName);
                    startActivity(intent);
                }
                break;
            case R.id.bt_copy:
                if (!isLoading && listInfo != null){
                    // oldName is saved before the copy chooser opens, so getListInfo can restore
                    // it when the chosen building loads.
                    for (ProjectInfo info : listInfo) {
                        if (info.getCode().equals("BuildName")) {
                            oldName = info.getValue();
                        }
                    }
                    Intent intent = new Intent(getApplicationContext(),CopyBuildingInfoActivity.class);
                    intent.putExtra("eid",eid);
                    intent.putExtra("bid",bid);
                    // CopyBuildingInfoActivity answers with result code 100 and the chosen item's
                    // value.
                    startActivityForResult(intent,0);
                }
                break;
            case R.id.back:
                finish();
                break;
            case R.id.tv_refresh:
                if (!isLoading) {
                    // Asks first because reloading replaces listInfo, which throws away local
                    // edits that onDestroy would otherwise cache.
                    new AlertDialog.Builder(this).setMessage("数据下载会覆盖您本地已编辑的数据，您确定要下载数据吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    loadListData(bid, false);
                                }
                            }).setNegativeButton("取消", null).create().show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == RESULT_OK && data != null) {
                // If the extra is missing, this defaults to row 0.
                int position = data.getIntExtra("position", 0);
                String value = data.getStringExtra("value");
                listInfo.get(position).setValue(value);
                adapter.notifyDataSetChanged();
            }
            if (resultCode == 1 && data != null) {
                lat = data.getStringExtra("lat");
                lng = data.getStringExtra("lng");
            }
            if (resultCode == 100 && data != null){
                String value = data.getStringExtra("value");
                // value here is the id of the building to copy from, loaded with isCopy true.
                loadListData(value,true);
            }
        }
    }

    private void initTitle() {
        tv_title.setText("楼栋详情");
    }

    /**
     * Reads the listInfo field on each call rather than holding a copy, so replacing listInfo and
     * notifying shows the new rows.
     */
    private class BuildingDetailListAdapter extends BaseAdapter {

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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the holder stored as the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_project_info, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_value = (TextView) convertView.findViewById(R.id.tv_value);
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

    @Override
    protected void onDestroy() {
        if (listInfo != null){
            BuildingCacheInfo info = cacheDb.querySingle(bid);
            if (info != null) {
                String position = info.getPosition();
                String buildingInfoData = info.getBuildingInfoData();
                String newPosition = JSON.toJSONString(new PositionCacheInfo(lat, lng, http));
                if (!newPosition.equals(position)) {
                    cacheDb.update(bid, new KeyValue("position", newPosition));
                }
                String listJson = JSON.toJSONString(listInfo);
                if (!listJson.equals(buildingInfoData)) {
                    cacheDb.update(bid, new KeyValue("buildingInfoData", listJson));
                }
            } else {
                BuildingCacheInfo infoCache = new BuildingCacheInfo();
                infoCache.setBid(bid);
                infoCache.setBuildingInfoData(JSON.toJSONString(listInfo));
                infoCache.setPosition(JSON.toJSONString(new PositionCacheInfo(lat, lng, http)));
                cacheDb.save(infoCache);
            }
        }
        super.onDestroy();
    }
}
