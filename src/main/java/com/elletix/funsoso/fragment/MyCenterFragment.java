/*
 * Builds the personal-center screen: a header filled with the stored user name, user code and the
 * installed app version, plus a six-row menu whose row position alone decides the action in
 * onItemClick. Rows open password change, a role switch, help and about web pages, a cache clear
 * and an update check. The role switch fetches roles over HTTP, keeps the dialog's current pick in
 * whichPosition, and hands the chosen role code to MainActivity. Cache clearing runs on a worker
 * thread and reports back through mHandler, while logout wipes the stored session keys and returns
 * to the login screen.
 */
package com.elletix.funsoso.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseFragment;
import com.elletix.funsoso.R;
import com.elletix.funsoso.activity.LoginActivity;
import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.UpdatePasswordActivity;
import com.elletix.funsoso.activity.WebActivity;
import com.elletix.funsoso.bean.RolesInfo;
import com.elletix.funsoso.db.BuildingInfoCacheDb;
import com.elletix.funsoso.db.ProjectInfoCacheDb;
import com.elletix.funsoso.utils.AppUpdateUtil;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.elletix.funsoso.utils.SPUtil;
import com.elletix.funsoso.utils.ToastUtil;

import java.util.List;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_my_center)
public class MyCenterFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @ViewInject(R.id.tv_user_name)
    private TextView tv_user_name;

    @ViewInject(R.id.tv_user_id)
    private TextView tv_user_id;

    @ViewInject(R.id.lv_content)
    private ListView lv_content;

    @ViewInject(R.id.tv_title)
    private TextView tv_title;

    @ViewInject(R.id.tv_version)
    private TextView tv_version;
    private CenterListAdapter adapter;

    private ProgressDialog progressDialog;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init reads the injected views, so it runs only once the fragment's view has been
        // created.
        init();
    }

    private void init() {
        initTitle();
        initListView();
    }

    private void initListView() {
        adapter = new CenterListAdapter();
        lv_content.setAdapter(adapter);

        lv_content.setOnItemClickListener(this);
    }

    /**
     * Row order is the contract for onItemClick: index 0 to 5 match its switch cases, and entries
     * 2 and 3 also give the WebActivity title, so reordering or adding rows means updating the
     * switch and urls too.
     */
    private String[] names = new String[]{"修改密码", "角色切换", "帮助", "关于", "清理缓存", "检查更新"};

    /**
     * Index 0 is the help page and index 1 the about page, used by list rows 2 and 3.
     */
    private String[] urls = new String[]{"http://docs.example/Help.html",
            "http://docs.example/About.html"};

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent();

        // i is the clicked row position; anything outside 0 to 5 falls through and does nothing,
        // so the same Intent is reused only by the cases that fill it.
        switch (i) {
            case 0:
                //修改密码
                intent.setClass(getContext(), UpdatePasswordActivity.class);
                startActivity(intent);
                break;

            case 1://角色切换
                changeRoles();
                break;

            case 2://帮助
                intent.putExtra("name", names[2]);
                intent.putExtra("url", urls[0]);
                intent.setClass(getContext(), WebActivity.class);
                startActivity(intent);
                break;

            case 3://关于
                intent.putExtra("name", names[3]);
                intent.putExtra("url", urls[1]);
                intent.setClass(getContext(), WebActivity.class);
                startActivity(intent);
                break;

            case 4: //清理缓存
                // Clearing starts only after the user confirms; the null negative listener just
                // dismisses the dialog.
                new AlertDialog.Builder(getActivity()).setMessage("您确定要清除本地缓存的数据吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                clear();
                            }
                        }).setNegativeButton("取消",null).create().show();
                break;

            case 5://检查更新
                new AppUpdateUtil().checkUpdate(getContext(), true);
                break;
        }
    }

    /**
     * Shared between chooseRoles and its two dialog listeners; -1 means no row is checked.
     */
    private int whichPosition = -1;

    private void changeRoles() {
        // The progress dialog is created once and reused on later role-switch taps, only its
        // message being reset.
        if (progressDialog == null) {
            progressDialog = DialogUtil.getProgressDialog(getActivity(), "");
        }
        progressDialog.setMessage("数据加载中，请稍后...");
        progressDialog.show();

        HttpUtil.http().getUserRoles(getContext(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The reply is read as an object with Success, Message and a Data array of roles;
                // when Success is false the server's Message is shown as is.
                JSONObject jsonObject = JSON.parseObject(result);
                String message = jsonObject.getString("Message");
                boolean success = jsonObject.getBooleanValue("Success");
                //角色列表
                if (success) {
                    List<RolesInfo> data = JSON.parseArray(jsonObject.getString("Data"), RolesInfo.class);
                    // The chooser appears only with at least two roles, so a Data array of one
                    // role, or a missing one, shows the no-other-roles notice instead.
                    if (data != null && data.size() > 1) {
                        chooseRoles(data);
                    } else {
                        DialogUtil.alertDialogOne(getActivity(), "暂无其他角色！");
                    }
                } else {
                    DialogUtil.alertDialogOne(getActivity(), message);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                DialogUtil.alertDialogOne(getActivity(), "数据加载失败！");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // onFinished runs after both success and error, so the progress dialog is
                // dismissed on either path.
                progressDialog.dismiss();
            }
        });
    }

    private void chooseRoles(final List<RolesInfo> data) {
        // The stored role code preselects the matching row, compared without case; with no match
        // whichPosition stays -1, and with repeated codes the last match wins.
        final String currentRoleCode = SPUtil.getString(getContext(), "roleCode");
        String[] strRole = new String[data.size()];
        // Reset here so a choice left from an earlier dialog is not carried into this one.
        whichPosition = -1;
        for (int i = 0; i < data.size(); i++) {
            strRole[i] = data.get(i).getRoleName();
            if (data.get(i).getRoleCode().equalsIgnoreCase(currentRoleCode)) {
                whichPosition = i;
            }
        }

        new AlertDialog.Builder(getActivity()).setTitle("角色选择").setSingleChoiceItems(strRole , whichPosition, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Tapping a row only records it; the switch happens on the positive button.
                whichPosition = i;
            }
        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // nothing selected: keep the current role
                if (whichPosition < 0 || whichPosition >= data.size()) {
                    return;
                }
                // Assumes the fragment is hosted by MainActivity, otherwise this cast throws
                // ClassCastException.
                MainActivity activity = (MainActivity) getActivity();
                activity.changeRole(data.get(whichPosition).getRoleCode());
            }
        }).setNegativeButton("取消",null).create().show();
    }

    private void clear(){
        // Image cache files and both cache tables are deleted on a worker thread, then message 0
        // asks mHandler to show the toast on the thread that owns the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 清理Xutils缓存的图片
                x.image().clearCacheFiles();
                // 任务订单缓存
                BuildingInfoCacheDb.getInstance().delAll();
                ProjectInfoCacheDb.getInstance().delAll();

                mHandler.sendEmptyMessage(0);
            }
        }).start();

    }

    /**
     * A Handler built with no Looper binds to the constructing thread's Looper, which is how the
     * worker's message reaches the UI; what 0 means cleanup finished.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    ToastUtil.showToast(getContext(),"缓存清理完成！",Gravity.CENTER);
                    break;
            }
        }
    };

    private void initTitle() {
        tv_title.setText("个人中心");

        String userName = SPUtil.getString(getContext(), "userName");
        String userCode = SPUtil.getString(getContext(), "userCode");

        tv_user_name.setText(userName);
        tv_user_id.setText(userCode);

        try {
            PackageManager packageManager = getContext().getPackageManager();
            // If the app's own package can't be found, the exception is printed and the version
            // label keeps its layout text.
            PackageInfo packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
            String versionName = packageInfo.versionName;

            tv_version.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Event(R.id.btn_logout)
    private void logout(View view) {
        new AlertDialog.Builder(getContext()).setMessage("您确定要退出当前账户吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Each session key is overwritten: isLogin becomes false and the user, token, role
                // and city entries are set to null, so the next launch starts logged out.
                SPUtil.put(getContext(), "isLogin", false);
                SPUtil.put(getContext(), "userName", null);
                SPUtil.put(getContext(), "userCode", null);
                SPUtil.put(getContext(), "token", null);
                SPUtil.put(getContext(), "roleCode", null); //角色编码
                SPUtil.put(getContext(), "cityOfGetTask", null); //地市（领取任务）
                SPUtil.put(getContext(), "cityOfMyTask", null); //地市（我的任务）
                SPUtil.put(getContext(), "city", null); // 当前登录地市
                SPUtil.put(getContext(), "cityCode", null); // 当前登录地市编码

                // Finishing the host activity after starting login keeps Back from returning to
                // the logged-in screens.
                startActivity(new Intent(getContext(), LoginActivity.class));
                getActivity().finish();
            }
        }).setNegativeButton("取消",null).create().show();
    }

    /**
     * One row per names entry; getItem and getItemId return placeholders because clicks are
     * resolved by position alone.
     */
    private class CenterListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return names.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Each call inflates a new row from item_center_lv and sets only its label from
            // names[i], without reusing the passed-in view.
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_center_lv, null);

            TextView tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_name.setText(names[i]);

            return itemView;
        }
    }
}
