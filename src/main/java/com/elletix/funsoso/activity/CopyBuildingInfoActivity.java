/*
 * Lets the user pick one building to copy field data from and returns the choice to
 * BuildingDetailActivity. loadData fetches candidates for the eid and bid extras and builds the
 * single-choice list. On confirm, the chosen item's value is returned with result code 100, which
 * the caller loads as a copy source. With no choice the screen just finishes.
 */
package com.elletix.funsoso.activity;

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
import com.elletix.funsoso.bean.Info;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;

import java.util.List;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Reuses the single-choice layout; checkedPosition is the only selection state.
 */
@ContentView(R.layout.activity_single_choose)
public class CopyBuildingInfoActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @ViewInject(R.id.tv_title)
    private TextView tv_title;
    @ViewInject(R.id.lv_content)
    private ListView lv_content;
    private BuildingCopyListAdapter adapter;
    private List<Info> infos;
    /**
     * -1 means nothing is chosen. The adapter sets every checkbox from this value.
     */
    private int checkedPosition = -1;
    /**
     * Created once on first load and reused afterwards.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        initTitle();
        loadData();
    }

    private void loadData() {
        if (progressDialog == null) {
            progressDialog = DialogUtil.getProgressDialog(this, "数据加载中，请稍后...");
        }
        // Dismissed in onFinished, which runs after success, error or cancel.
        progressDialog.show();
        HttpUtil.http().getCopyBuilds(getApplicationContext(), getIntent().getStringExtra("eid"),
                getIntent().getStringExtra("bid"), new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        JSONObject object = JSON.parseObject(result);
                        boolean success = object.getBooleanValue("Success");
                        if (success) {
                            // On failure infos stays null and no adapter is made, so the list
                            // never reads it.
                            infos = JSON.parseArray(object.getString("Data"), Info.class);
                            initListView();
                        } else {
                            DialogUtil.alertDialogTwo(CopyBuildingInfoActivity.this, object.getString("Message"));
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        DialogUtil.alertDialogTwo(CopyBuildingInfoActivity.this, "获取数据失败！");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {
                        progressDialog.dismiss();
                    }
                });
    }

    private void initListView() {
        adapter = new BuildingCopyListAdapter();
        lv_content.setAdapter(adapter);
        lv_content.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_content);
        checkBox.setChecked(true);
        checkedPosition = position;
        adapter.notifyDataSetChanged();
    }

    private void initTitle() {
        tv_title.setText("楼栋复制");
    }

    @Event(R.id.tv_confirm)
    private void confirm(View v) {
        // With no selection no result is set, so the caller gets RESULT_CANCELED and none of its
        // branches run.
        if (checkedPosition != -1) {
            Info info = infos.get(checkedPosition);
            String value = info.getValue();
            Intent intent = new Intent();
            intent.putExtra("value", value);
            // 100 is the code BuildingDetailActivity checks before loading the chosen building
            // with isCopy true.
            setResult(100, intent);
        }
        finish();
    }

    private class BuildingCopyListAdapter extends BaseAdapter {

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
            Info info = infos.get(position);
            holder.tv_content.setText(info.getName());
            // Set on every bind, because a recycled view keeps the checked state of the row it
            // last showed.
            holder.cb_content.setChecked(position == checkedPosition);
            return convertView;
        }
    }

    private class ViewHolder {
        TextView tv_content;
        CheckBox cb_content;
    }
}
