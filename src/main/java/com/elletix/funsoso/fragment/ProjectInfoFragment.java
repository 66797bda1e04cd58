/*
 * Shows the editable property fields of one estate, identified by the "eid" intent extra, as a
 * list, and writes the user's edits back to a local cache. init first reads the host activity's
 * extras, then fills listInfo from the ProjectInfoCacheDb row for eid or, failing that, from the
 * server. Tapping an editable row opens an editor activity chosen by its ctrType, and
 * onActivityResult writes the returned value back into the same row. listInfo, lat, lng and http
 * are shared by loading, editing, submitting and the cache write in onDestroy, which stores them
 * so the next open can skip the network.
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
import com.elletix.funsoso.activity.MapActivity;
import com.elletix.funsoso.activity.ProjectSubmitActivity;
import com.elletix.funsoso.activity.ShowLoadImageActivity;
import com.elletix.funsoso.activity.edit.DateChooseActivity;
import com.elletix.funsoso.activity.edit.EditTextActivity;
import com.elletix.funsoso.activity.edit.MultipleChooseActivity;
import com.elletix.funsoso.activity.edit.SingleChooseActivity;
import com.elletix.funsoso.activity.edit.SingleChooseEditActivity;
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
 * The layout comes from the xUtils ContentView annotation, and the ViewInject fields below are
 * filled by xUtils view injection.
 */
@ContentView(R.layout.fragment_project_info)
public class ProjectInfoFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @ViewInject(R.id.lv_content)
    private ListView lv_content;
    @ViewInject(R.id.rl_wait)
    private RelativeLayout rl_wait;
    @ViewInject(R.id.bt_confirm)
    private Button bt_confirm;

    /**
     * Stays null until cache or server data arrives, so click and onDestroy check it before use.
     * Rows taken from the server never include Lat or Lng, because getListInfo moves those into
     * the lat and lng fields.
     */
    private List<ProjectInfo> listInfo;
    private ProjectInfoListAdapter adapter;
    /**
     * Set when a request starts and cleared in onFinished, so a second loadListData call made
     * while one is running does nothing, and button clicks are ignored meanwhile.
     */
    private boolean isLoading;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private String lat;
    private String lng;
    private String eid;
    private String tid;
    private String fcType;
    private String communityCode;
    private String statusName;
    private String http;
    private ProjectInfoCacheDb cacheDb;

    /**
     * Order matters: getPutData must set eid before getListData uses it as the cache key.
     */
    private void init(){
        getPutData();
        getListData();
    }

    /**
     * The cache is used only when its data string is non-empty and is not the literal text "null".
     * Otherwise the server is queried.
     */
    private void getListData() {
        cacheDb = ProjectInfoCacheDb.getInstance();
        ProjectInfoCache projectInfoCache = cacheDb.querySingle(eid);
        if (projectInfoCache != null && !TextUtils.isEmpty(projectInfoCache.getProjectInfoData())
                &&!projectInfoCache.getProjectInfoData().equalsIgnoreCase("null")) {
            final String position = projectInfoCache.getPosition();
            String projectInfoData = projectInfoCache.getProjectInfoData();

            listInfo = JSON.parseArray(projectInfoData, ProjectInfo.class);
            // The position column holds a serialized PositionCacheInfo, written by onDestroy
            // together with the row data, so it restores lat, lng and http to match the cached
            // list.
            PositionCacheInfo positionCacheInfo = JSON.parseObject(position, PositionCacheInfo.class);
            http = positionCacheInfo.getHttp();
            lat = positionCacheInfo.getLat();
            lng = positionCacheInfo.getLng();

            initListView();
        }else {
            loadListData();
        }
    }

    /**
     * Public so it can also act as a refresh. If an adapter already exists it is notified and a
     * refresh toast is shown; otherwise the list view is set up for the first time.
     */
    public void loadListData(){
        if (!isLoading) {
            isLoading = true;
            rl_wait.setVisibility(View.VISIBLE);
            HttpUtil.http().getEstate(getContext(), eid, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    JSONObject object = JSON.parseObject(result);
                    // fastjson's getBooleanValue gives false when "Success" is missing, so an odd
                    // reply is handled like a failure and its Message is shown.
                    boolean success = object.getBooleanValue("Success");
                    if (success) {
                        JSONObject data = object.getJSONObject("Data");
                        http = data.getString("Http");
                        List<ProjectInfo> infos = JSON.parseArray(data.getString("List"), ProjectInfo.class);
                        // This replaces listInfo with a new list, and the adapter reads the field
                        // on each call, so notifyDataSetChanged picks up the new rows.
                        getListInfo(infos);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            ToastUtil.showToast(getContext(), "数据刷新成功！", Gravity.CENTER);
                        } else {
                            initListView();
                        }
                    } else {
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
                    isLoading = false;
                    rl_wait.setVisibility(View.GONE);
                }
            });
        }
    }




    private void initListView(){
        adapter = new ProjectInfoListAdapter();
        lv_content.setAdapter(adapter);
        lv_content.setOnItemClickListener(this);
    }

    /**
     * Only rows with isIsEdit true react. The row index goes out as "position" and comes back in
     * the result, so onActivityResult can find the row again. A ctrType with no case here opens
     * nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        ProjectInfo info = listInfo.get(position);
        if (info.isIsEdit()) {
            Intent intent = new Intent();
            int ctrType = info.getCtrType();
            intent.putExtra("name", info.getName());
            intent.putExtra("value", info.getValue());
            intent.putExtra("position", position);
            intent.putExtra("type",1);
            switch (ctrType){
                case 1:
                    //单选项
                    String city = getCodeValue("City");
                    String zoneCode = getCodeValue("ZoneCode");
                    if (info.getCode().equalsIgnoreCase("ZoneCode")) {
                        // Example: tapping ZoneCode while City is empty shows a toast, and the
                        // break leaves the switch before any activity starts.
                        if (TextUtils.isEmpty(city)) {
                            ToastUtil.showToast(getContext(), "未选择城市！", Gravity.CENTER);
                            break;
                        }else {
                            intent.putExtra("zoneName", city);
                        }
                    }

                    if (info.getCode().equalsIgnoreCase("AreaId")) {
                        if (TextUtils.isEmpty(zoneCode)) {
                            ToastUtil.showToast(getContext(), "未选择行政区！", Gravity.CENTER);
                            break;
                        }else {
                            intent.putExtra("zoneName", zoneCode);
                        }
                    }

                    intent.putExtra("fcType",fcType);
                    intent.putExtra("code",info.getCode());
                    intent.setClass(getContext(), SingleChooseActivity.class);
                    startActivityForResult(intent,0);
                    break;

                case 2:
                    //文本编辑项
                    int dataType = info.getDataType();
                    intent.putExtra("dataType", dataType);
                    intent.setClass(getContext(), EditTextActivity.class);
                    startActivityForResult(intent,0);
                    break;

                case 4:
                    //日期选择(默认时间)
                    intent.setClass(getContext(), DateChooseActivity.class);
                    // Cases 4 and 7 open the same date activity. They differ only in this flag: 1
                    // here and 0 in case 7, which the inline comments describe as with or without
                    // a default time.
                    intent.putExtra("flag",1);
                    startActivityForResult(intent,0);
                    break;

                case 5:
                    //多项选择
                    intent.putExtra("code",info.getCode());
                    intent.setClass(getContext(), MultipleChooseActivity.class);
                    startActivityForResult(intent,0);
                    break;

                case 6:
                    //单选带编辑项
                    intent.putExtra("code",info.getCode());
                    intent.setClass(getContext(), SingleChooseEditActivity.class);
                    startActivityForResult(intent,0);
                    break;

                case 7:
                    //日期选择(默认无设置时间)
                    intent.setClass(getContext(), DateChooseActivity.class);
                    intent.putExtra("flag",0);
                    startActivityForResult(intent,0);
                    break;

            }



        }

    }

    /**
     * Matches the code case-insensitively and returns the first matching row's value. It returns
     * null when no row has that code, which callers treat like an empty value through
     * TextUtils.isEmpty.
     */
    private String getCodeValue(String code){
        String otherValue = null;
        for (int i = 0; i < listInfo.size(); i++) {
            ProjectInfo projectInfo = listInfo.get(i);
            if (code.equalsIgnoreCase(projectInfo.getCode())) {
                otherValue = projectInfo.getValue();
                break;
            }
        }
        return otherValue;
    }

    /**
     * Every activity launched for a result here uses request code 0, so the resultCode decides the
     * meaning: RESULT_OK for a field edit, 1 for a map point and 100 for a passed submission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {

            if (resultCode == Activity.RESULT_OK && data != null) {
                // The row index comes back from the editor as it was sent in onItemClick, which
                // keeps it in step with listInfo as long as the list is not reloaded meanwhile.
                int position = data.getIntExtra("position",0);
                String value = data.getStringExtra("value");
                // Dependent fields are cleared only when the value really changes. Picking the
                // same city again leaves ZoneCode and AreaId as they were.
                if (!value.equals(listInfo.get(position).getValue())) {
                    // Example: changing City sets ZoneCode and AreaId to "" and takes the new http
                    // from the result. Changing only ZoneCode clears just AreaId.
                    if (listInfo.get(position).getCode().equalsIgnoreCase("City")) {
                        http = data.getStringExtra("http");

                        //选择城市后，行政区代码和区域id要清空
                        for (ProjectInfo info : listInfo) {
                            if (info.getCode().equals("ZoneCode") || info.getCode().equals("AreaId")) {
                                info.setValue("");
                            }
                        }
                    }else {
                        if (listInfo.get(position).getCode().equalsIgnoreCase("ZoneCode")) {
                            //选择行政区后，区域id要清空
                            for (ProjectInfo info : listInfo) {
                                if (info.getCode().equals("AreaId")) {
                                    info.setValue("");
                                }
                            }
                        }
                    }
                    // The edited row is written after the dependents are cleared, and then the
                    // list is redrawn.
                    listInfo.get(position).setValue(value);
                    adapter.notifyDataSetChanged();
                }
            }

            // Only lat and lng change here. They are kept outside listInfo, so nothing on screen
            // needs redrawing.
            if (resultCode == 1 && data != null) {
                //地图选点成功
                lat = data.getStringExtra("lat");
                lng = data.getStringExtra("lng");
            }

            // Passes result 1 to the host activity, so the screen that opened it can refresh.
            if (resultCode == 100) {
                //如果提交通过，需要刷新主界面中的view
                getActivity().setResult(1);
            }
        }
    }

    /**
     * Splits the server rows. Example: rows City, Lat, Lng and Name give listInfo = [City, Name],
     * with lat and lng taken from the two removed rows.
     */
    private void getListInfo(List<ProjectInfo> infos) {
        listInfo = new ArrayList<>();
        for (int i = 0; i < infos.size(); i++) {
            ProjectInfo info = infos.get(i);
            if (!info.getCode().equals("Lat") && !info.getCode().equals("Lng")) {
                listInfo.add(info);
            }else {
                if (info.getCode().equals("Lat")) {
                    lat = info.getValue();
                }

                if (info.getCode().equals("Lng")) {
                    lng = info.getValue();
                }
            }
        }
    }

    /**
     * All of these extras come from the host activity's intent. Only the statuses "未完成" and "审核退回"
     * keep the confirm button's normal look. Any other status greys it out, but the click still
     * reaches click(), which then shows a dialog.
     */
    private void getPutData(){

        eid = getActivity().getIntent().getStringExtra("eid");
        tid = getActivity().getIntent().getStringExtra("tid");
        fcType = getActivity().getIntent().getStringExtra("fcType");
        communityCode = getActivity().getIntent().getStringExtra("communityCode");
        statusName = getActivity().getIntent().getStringExtra("statusName");
        if (!statusName.equals("未完成") && !statusName.equals("审核退回"))
        {
            bt_confirm.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        }
    }

    /**
     * Nothing is stored when no data was ever loaded. Otherwise the list and position are saved
     * for this eid: a new row is inserted, or only the columns whose JSON changed are updated.
     */
    @Override
    public void onDestroy() {
        if (listInfo != null) {
            ProjectInfoCache infoCache = cacheDb.querySingle(eid);
            if (infoCache != null) {
                String positionCache = infoCache.getPosition();
                String projectInfoData = infoCache.getProjectInfoData();

                // Compares serialized JSON strings, so a column is rewritten only when a field
                // value or the position has changed.
                String newPosition = JSON.toJSONString(new PositionCacheInfo(lat, lng, http));
                if (!newPosition.equals(positionCache)) {
                    cacheDb.update(eid, new KeyValue("position", newPosition));
                }

                String newProjectInfoData = JSON.toJSONString(listInfo);
                if (!newProjectInfoData.equals(projectInfoData)) {
                    cacheDb.update(eid, new KeyValue("projectInfoData", newProjectInfoData));
                }
            }else{
                ProjectInfoCache projectInfo = new ProjectInfoCache();
                projectInfo.setEid(eid);
                projectInfo.setProjectInfoData(JSON.toJSONString(listInfo));
                projectInfo.setPosition(JSON.toJSONString(new PositionCacheInfo(lat, lng, http)));
                cacheDb.save(projectInfo);
            }

        }
        super.onDestroy();
    }

    @Event({R.id.bt_confirm,R.id.bt_map,R.id.bt_image})
    private void click(View view){
        // Buttons do nothing while a load is running or before data exists, so every case below
        // can rely on listInfo.
        if (isLoading || listInfo == null) {
            return;
        }
        Intent intent = new Intent();
        switch (view.getId()){
            case R.id.bt_confirm:
                //提交
                String city = getCodeValue("City");
                // Submission needs an editable status and a chosen city. The whole list goes to
                // the submit screen as JSON, together with the coordinates, http and ids.
                if (statusName.equals("未完成") || statusName.equals("审核退回"))
                {
                    if (!TextUtils.isEmpty(city)) {
                        intent.putExtra("eid", eid);
                        intent.putExtra("tid", tid);
                        intent.putExtra("lat",lat);
                        intent.putExtra("lng",lng);
                        intent.putExtra("type","1");
                        intent.putExtra("http",http);
                        intent.putExtra("city",city);
                        intent.putExtra("data", JSON.toJSONString(listInfo));
                        intent.putExtra("communityCode",communityCode);
                        intent.setClass(getContext(), ProjectSubmitActivity.class);
                        startActivityForResult(intent,0);
                    }else {
                        ToastUtil.showToast(getContext(),"未选择城市！",Gravity.CENTER);
                    }
                }else
                    DialogUtil.alertDialogOne(getActivity(),statusName+"状态下不允许提交数据！");

                break;
            case R.id.bt_map:

                // The map opens only when both location permissions are already granted. Otherwise
                // they are requested from the host activity with request code 123, and the map
                // does not open on this tap.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

                    //地点查看（有权限）
                    intent.putExtra("flag",0);
                    intent.putExtra("lat",lat);
                    intent.putExtra("lng",lng);
                    intent.setClass(getContext(),MapActivity.class);
                    startActivityForResult(intent,0);
                } else {
                    //申请权限
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 123);
                }
                break;

            case R.id.bt_image:
                //图片加载界面
                intent.setClass(getContext(), ShowLoadImageActivity.class);
                intent.putExtra("type","1");
                intent.putExtra("eid",eid);
                intent.putExtra("statusName",statusName);
                intent.putExtra("communityCode",communityCode);
                intent.putExtra("fcType",getActivity().getIntent().getStringExtra("fcType"));
                // Started without a result, so nothing from the image screen comes back through
                // onActivityResult.
                startActivity(intent);

                break;
        }
    }

    /**
     * Reads the outer listInfo field on every call instead of holding its own copy, so it always
     * shows the current list.
     */
    private class ProjectInfoListAdapter extends BaseAdapter{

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
            // Every row reports id 0, so item ids are not stable.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_project_info, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The views are looked up again on each call, even for recycled rows, so the holder
            // only saves allocating a new object.
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_value = (TextView) convertView.findViewById(R.id.tv_value);

            ProjectInfo info = listInfo.get(position);
            holder.tv_name.setText(info.getName());
            holder.tv_value.setText(info.getValue());
            return convertView;
        }
    }

    /**
     * Holds the two text views of one row and is stored as that row's view tag.
     */
    private class ViewHolder{
        TextView tv_name;
        TextView tv_value;
    }
}
