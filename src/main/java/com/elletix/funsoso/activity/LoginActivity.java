/*
 * Logs the user in with a trimmed username and password. On success it saves the returned token
 * and user details to shared preferences, opens MainActivity and finishes. Empty fields and failed
 * logins are reported as centred toasts.
 */
package com.elletix.funsoso.activity;

import android.app.ProgressDialog;
import android.content.Intent;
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
import com.elletix.funsoso.utils.SPUtil;
import com.elletix.funsoso.utils.ToastUtil;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(value = R.layout.activity_login)
public class LoginActivity extends BaseActivity {

    @ViewInject(value = R.id.et_userName)
    private EditText et_userName;

    @ViewInject(value = R.id.et_password)
    private EditText et_password;

    private ProgressDialog progressDialog;

    @Event(value = R.id.bt_login)
    private void click(View view) {
        String userName = et_userName.getText().toString().trim();
        String password = et_password.getText().toString().trim();
        // Fields are checked in order, so only the first empty one is reported and no request is
        // sent.
        if (TextUtils.isEmpty(userName))
            ToastUtil.showToast(getApplicationContext(), "请检查用户名是否输入正确", Gravity.CENTER);
        else if (TextUtils.isEmpty(password))
            ToastUtil.showToast(getApplicationContext(), "请检查密码是否输入正确", Gravity.CENTER);
        else {
            // Created on the first attempt and reused for later ones.
            if (progressDialog == null)
                progressDialog = DialogUtil.getProgressDialog(this, "登录中，请稍后...");
            progressDialog.show();
            HttpUtil.http().login(userName, password, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    JSONObject object = JSON.parseObject(result);
                    boolean success = object.getBooleanValue("Success");
                    String message = object.getString("Message");
                    if (success) {
                        // The Data object holds the token and user fields and is read only when
                        // Success is true.
                        JSONObject data = object.getJSONObject("Data");
                        String token = data.getString("Token");
                        String userCode=data.getString("UserCode");
                        // This local hides the typed username, so the name stored is the one the
                        // server returns.
                        String userName=data.getString("UserName");
                        String roleCode=data.getString("RoleCode");

                        SPUtil.put(getApplicationContext(), "roleCode", roleCode);
                        // Sets the login flag together with the token and user details in the same
                        // preferences.
                        SPUtil.put(getApplicationContext(),"isLogin",true);
                        SPUtil.put(getApplicationContext(), "token", token);
                        SPUtil.put(getApplicationContext(), "userName", userName);
                        SPUtil.put(getApplicationContext(), "userCode", userCode);

                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        // Finishing removes the login screen, so Back from MainActivity does not
                        // return here.
                        finish();
                    } else {
                        ToastUtil.showToast(getApplicationContext(), message, Gravity.CENTER);
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ToastUtil.showToast(getApplicationContext(), "联网登录失败！", Gravity.CENTER);
                }

                @Override
                public void onCancelled(CancelledException cex) {
                    ToastUtil.showToast(getApplicationContext(), "联网登录失败！", Gravity.CENTER);
                }

                @Override
                public void onFinished() {
                    // Runs after every outcome, so the spinner closes even when login fails.
                    progressDialog.dismiss();
                }
            });
        }
    }
}
