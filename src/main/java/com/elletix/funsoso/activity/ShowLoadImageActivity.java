/*
 * Shows the images already uploaded for a store task or a store in a grid, and lets the user
 * reload them, open one, delete one, or go on to pick new images. onCreate reads the intent extras
 * first, then calls loadImage, which fetches the photo list and fills infos. The first successful
 * load creates the adapter and the grid listeners; later loads only swap infos and notify the
 * adapter. Long press asks for confirmation, checks statusName and deletes on the server, removing
 * the item locally on success. Tapping opens the viewer, and a RESULT_OK from it triggers a
 * reload.
 */
package com.elletix.funsoso.activity;

import android.app.Activity;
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

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 查看已上传图片
 */
@ContentView(R.layout.actvity_show_image)
public class ShowLoadImageActivity extends BaseActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    /**
     * Wait overlay, shown when a load starts and hidden in onFinished whatever the outcome.
     */
    @ViewInject(R.id.rl_wait)
    private RelativeLayout rl_wait;//数据等待

    @ViewInject(R.id.gv_image)
    private GridView gv_image;//主GridView

    @ViewInject(R.id.tv_title)
    private TextView tv_title;

    @ViewInject(R.id.tv_refresh)
    private TextView tv_refresh;//刷新

    /**
     * Null until the first successful load, then replaced with a new list on each reload; the
     * adapter, the click handlers and the delete callback all index this field directly, so they
     * always see the current list.
     */
    private List<AgentImageInfo> infos;
    private ImageGridAdapter adapter;

    /**
     * Set before a request and cleared in onFinished, so refresh taps made while a request is
     * pending start no second request.
     */
    private boolean isLoading;//数据真实加载中

    /**
     * Decides which id goes to the image chooser: "1" means eid, anything else means bid.
     */
    private String type;//门店任务类型
    private String eid;//门店任务编号
    private String bid;//门店编号
    private ProgressDialog progressDialog;//等待进度框

    /**
     * Only the two status names checked in onItemLongClick allow deletion; the value is also
     * passed on to the viewer.
     */
    private String statusName;//用于判断当前门店状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getPutData has to run before loadImage because loadImage sends eid and bid.
        initTitle();
        getPutData();
        loadImage();
    }

    /**
     * 获取数据
     */
    private void getPutData() {
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        eid = intent.getStringExtra("eid");
        bid = intent.getStringExtra("bid");
        statusName = intent.getStringExtra("statusName");
    }

    /**
     * 初始化标题栏
     */
    private void initTitle() {
        tv_title.setText("已上传图片");
        tv_refresh.setText("下载图片");
    }

    @Event(value = {R.id.bt_choose, R.id.back, R.id.tv_refresh})//点击事件
    private void click(View v) {
        switch (v.getId()) {
            case R.id.bt_choose://选择图片事件
                Intent intent = new Intent(getApplicationContext(), ImageOptionActivity.class);//跳转图片选择
                intent.putExtra("type", type);
                // fcType is not stored here; it is read from the launching intent each time it is
                // forwarded.
                intent.putExtra("fcType", getIntent().getStringExtra("fcType"));
                String id;
                // For example, type "1" sends eid as "id"; type "2" sends bid.
                if (type.equals("1")) {//根据类型决定拿什么数据
                    id = eid;
                } else {
                    id = bid;
                }
                intent.putExtra("id", id);//门店任务编号或者门店编号
                startActivity(intent);
                break;
            case R.id.back://返回
                finish();
                break;
            case R.id.tv_refresh://下载图片
                loadImage();
                break;
        }
    }

    /**
     * 获取图片信息
     */
    private void loadImage() {
        // Silently ignores the call while a previous request has not finished.
        if (!isLoading) {
            isLoading = true;
            rl_wait.setVisibility(View.VISIBLE);
            //请求门店的已上传图片：
            HttpUtil.http().getPhotos(getApplicationContext(), eid, bid, new CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    JSONObject object = JSON.parseObject(result);
                    boolean success = object.getBooleanValue("Success");
                    if (success) {
                        // The parsed list replaces the old one entirely, so images deleted on the
                        // server disappear after a reload.
                        infos = JSON.parseArray(object.getString("Data"), AgentImageInfo.class);//解析数据
                        // adapter is null only before the first success, so the grid and its
                        // listeners are set up once; later reloads only notify.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        } else {
                            initGridView();//初始化GridView
                        }
                        ToastUtil.showToast(getApplicationContext(), "图片下载完成！", Gravity.CENTER);//显示Toast
                    } else {
                        // A response with Success false shows the server's Message and leaves the
                        // current grid contents unchanged.
                        DialogUtil.alertDialogTwo(ShowLoadImageActivity.this, object.getString("Message"));//显示Dialog
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    DialogUtil.alertDialogTwo(ShowLoadImageActivity.this, "数据加载失败！");
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                    // Runs after success, error or cancel alike, so the flag and overlay are reset
                    // on every outcome.
                    isLoading = false;
                    rl_wait.setVisibility(View.GONE);

                }
            });
        }
    }

    /**
     * 初始化主GridView
     */
    private void initGridView() {
        adapter = new ImageGridAdapter();
        gv_image.setAdapter(adapter);
        //给GridView设置点击监听
        gv_image.setOnItemLongClickListener(this);
        gv_image.setOnItemClickListener(this);
    }

    /**
     * Has no list of its own; getCount and getView read the outer infos on each call, so it
     * follows any replacement of that field.
     */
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
            // Every item reports id 0; handlers rely on the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view already carries its holder in its tag, so only new views get
            // inflated.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_image_show, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
            }
            AgentImageInfo info = infos.get(position);

            // The views are still looked up and a fresh options builder made on every bind,
            // recycled or not.
            holder.iv_show = (ImageView) convertView.findViewById(R.id.iv_show);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.builder = new ImageOptions.Builder().setUseMemCache(true);

            holder.tv_name.setText(info.getName());
            String encodeLoadUrl = info.getuRL();//获取图片的下载地址
            // The URL from the bean is run through EncodeUtil before loading; it is never used
            // raw.
            encodeLoadUrl = EncodeUtil.encodeUrl(encodeLoadUrl);//编码后
            // xUtils loads the image asynchronously into the view, with memory caching on.
            x.image().bind(holder.iv_show, encodeLoadUrl, holder.builder.build());//利用框架加载网络图片
            return convertView;
        }

        private class ViewHolder {
            ImageView iv_show;
            TextView tv_name;
            ImageOptions.Builder builder;
        }
    }

    /**
     * 给GridView的item加上长按事件
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Captured before the dialog opens, so the confirmed deletion targets the item that was
        // pressed.
        final AgentImageInfo imageInfo = infos.get(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("你确定要删除该图片吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The status is checked only after the user confirms, so a locked status
                        // still shows the confirm dialog and then a toast.
                        if (statusName.equals("未完成") || statusName.equals("审核退回")) {//未完成或审核退回状态才能删除图片
                            // One progress dialog is created lazily and reused for later
                            // deletions.
                            if (progressDialog == null) {
                                progressDialog = DialogUtil.getProgressDialog(ShowLoadImageActivity.this, "图片删除中，请稍后...");
                            }
                            progressDialog.show();
                            //删除图片
                            HttpUtil.http().delPicture(getApplicationContext(), imageInfo.getiD() + "", type, new CommonCallback<String>() {

                                @Override
                                public void onSuccess(String result) {
                                    JSONObject object = JSON.parseObject(result);
                                    boolean success = object.getBooleanValue("Success");
                                    if (success) {
                                        // Removal uses the position captured at long press time;
                                        // the grid is updated only when the server reports
                                        // success.
                                        infos.remove(position);
                                        adapter.notifyDataSetChanged();
                                    }
                                    // The server's Message is toasted on both success and refusal.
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
                        } else {
                            ToastUtil.showToast(getApplicationContext(), statusName + "状态下不允许删除图片！", Gravity.CENTER);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .setCancelable(false)
                .create()
                .show();
        // Returning true consumes the long press, so the item click listener does not also fire.
        return true;
    }

    /**
     * GridView的点击监听事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getApplicationContext(), ImageShowActivity.class);
        // The viewer gets the whole list plus the tapped position, together with status and type
        // for its own actions.
        intent.putParcelableArrayListExtra("infos", (ArrayList<? extends Parcelable>) infos);//传递集合
        intent.putExtra("statusName", statusName);
        intent.putExtra("position", position);
        intent.putExtra("fcType", getIntent().getStringExtra("fcType"));
        intent.putExtra("type", type);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the viewer start in onItemClick; any other result leaves the grid
        // as it is.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            loadImage();
        }
    }
}
