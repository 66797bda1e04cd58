/*
 * Lets the user change the password: update checks the three fields locally, sends the old and new
 * password through setPwd, and shows the server's message in a dialog that cannot be cancelled.
 * Pressing its button closes the screen only if the server reported success, so on failure the
 * user stays and can try again.
 */
package com.elletix.funsoso.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.orhanobut.logger.Logger;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 修改密码的界面
 */
@ContentView(R.layout.activity_update_password)
public class UpdatePasswordActivity extends BaseActivity {
    @ViewInject(R.id.et_oldPassword)
    private EditText et_oldPassword;

    @ViewInject(R.id.et_newPassword)
    private EditText et_newPassword;

    @ViewInject(R.id.et_rePsaaword)
    private EditText et_rePsaaword;

    @ViewInject(R.id.tv_title)
    private TextView tv_title;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv_title.setText("修改密码");
    }

    @Event(value = {R.id.tv_confirm, R.id.back})
    private void click(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm://确认修改
                update();
                break;
            case R.id.back://返回
                finish();
                break;
        }
    }

    /**
     * 修改
     */
    private void update() {
        // Inputs are trimmed, so whitespace-only input counts as empty and outer spaces are never
        // sent as part of a password.
        String oldPassword = et_oldPassword.getText().toString().trim();
        String newPassword = et_newPassword.getText().toString().trim();
        String rePassword = et_rePsaaword.getText().toString().trim();

        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(rePassword)) {
            DialogUtil.alertDialogOne(this, "密码输入不能为空！");
        } else {
            // Only the new password and its repeat are compared, e.g. "abc1" against "abc2" is
            // rejected; the old password is never compared with the new one.
            if (!newPassword.equals(rePassword)) {
                DialogUtil.alertDialogOne(this, "两次输入的密码不一致！");
            } else {
                // The progress dialog is created on first use and reused on later attempts.
                if (progressDialog == null) {
                    progressDialog = DialogUtil.getProgressDialog(this, "密码修改中，请稍后...");
                }
                progressDialog.show();
                HttpUtil.http().setPwd(getApplicationContext(), oldPassword, newPassword, new CommonCallback<String>() {

                    @Override
                    public void onSuccess(String result) {
                        Logger.i(result);
                        JSONObject object = JSON.parseObject(result);
                        // Final so the button listener below can read it after this method
                        // returns.
                        final boolean success = object.getBooleanValue("Success");
                        String message = object.getString("Message");
                        AlertDialog.Builder builder = new AlertDialog.Builder(UpdatePasswordActivity.this);
                        // Not cancellable, so the user must press the button, which finishes the
                        // screen only when success is true.
                        builder.setMessage(message).setCancelable(false)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (success) {
                                            finish();
                                        }
                                    }
                                }).create().show();
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        DialogUtil.alertDialogOne(UpdatePasswordActivity.this, "数据加载失败！");
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {
                        // onFinished follows success, error and cancel alike, so the progress
                        // dialog always goes away.
                        progressDialog.dismiss();
                    }
                });
            }
        }

    }

}
