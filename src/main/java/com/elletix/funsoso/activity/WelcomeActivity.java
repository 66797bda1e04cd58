/*
 * Shows a splash screen for two seconds, then routes the user. If the stored isLogin flag is set,
 * it checks the user's roles with the server and opens the main or login screen; otherwise it goes
 * straight to login. onCreate posts a Task on a Handler, and onDestroy removes it so a closed
 * splash never navigates later. When the activity is launched by bringing an existing task to the
 * front, it finishes at once instead of starting the delay again.
 */
package com.elletix.funsoso.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.bean.RolesInfo;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.elletix.funsoso.utils.SPUtil;
import com.elletix.funsoso.utils.ToastUtil;

import java.util.List;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_welcome)
public class WelcomeActivity extends BaseActivity {

	/**
	 * Created while the activity is constructed on the main thread, so the posted Task runs on the
	 * main thread too.
	 */
	private Handler mHandler = new Handler();
	private Task task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is set when an existing task is brought forward rather than started fresh;
		// finishing here avoids a second splash and redirect on top of the screen already open.
		boolean isBroughtToFront = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
		if (isBroughtToFront) {
			finish();
		} else {
			init();
		}
	}
	
	private void init() {
		task = new Task(); 
		mHandler.postDelayed(task, 2000);
	}
	
	@Override
	protected void onDestroy() {
		// Removing the pending Task stops it from opening another screen after this one is gone,
		// e.g. when the user backs out within the two seconds.
		mHandler.removeCallbacks(task);
		super.onDestroy();
	}
	
	/**
	 * 请求用户角色，成功则进入主页，否则跳转登录页
	 */
	private void checkLogin() {
		HttpUtil.http().getUserRoles(getApplicationContext(), new CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				JSONObject jsonObject = JSON.parseObject(result);
				String message = jsonObject.getString("Message");
				boolean success = jsonObject.getBooleanValue("Success");
				if (success) {
					List<RolesInfo> data = JSON.parseArray(jsonObject.getString("Data"), RolesInfo.class);
					// The role code is saved only when exactly one role comes back; with zero or
					// several roles the main screen still opens but the stored code is left as it
					// was.
					if (data != null && data.size() == 1) {
						SPUtil.put(getApplicationContext(), "roleCode", data.get(0).getRoleCode());
					}
					startActivity(new Intent(getApplicationContext(), MainActivity.class));
				} else {
					ToastUtil.showToast(getApplicationContext(), message, Gravity.CENTER);
					startActivity(new Intent(getApplicationContext(), LoginActivity.class));
				}
				// Runs on both branches so the splash is not left on the back stack behind the
				// next screen.
				finish();
			}
			
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// On a network error no screen is opened and finish is not called, so the splash
				// stays under the dialog.
				DialogUtil.alertDialogTwo(WelcomeActivity.this, "数据请求失败！");
			}
			
			@Override
			public void onFinished() {}
			@Override
			public void onCancelled(CancelledException cex) {}
		});
	}

	private class Task implements Runnable {
		@Override
		public void run() {
			if (SPUtil.getBoolean(getApplicationContext(), "isLogin")) {
				checkLogin();
			} else {
				startActivity(new Intent(getApplicationContext(), LoginActivity.class));
				finish();
			}
		}
	}
}
