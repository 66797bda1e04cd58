/*
 * Lets the user enter a building name and creates that building on the server under the "eid"
 * passed in the starting intent. Pressing confirm with an empty name closes the screen without a
 * request. Otherwise a progress dialog is shown while HttpUtil sends the name. The JSON reply's
 * "Success" flag decides whether the screen finishes with RESULT_OK or shows the server's
 * "Message" in an alert.
 */
package com.elletix.funsoso.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.elletix.funsoso.utils.ToastUtil;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_edit_text)
public class NewBuildingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @ViewInject(R.id.tv_title)
    private TextView tv_title;
    @ViewInject(R.id.et_one)
    private EditText et_one;

    private void init() {
        initTitle();
        getPutData();
    }

    private String eid;

    private void getPutData() {
        // The value is null if the caller did not put an "eid" extra; it is read once during init
        // and reused for every submission.
        eid = getIntent().getStringExtra("eid");
    }

    private void initTitle() {
        tv_title.setText("新建楼栋");
    }

    @Event(R.id.tv_confirm)
    private void newBuilding(View view) {
        // Trimming makes a whitespace-only entry count as empty. In that case the screen finishes
        // without calling setResult, so the caller receives Android's default RESULT_CANCELED.
        String buildName = et_one.getText().toString().trim();
        if (!TextUtils.isEmpty(buildName)) {
            createBuild(buildName);
        }else{
            finish();
        }

    }

    private ProgressDialog progressDialog;

    //创建楼栋
    private void createBuild(String buildName) {
        // The dialog is created lazily and reused, so repeated confirm taps after a failure share
        // one instance.
        if (progressDialog==null) {
            progressDialog = DialogUtil.getProgressDialog(this, "新增楼栋中，请稍后...");
        }
        progressDialog.show();
        HttpUtil.http().createBuild(getApplicationContext(), eid, buildName, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject object = JSON.parseObject(result);
                // fastjson's getBooleanValue returns false when the key is missing, so a reply
                // without "Success" is shown as a failure using its "Message".
                boolean success = object.getBooleanValue("Success");
                if (success) {
                    ToastUtil.showToast(getApplicationContext(),"新增成功!",Gravity.CENTER);
                    // RESULT_OK is set only on a confirmed creation, letting a caller that started
                    // this screen for a result tell success apart from an empty-name exit.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    String tip = object.getString("Message");
                    DialogUtil.alertDialogOne(NewBuildingActivity.this,tip);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                DialogUtil.alertDialogOne(NewBuildingActivity.this,"请求数据失败！");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // onFinished runs after any outcome of the request, so the progress dialog closes
                // whether the request succeeded or failed.
                progressDialog.dismiss();
            }
        });
    }
}
