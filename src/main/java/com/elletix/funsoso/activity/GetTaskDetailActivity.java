/*
 * Shows one task's details, fetched from the server by the eid passed in the Intent, and lets the
 * user claim the task or open its location on a map. onCreate calls init, which builds the
 * progress dialog, sets the title and reads the extras before starting the load. The load callback
 * splits the returned List into rows for the adapter and the Lat and Lng values kept for the map.
 * The field status is shared state: a non-empty value, from the Intent or set after a successful
 * claim, gives the claim button the taken look and turns later taps into a notice.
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
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_gettsak_detail)
public class GetTaskDetailActivity extends BaseActivity {
    @ViewInject(R.id.tv_title)
    private TextView tv_title;
    @ViewInject(R.id.lv_content)
    private ListView lv_content;
    @ViewInject(R.id.bt_getTask)
    private Button bt_getTask;

    /**
     * Created once in init and reused by both requests; getTask only changes its message.
     */
    private ProgressDialog progressDialog;
    /**
     * Rows shown by the list adapter, with the Lat and Lng entries left out.
     */
    private ArrayList<ProjectInfo> listInfo;
    private String eid;
    private AlertDialog.Builder builder;
    /**
     * Empty or null means the task can still be claimed; any other text means it is taken.
     */
    private String status;
    /**
     * Both coordinates stay null if the response has no Lat or Lng entry, and are then passed to
     * the map as null.
     */
    private String lat;
    private String lng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * The order matters: the progress dialog must exist before loadListData shows it, and
     * getPutData must set eid before the request uses it.
     */
    private void init() {
        progressDialog = DialogUtil.getProgressDialog(this,"数据加载中，请稍后...");
        initTitle();
        getPutData();
        loadListData();
    }

    private void loadListData() {
        progressDialog.show();
        // onFinished runs after both onSuccess and onError, so the progress dialog is dismissed
        // either way.
        HttpUtil.http().getEstate(getApplicationContext(), eid, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Logger.i(result);
                JSONObject object = JSON.parseObject(result);
                boolean success = object.getBooleanValue("Success");
                // On success the rows come from Data.List. Each successful load builds a new
                // adapter over the fresh listInfo, because initListView runs here.
                if (success) {
                    JSONObject data = object.getJSONObject("Data");
                    List<ProjectInfo> projectInfos = JSON.parseArray(data.getString("List"), ProjectInfo.class);
                    getListInfo(projectInfos);
                    initListView();
                } else {
                    DialogUtil.alertDialogTwo(GetTaskDetailActivity.this, object.getString("Message"));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                DialogUtil.alertDialogTwo(GetTaskDetailActivity.this, "数据加载失败！");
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
     * Rebuilds listInfo from scratch on each call. For example, codes Area, Lat, Lng yield one row
     * (Area), with lat and lng holding the last two values. If a code repeats, the later value
     * wins.
     */
    private void getListInfo(List<ProjectInfo> projectInfos) {
        listInfo = new ArrayList<>();
        for (int i = 0;i < projectInfos.size();i++){
            ProjectInfo info = projectInfos.get(i);
            if(!info.getCode().equals("Lat")&&!info.getCode().equals("Lng")){
                listInfo.add(info);
            }else {
                if (info.getCode().equals("Lat")){//纬度
                    lat = info.getValue();
                }
                if (info.getCode().equals("Lng")){//经度
                    lng = info.getValue();
                }
            }
        }
    }

    private void getPutData() {
        eid = getIntent().getStringExtra("eid");
        status = getIntent().getStringExtra("status");
        // A status extra marks a task already taken before any claim is made here, so the button
        // starts grey with the taken text.
        if (!TextUtils.isEmpty(status)){
            bt_getTask.setText("已被领取");
            bt_getTask.setBackgroundResource(android.R.color.darker_gray);
        }
    }

    private void initTitle() {
        tv_title.setText("任务详情");
    }

    /**
     * xUtils binds this method to the three view ids in the annotation.
     */
    @Event({R.id.back, R.id.bt_getTask, R.id.bt_map})
    private void click(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.bt_getTask:
                if (TextUtils.isEmpty(status)) {
                    // The builder is made once and kept. Each show() call builds and shows a new
                    // dialog from it, and confirming calls getTask.
                    if (builder==null){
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
                } else {
                    DialogUtil.alertDialogOne(this, "该任务已被领取！");
                }
                break;
            case R.id.bt_map:
                // If either location permission is missing, both are requested and this tap does
                // not open the map, so the user must tap again once the permissions are granted.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 123);
                } else {
                    // Passes the coordinates taken from the detail response, plus flag 2, to
                    // MapActivity.
                    Intent intent = new Intent(getApplicationContext(), MapActivity.class);
                    intent.putExtra("lat",lat);
                    intent.putExtra("lng",lng);
                    intent.putExtra("flag",2);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Sends the claim for eid. It reuses the shared progress dialog, so its message is replaced
     * for the rest of the screen's life.
     */
    private void getTask() {
        progressDialog.setMessage("领取任务中，请稍后...");
        progressDialog.show();
        HttpUtil.http().getTake(getApplicationContext(), eid, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject object = JSON.parseObject(result);
                // The server's Message is shown whatever Success says. A taken task gets a status
                // and the taken look, so a later tap only shows the notice.
                String message = object.getString("Message");
                if (object.getBooleanValue("Success")) {
                    status = "已领取";
                    bt_getTask.setText("已被领取");
                    bt_getTask.setBackgroundResource(android.R.color.darker_gray);
                }
                DialogUtil.alertDialogOne(GetTaskDetailActivity.this, message);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure leaves status unchanged, so the task can still be claimed.
                DialogUtil.alertDialogOne(GetTaskDetailActivity.this, "数据加载失败！");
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
     * Reads listInfo directly, so it must only be set after getListInfo has filled the list. Item
     * ids are always 0.
     */
    private class TaskDetailListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return listInfo.size();
        }

        @Override
        public Object getItem(int i) {
            return listInfo.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row reuses its holder, but the two TextViews are looked up again on every
            // call.
            ViewHolder holder = null;
            if (view == null) {
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_project_info, null);
                holder = new ViewHolder();
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            holder.tv_value = (TextView) view.findViewById(R.id.tv_value);

            ProjectInfo projectInfo = listInfo.get(i);
            holder.tv_name.setText(projectInfo.getName());
            holder.tv_value.setText(projectInfo.getValue());
            return view;
        }
    }

    private class ViewHolder {
        TextView tv_name;
        TextView tv_value;
    }
}
