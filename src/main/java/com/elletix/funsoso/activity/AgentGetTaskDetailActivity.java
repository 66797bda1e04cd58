/*
 * Shows the detail fields of one task, fetched from the server for the "eid" intent extra, and
 * lets the user claim that task. init prepares one progress dialog, sets the title, reads eid and
 * status from the intent and then requests the field list. The response is split: Lat and Lng
 * entries are kept in fields for the map button, and the rest feed the list adapter. A non-empty
 * status marks the task as taken, and a successful claim in getTask sets it so the claim button
 * then only shows a notice.
 */
package com.elletix.funsoso.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.bean.ProjectInfo;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_gettsak_detail)
public class AgentGetTaskDetailActivity extends BaseActivity {//领取任务，任务详情

    @ViewInject(R.id.lv_content)
    private ListView lv_content;
    @ViewInject(R.id.bt_getTask)
    private Button bt_getTask;
    @ViewInject(R.id.tv_title)
    private TextView tv_title;

    /**
     * One dialog shared by the initial load and the claim request; it must exist before
     * loadListData calls show.
     */
    private ProgressDialog progressDialog;
    /**
     * Non-empty means the task is taken. It comes from the intent and is set again after a
     * successful claim.
     */
    private String status;
    /**
     * Rows shown by the adapter. It stays null until a successful load, and it is filled before
     * the adapter is attached.
     */
    private ArrayList<ProjectInfo> listInfo;
    private String eid;
    /**
     * lat and lng stay null when the response has no such codes, and the map then receives null
     * extras.
     */
    private String lat;
    private String lng;
    /**
     * Built on the first claim tap and reused on later taps, so its listener is attached only
     * once.
     */
    private AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getPutData runs before loadListData inside init because the request sends eid.
        init();
    }

    private void init() {
        progressDialog = DialogUtil.getProgressDialog(this, "数据加载中，请稍后...");
        initTitle();
        getPutData();
        loadListData();
    }

    private void loadListData() {
        progressDialog.show();
        // onFinished dismisses the dialog in every outcome, so the success, error and cancel paths
        // do not dismiss it themselves.
        HttpUtil.http().brokerage(getApplicationContext(),eid, new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject object = JSON.parseObject(result);
                boolean success = object.getBooleanValue("Success");
                if(success){
                    // Field rows are read from Data.List in the response and mapped to
                    // ProjectInfo.
                    String data = object.getJSONObject("Data").getString("List");
                    List<ProjectInfo> infos = JSON.parseArray(data,ProjectInfo.class);
                    // getListInfo must run before initListView because the adapter reads listInfo
                    // as soon as it is set.
                    getListInfo(infos);
                    initListView();
                }else{
                    DialogUtil.alertDialogTwo(AgentGetTaskDetailActivity.this,object.getString("Message"));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                DialogUtil.alertDialogTwo(AgentGetTaskDetailActivity.this,"数据加载失败！");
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

    private void initListView() {
        TaskDetailListAdapter adapter = new TaskDetailListAdapter();
        lv_content.setAdapter(adapter);
    }

    /**
     * Keeps every entry whose code is neither "Lat" nor "Lng". For example, codes [Name, Lat,
     * Area, Lng] give listInfo [Name, Area], with lat and lng holding the two values; a repeated
     * Lat or Lng overwrites the earlier value.
     */
    private void getListInfo(List<ProjectInfo> infos) {//除去经纬度信息
        listInfo = new ArrayList<ProjectInfo>();
        for (int i = 0;i < infos.size();i++){
            ProjectInfo info = infos.get(i);
            if(!info.getCode().equals("Lat") && !info.getCode().equals("Lng")){
                listInfo.add(info);
            }else{
                if(info.getCode().equals("Lat")){
                    lat = info.getValue();
                }
                if(info.getCode().equals("Lng")){
                    lng = info.getValue();
                }
            }
        }
    }

    /**
     * A non-empty status greys the claim button before any data loads.
     */
    private void getPutData() {
        eid = getIntent().getStringExtra("eid");
        status = getIntent().getStringExtra("status");
        if(!TextUtils.isEmpty(status)){
            bt_getTask.setText("已被领取");
            bt_getTask.setBackgroundResource(android.R.color.darker_gray);
        }
    }

    private void initTitle() {
        tv_title.setText("任务详情");
    }

    @Event({R.id.back,R.id.bt_map,R.id.bt_getTask})
    private void click(View v){
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.bt_map:
                // Both coarse and fine location must be granted. Otherwise this tap only requests
                // them with code 123 and does not open the map.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(getApplicationContext(),MapActivity.class);
                    intent.putExtra("lat",lat);
                    intent.putExtra("lng",lng);
                    intent.putExtra("flag",2);
                    startActivity(intent);
                } else {
                    //请求该权限
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            123);
                }
                break;
            case R.id.bt_getTask:
                // Only an untaken task asks for confirmation, which then calls getTask.
                if(TextUtils.isEmpty(status)){
                    if(builder == null){
                        builder = new AlertDialog.Builder(this);
                        builder.setMessage("你确定要领取该任务吗？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getTask();
                                    }
                                })
                                .setNegativeButton("取消",null)
                                .create();
                    }
                    builder.show();
                }else{
                    DialogUtil.alertDialogOne(this,"该任务已被领取！");
                }
                break;
        }
    }

    /**
     * The server Message is shown whatever Success says. A taken task gets a status and the taken
     * look, so a later tap only shows the notice. setMessage also replaces the loading text on the
     * shared dialog for any later show.
     */
    private void getTask(){
        progressDialog.setMessage("领取任务中，请稍后...");
        progressDialog.show();
        HttpUtil.http().takeTask(getApplicationContext(), eid, new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject object = JSON.parseObject(result);
                if(object.getBooleanValue("Success")){
                    status = "已领取";
                    bt_getTask.setText("已被领取");
                    bt_getTask.setBackgroundResource(android.R.color.darker_gray);
                }
                DialogUtil.alertDialogOne(AgentGetTaskDetailActivity.this,object.getString("Message"));
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                DialogUtil.alertDialogOne(AgentGetTaskDetailActivity.this,"数据加载失败！");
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
    /**
     * Adapter over listInfo. getItemId is 0 for every row.
     */
    private class TaskDetailListAdapter extends BaseAdapter{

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
            ViewHolder holder = null;
            // A new row view gets a holder stored in its tag, and a recycled row reuses that
            // holder.
            if(convertView == null){
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_project_info,null);
                holder = new ViewHolder();
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            // The two text views are looked up on every call, even for recycled rows.
            holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
            holder.tv_value = (TextView) convertView.findViewById(R.id.tv_value);

            ProjectInfo info = listInfo.get(position);
            holder.tv_name.setText(info.getName());
            holder.tv_value.setText(info.getValue());

            return convertView;
        }
    }
    private class ViewHolder{
        TextView tv_name;
        TextView tv_value;
    }
}
