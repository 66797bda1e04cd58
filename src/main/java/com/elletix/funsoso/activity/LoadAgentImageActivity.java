/*
 * Shows a grid of the images uploaded for the record whose id comes from the intent, and lets the
 * user reload, delete, preview or add images. loadImage fetches the list into infos, creating the
 * grid adapter on the first success and only refreshing it after that. Tapping a cell opens a
 * preview with the whole list and the tapped index. When the preview returns RESULT_OK, the grid
 * reloads. A long press asks for confirmation, then deletes the image on the server and removes it
 * locally, but only for the two editable status names. The top-right button reloads, and the
 * choose button opens ImageOptionActivity to pick images. The isLoading flag keeps at most one
 * load request running at a time.
 */
package com.elletix.funsoso.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.bean.AgentImageInfo;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.EncodeUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.elletix.funsoso.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(value = R.layout.actvity_show_image)
public class LoadAgentImageActivity extends BaseActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    @ViewInject(R.id.gv_image)
    private GridView gv_image;

    @ViewInject(R.id.tv_title)
    private TextView tv_title;

    @ViewInject(R.id.tv_refresh)
    private TextView tv_refresh;

    @ViewInject(R.id.rl_wait)
    private RelativeLayout rl_wait;

    /**
     * Null until the first successful load and replaced on each reload. The adapter reads this
     * field on every call, so reassigning it and notifying is enough.
     */
    private List<AgentImageInfo> infos;

    /**
     * Record id from the intent; it is used for loading and passed on to ImageOptionActivity.
     */
    private String id;

    private String fcType;

    private ImageGridAdapter adapter;

    /**
     * Set when a load starts and cleared in onFinished, so taps during a load are ignored.
     */
    private boolean isLoading;

    private ProgressDialog progressDialog;

    /**
     * Compared against the two editable status names before a delete, and passed on to the
     * preview.
     */
    private String stateName;//状态名称

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getPutData must precede loadImage because the request needs id.
        initTitle();
        getPutData();
        loadImage();
    }

    private void getPutData() {
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        fcType = intent.getStringExtra("fcType");
        stateName = getIntent().getStringExtra("stateName");
    }


    private void initTitle() {
        tv_title.setText("已上传图片");
        tv_refresh.setText("下载图片");
    }

    @Event(value = {R.id.back, R.id.tv_refresh, R.id.bt_choose})
    private void click(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.tv_refresh:
                loadImage();
                break;
            case R.id.bt_choose:
                /*加载选择图片activity*/
                Intent intent = new Intent(getApplicationContext(), ImageOptionActivity.class);
                // The choice screen receives the record id, a fixed type "1", fcType and flag 1.
                intent.putExtra("id", id);
                intent.putExtra("type", "1");
                intent.putExtra("fcType", fcType);
                intent.putExtra("flag", 1);
                startActivity(intent);
                break;
        }
    }

    /**
     * 加载图片
     */
    private void loadImage() {
        if (!isLoading) {
            isLoading = true;
            rl_wait.setVisibility(View.VISIBLE);
            HttpUtil.http().getAgentPhotos(getApplicationContext(), id, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    System.out.println(result);
                    JSONObject object = JSON.parseObject(result);
                    boolean success = object.getBooleanValue("Success");
                    if (success) {
                        // The image array sits two levels deep, under Data, then Data again, as a
                        // JSON string.
                        String imageListJson = object.getJSONObject("Data").getString("Data");
                        infos = JSON.parseArray(imageListJson, AgentImageInfo.class);
                        // The grid gets its adapter and click listeners only here. No cell can be
                        // clicked before infos holds a list.
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        else
                            initGridView();
                        // A toast confirms each successful load, including reloads.
                        ToastUtil.showToast(getApplicationContext(), "数据加载完成", Gravity.CENTER);
                    } else
                        DialogUtil.alertDialogOne(LoadAgentImageActivity.this, object.getString("Message"));
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    DialogUtil.alertDialogOne(LoadAgentImageActivity.this, "数据加载失败！");
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {
                    // Reset in onFinished so success, error and cancel all unlock the next load.
                    isLoading = false;
                    rl_wait.setVisibility(View.GONE);
                }
            });
        }
    }

    private void initGridView() {
        adapter = new ImageGridAdapter();
        gv_image.setAdapter(adapter);
        gv_image.setOnItemLongClickListener(this);
        gv_image.setOnItemClickListener(this);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // The item and position are captured at the long press for use in the delete callback.
        final AgentImageInfo imageInfo = infos.get(position);
        new AlertDialog.Builder(this)
                .setMessage("你确定要删除该图片吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //判断该图片是否能删除
                        if (!stateName.equals("未完成") && !stateName.equals("审核退回")) {
                            ToastUtil.showToast(getApplicationContext(), stateName + "状态下不允许删除图片！", Gravity.CENTER);
                            return;
                        }

                        // Created on the first delete and reused afterwards.
                        if (progressDialog == null)
                            progressDialog = DialogUtil.getProgressDialog(LoadAgentImageActivity.this, "图片删除中，请稍后...");
                        progressDialog.show();
                        HttpUtil.http().delBrokeragePicture(getApplicationContext(), imageInfo.getiD() + "", new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                JSONObject object = JSON.parseObject(result);
                                boolean success = object.getBooleanValue("Success");
                                if (success) {
                                    // Removes by the captured index; deleting index 1 of 5 leaves
                                    // 4, and later items shift down by one.
                                    infos.remove(position);
                                    adapter.notifyDataSetChanged();
                                }
                                // The server's message is shown on both success and failure.
                                ToastUtil.showToast(getApplicationContext(), object.getString("Message"), Gravity.CENTER);
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                ToastUtil.showToast(getApplicationContext(), "图片删除失败！", Gravity.CENTER);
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
                }).setNegativeButton("取消", null).setCancelable(false).create().show();

        // Returning true consumes the long press, so the item click listener does not also fire.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getApplicationContext(), PreviewImageActivity.class);
        intent.putExtra("fcType", fcType);
        intent.putExtra("stateName", stateName);
        intent.putExtra("position", position);
        // Passes the whole current list plus the tapped index, so the preview can page through all
        // images.
        intent.putParcelableArrayListExtra("infos", (ArrayList<? extends Parcelable>) infos);
        // Request code 0 is matched in onActivityResult.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads from the server only when the preview reports a change with RESULT_OK.
        if (requestCode == 0 && resultCode == RESULT_OK)
            loadImage();
    }

    private class ImageGridAdapter extends BaseAdapter {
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
            // Item ids are not used by this grid; every item reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows carry their holder in the tag; new rows are inflated and get a new
            // holder.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_image_show, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
            }
            AgentImageInfo info = infos.get(position);
            // The views are looked up again and a new options builder is made on every bind, even
            // for recycled rows.
            holder.iv_show = (ImageView) convertView.findViewById(R.id.iv_show);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.builder = new ImageOptions.Builder().setUseMemCache(true);

            holder.tv_name.setText(info.getName());
            String url = info.getuRL();
            String encodedUrl = EncodeUtil.encodeUrl(url);
            // Binding starts the load for this cell's URL into the cell's ImageView, which may be
            // a recycled one.
            x.image().bind(holder.iv_show, encodedUrl, holder.builder.build());
            return convertView;
        }
    }

    private class ViewHolder {
        ImageView iv_show;
        TextView tv_name;
        ImageOptions.Builder builder;
    }
}
