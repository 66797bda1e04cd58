/*
 * Collects the details of a new store and submits them to the server. getPutData reads the store
 * type list and the coordinates from the intent, then loadPositionName reverse-geocodes those
 * coordinates with the Baidu GeoCoder to fill the address, city and zone. The user must pick a
 * store type from a dialog before choosing the organization in SingleChooseSearchActivity, whose
 * result sets parentID. submit checks the fields, packs eight Key/Value pairs into a JSON array
 * and sends it with createBrokerage, setting RESULT_OK when the server accepts it.
 */
package com.elletix.funsoso.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.activity.edit.SingleChooseSearchActivity;
import com.elletix.funsoso.bean.Info2;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.elletix.funsoso.utils.ToastUtil;

import java.util.List;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 提交新建门店任务界面
 */
@ContentView(R.layout.activity_submit_add_agent_task)
public class SubmitAddAgentTaskActivity extends BaseActivity {
    @ViewInject(R.id.et_organizationName)
    private EditText et_organizationName;//机构名称

    @ViewInject(R.id.et_agentName)
    private EditText et_agentName;//门店名称

    /**
     * Used as a button: a click opens the store type dialog instead of free text entry.
     */
    @ViewInject(R.id.et_agentType)
    private EditText et_agentType;//门店类型

    /**
     * Filled by the reverse geocode result but still editable; submit sends the trimmed text.
     */
    @ViewInject(R.id.et_agentAddress)
    private EditText et_agentAddress;//门店详址

    /**
     * Parsed from the "typeInfo" extra; index i of the dialog items maps to index i here.
     */
    private List<Info2> infos;
    private AlertDialog.Builder builder;
    /**
     * Value of the chosen store type; empty until one is picked, and needed both to open the
     * organization search and to submit.
     */
    private String type;
    /**
     * Set from the "value" extra returned by the organization search.
     */
    private String parentID;
    /**
     * The coordinates stay strings: they are parsed only for the lookup and sent unchanged in the
     * payload.
     */
    private String lat;
    private String lng;
    private String city;//城市
    private String zone;//地区
    /**
     * Kept as a field so both the result listener and onDestroy can release it.
     */
    private GeoCoder geoCoder;


    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();

    }

    /**
     * 初始化
     */
    private void init() {
        // getPutData must come first because loadPositionName parses lat and lng.
        getPutData();
        loadPositionName();
    }

    /**
     * 获取详址数据
     */
    private void loadPositionName() {
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                // The lookup fills the address field and sets city and zone. submit() refuses to
                // send until city has a value. A failed lookup has no address detail, so city
                // stays empty.
                et_agentAddress.setText(reverseGeoCodeResult.getAddress());//详址
                ReverseGeoCodeResult.AddressComponent addressDetail = reverseGeoCodeResult.getAddressDetail();
                if (addressDetail != null) {
                    city = addressDetail.city;//城市
                    zone = addressDetail.district;//地区
                }
                // The coder is released after its first result, so each screen performs only one
                // lookup; onDestroy releases it when no result came.
                geoCoder.destroy();//释放资源
            }
        });
        // lat and lng must hold numeric strings here, since Double.parseDouble throws otherwise;
        // the answer arrives later in the listener.
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(
                Double.parseDouble(lat), Double.parseDouble(lng))));
    }

    /**
     * 获取门店数据
     */
    private void getPutData() {
        Intent intent = getIntent();
        String typeInfo = intent.getStringExtra("typeInfo");//获得门店类型数据
        lat = intent.getStringExtra("lat");
        lng = intent.getStringExtra("lng");
        infos = JSON.parseArray(typeInfo, Info2.class);//解析
    }

    /**
     * 接受选择的机构名称
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the organization search; a cancelled search or a null intent keeps the
        // earlier choice.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String name = data.getStringExtra("text");
                et_organizationName.setText(name);
                parentID = data.getStringExtra("value");//获取ID
            }
        }
    }

    @Event(value = {R.id.bt_confirm, R.id.bt_cancel, R.id.et_agentType, R.id.et_organizationName})
    private void click(View v) {
        switch (v.getId()) {
            case R.id.bt_confirm:
                submit();
                break;
            case R.id.et_agentType://选择门店类型
                // The builder is made on the first click and reused, so the item list is fixed
                // from then on; -1 means no item is preselected.
                if (builder == null) {
                    final String[] strings = new String[infos.size()];
                    for (int i = 0; i < infos.size(); i++) {
                        strings[i] = infos.get(i).getText();
                    }
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("门店类型").setSingleChoiceItems(strings, -1, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            et_agentType.setText(strings[which]);//显示门店类型
                            // which indexes strings and infos alike because strings was filled in
                            // infos order, so the shown text and the stored value always match.
                            type = infos.get(which).getValue();//获得类型
                            dialog.dismiss();
                        }
                    }).create();
                }
                builder.show();
                break;
            case R.id.et_organizationName://选择机构名称
                // The search screen receives the chosen type, so it cannot open before a type is
                // picked.
                if (!TextUtils.isEmpty(type)) {
                    Intent intent = new Intent(getApplicationContext(), SingleChooseSearchActivity.class);
                    intent.putExtra("flag", 0);
                    intent.putExtra("type", type);
                    intent.putExtra("name", "机构名称");
                    startActivityForResult(intent, 0);
                } else {
                    ToastUtil.showToast(getApplicationContext(), "未选择门店类型！", Gravity.CENTER);
                }
                break;
            case R.id.bt_cancel:
                finish();
                break;
        }
    }

    /**
     * 提交新建信息
     */
    private void submit() {
        // City is checked before any field, so a failed or pending lookup blocks submission even
        // when the form is complete.
        if (TextUtils.isEmpty(city)) {
            DialogUtil.alertDialogTwo(this, "未获取到城市信息！");
        } else {
            String address = et_agentAddress.getText().toString().trim();
            String name = et_agentName.getText().toString().trim();

            // Checks run in order name, type, organization, address, and only the first empty one
            // is reported.
            if (TextUtils.isEmpty(name)) {
                ToastUtil.showToast(getApplicationContext(), "请输入门店名称！", Gravity.CENTER);
            } else if (TextUtils.isEmpty(type)) {
                ToastUtil.showToast(getApplicationContext(), "请选择门店类型！", Gravity.CENTER);
            } else if (TextUtils.isEmpty(parentID)) {
                ToastUtil.showToast(getApplicationContext(), "请选择机构名称！", Gravity.CENTER);
            } else if (TextUtils.isEmpty(address)) {
                ToastUtil.showToast(getApplicationContext(), "请输入门店地址！", Gravity.CENTER);
            } else {
                // One progress dialog is created lazily and reused for later submissions.
                if (progressDialog == null) {
                    progressDialog = DialogUtil.getProgressDialog(SubmitAddAgentTaskActivity.this, "新建门店中，请稍后...");
                }
                progressDialog.show();

                //将数据封装成json：
                JSONArray jsonArray = new JSONArray();
                // Each of the eight indexes adds one object, so the array comes out in fixed
                // order, e.g. [{"Key":"BrokerageClass","Value":type},{"Key":"Name","Value":name},
                // ... ,{"Key":"ParentId","Value":parentID}].
                for (int i = 0; i < 8; i++) {
                    JSONObject object = new JSONObject();
                    switch (i) {
                        case 0://门店类型
                            object.put("Key", "BrokerageClass");
                            object.put("Value", type);
                            break;
                        case 1://名称
                            object.put("Key", "Name");
                            object.put("Value", name);
                            break;
                        case 2://详细地址
                            object.put("Key", "Address");
                            object.put("Value", address);
                            break;
                        case 3://纬度
                            object.put("Key", "Lat");
                            object.put("Value", lat);
                            break;
                        case 4://经度
                            object.put("Key", "Lng");
                            object.put("Value", lng);
                            break;
                        case 5://城市
                            object.put("Key", "City");
                            object.put("Value", city);
                            break;
                        case 6://地区
                            object.put("Key", "Zone");
                            object.put("Value", zone);
                            break;
                        case 7://母机构编号
                            object.put("Key", "ParentId");
                            object.put("Value", parentID);
                            break;
                    }
                    jsonArray.add(object);
                }
                //门店新建：
                HttpUtil.http().createBrokerage(getApplicationContext(), jsonArray.toJSONString(), new CommonCallback<String>() {

                    @Override
                    public void onSuccess(String result) {
                        JSONObject object = JSON.parseObject(result);
                        String message = object.getString("Message");
                        boolean success = object.getBooleanValue("Success");
                        if (success) {
                            // The result is only set here, not finished, so the caller sees
                            // RESULT_OK once the user leaves this screen.
                            setResult(Activity.RESULT_OK);
                            DialogUtil.alertDialogTwo(SubmitAddAgentTaskActivity.this, message);
                        } else {
                            DialogUtil.alertDialogOne(SubmitAddAgentTaskActivity.this, message);
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        DialogUtil.alertDialogOne(SubmitAddAgentTaskActivity.this, "数据加载失败！");
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                        DialogUtil.alertDialogOne(SubmitAddAgentTaskActivity.this, "数据加载失败！");
                    }

                    @Override
                    public void onFinished() {
                        // Dismissed after success, error or cancel alike, since onFinished follows
                        // each of them.
                        progressDialog.dismiss();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the coder when no geocode result arrived before the screen closed.
        geoCoder.destroy();
        super.onDestroy();
    }
}
