/*
 * Collects a person's name and phone and submits them to the server through HttpUtil.agentCreate,
 * attached to the "eid" from the starting intent. Both fields are trimmed and checked before any
 * request is made. During the request a progress dialog is shown. A reply whose "Success" flag is
 * true finishes the screen with RESULT_OK; any other reply shows the server's "Message" in an
 * alert and keeps the form open.
 */
package com.elletix.funsoso.activity;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.elletix.funsoso.utils.ToastUtil;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_new_person)
public class NewPersonActivity extends BaseActivity {


    @ViewInject(R.id.et_name)
    private EditText et_name;
    @ViewInject(R.id.et_phone)
    private EditText et_phone;
    private ProgressDialog progressDialog;

    public void confirm(View v) {
        final String name = et_name.getText().toString().trim();
        final String phone = et_phone.getText().toString().trim();
        // The name is checked before the phone, so with both fields blank only the name prompt
        // appears; whitespace-only input is rejected because of the earlier trim.
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showToast(getApplicationContext(), "请输入人员姓名！", Gravity.CENTER);
        } else if (TextUtils.isEmpty(phone)) {
            ToastUtil.showToast(getApplicationContext(), "请输入人员联系电话！", Gravity.CENTER);
        } else {
            // The progress dialog is built on the first valid submit and reused for later
            // attempts.
            if (progressDialog==null) {
                progressDialog = DialogUtil.getProgressDialog(this, "数据提交中，请稍后...");
            }
            progressDialog.show();
            // The "eid" extra is read again on every submit rather than being cached; the phone is
            // sent as entered, with no format check beyond being non-empty.
            HttpUtil.http().agentCreate(getApplicationContext(), getIntent().getStringExtra("eid"), name, phone, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    JSONObject object = JSON.parseObject(result);
                    boolean success = object.getBooleanValue("Success");
                    // A missing "Success" key reads as false, so the form stays open and shows
                    // whatever "Message" holds.
                    if (success) {
                        ToastUtil.showToast(getApplicationContext(),"新增成功!",Gravity.CENTER);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        String message = object.getString("Message");
                        DialogUtil.alertDialogOne(NewPersonActivity.this,message);
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    DialogUtil.alertDialogOne(NewPersonActivity.this,"请求数据失败！");
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {
                    // onFinished closes the progress dialog after success and after error.
                    progressDialog.dismiss();
                }
            });
        }

    }
}
