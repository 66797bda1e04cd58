/*
 * Main tabbed screen, which starts by fetching the user's city list from the server behind a
 * progress dialog. If stored city and cityCode values are missing or no longer appear in that
 * list, it replaces them with the first entry. Only after that does it build the three tab
 * fragments, wire the radio group, create the image folder and check for an update. An
 * unsuccessful response or an empty list sends the user to LoginActivity through a dialog. The
 * fragments list is shared by changeFragment, changeRole and changeCity: indices 0 and 1 depend on
 * the stored roleCode, and index 2 is always the center fragment.
 */
package com.elletix.funsoso.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.bean.Info2;
import com.elletix.funsoso.fragment.GetTaskFragment;
import com.elletix.funsoso.fragment.GetTaskOfAgentFragment;
import com.elletix.funsoso.fragment.MyCenterFragment;
import com.elletix.funsoso.fragment.MyTaskFragment;
import com.elletix.funsoso.fragment.MyTaskOfAgentFragment;
import com.elletix.funsoso.utils.AppUpdateUtil;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.elletix.funsoso.utils.SPUtil;
import com.elletix.funsoso.utils.ToastUtil;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    @ViewInject(R.id.rg_main)
    private RadioGroup rg_main;


    /**
     * Null until init runs after a successful city fetch, so any tab switch or role or city change
     * before then would fail on this list.
     */
    private List<Fragment> fragments;
    private ProgressDialog progressDialog;
    /**
     * True for two seconds after the first back press, which arms the double-press exit in
     * onKeyUp.
     */
    private boolean isExit = false;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init is not called here; it runs only from the success path of the city request, so the
        // tabs appear only once valid city data is stored.
        getCityData();

    }

    /**
     * initEvent must follow initFragments, because checking the first radio button fires
     * onCheckedChanged, which reads fragments through changeFragment(0).
     */
    private void init() {
        initFragments();
        initEvent();
        createImageDir();
        updateApp();
    }

    private void getCityData() {
        showProgress();
        HttpUtil.http().getCityData(getApplicationContext(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The response is expected to be a JSON object carrying a Success flag, a Message
                // text and a Data array.
                JSONObject object = JSON.parseObject(result);
                boolean success = object.getBooleanValue("Success");
                if(success){
                    Logger.i(result);
                    /*
                       解析data
                     */
                    List<Info2> data = JSON.parseArray(object.getString("Data"), Info2.class);
                    // A null or empty list means the user has no assigned city, so the login
                    // prompt is shown and init never runs.
                    if(data != null && data.size() > 0){
                        String city = SPUtil.getString(getApplicationContext(), "city");
                        String cityCode = SPUtil.getString(getApplicationContext(), "cityCode");
                        // If either key was never stored, the first entry is saved; for example,
                        // an empty cityCode with a list of three cities stores the first city's
                        // text and value.
                        if(TextUtils.isEmpty(city) || TextUtils.isEmpty(cityCode)){
                            Info2 info2 = data.get(0);
                            SPUtil.put(getApplicationContext(), "city", info2.getText());
                            SPUtil.put(getApplicationContext(), "cityCode", info2.getValue());
                        }
                        else{
                            //是否符合
                            boolean matched = false;
                            // A match needs both text and value to agree. A stored city whose name
                            // still exists but whose code changed counts as unmatched and is reset
                            // to the first entry.
                            for(Info2 info : data){
                                if(info.getText().equals(city) && info.getValue().equals(cityCode)){
                                    matched = true;
                                }
                            }

                            if(!matched){
                                Info2 info2 = data.get(0);
                                SPUtil.put(getApplicationContext(), "city", info2.getText());
                                SPUtil.put(getApplicationContext(), "cityCode", info2.getValue());
                            }
                        }

                        // Reached only with a non-empty list, after the stored city has been made
                        // valid.
                        init();
                    }
                    else{
                        startLogin("用户未分配城市信息！");
                    }
                }
                else{
                    startLogin(object.getString("Message"));
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On a network error init is skipped, so the screen stays without tabs; onFinished
                // still closes the progress dialog.
                DialogUtil.alertDialogOne(MainActivity.this,"数据加载失败！");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel, so the dialog shown in getCityData is
                // closed on every outcome.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * The only button opens LoginActivity and finishes this activity, so the user cannot continue
     * on a main screen whose fragments were never built.
     */
    private void startLogin(String message){
        new AlertDialog.Builder(this).setTitle("提示").setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                        finish();
                    }
                }).create().show();
    }

    private void showProgress() {
        // The dialog is created once and reused on later calls.
        if(progressDialog == null)
            progressDialog = DialogUtil.getProgressDialog(this,"数据加载中，请稍后...");
        progressDialog.show();
    }

    private void hideProgress(){
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    private void updateApp() {
        new AppUpdateUtil().checkUpdate(this,false);
    }

    private void initEvent() {
        rg_main.setOnCheckedChangeListener(this);
        ((RadioButton)rg_main.getChildAt(0)).setChecked(true);
    }

    private void createImageDir() {
        File storageDirectory = Environment.getExternalStorageDirectory();
        // Creates a FunSoSo folder at the external storage root, along with any missing parents,
        // only when it is absent.
        File file = new File(storageDirectory,"FunSoSo");
        if(!file.exists())
            file.mkdirs();
    }

    private void initFragments() {
        String roleCode = SPUtil.getString(getApplicationContext(), "roleCode");

        fragments = new ArrayList<>();
        // The comparison ignores case, and a null or any other value falls through to the default
        // pair of task fragments.
        if(roleCode != null && roleCode.equalsIgnoreCase("AgentUser")){
            MyTaskOfAgentFragment myTaskOfAgentFragment = new MyTaskOfAgentFragment();
            fragments.add(myTaskOfAgentFragment);

            GetTaskOfAgentFragment getTaskOfAgentFragment = new GetTaskOfAgentFragment();
            fragments.add(getTaskOfAgentFragment);
        }
        else{
            MyTaskFragment myTaskFragment = new MyTaskFragment();
            fragments.add(myTaskFragment);

            GetTaskFragment getTaskFragment = new GetTaskFragment();
            fragments.add(getTaskFragment);
        }

        // Added last for both roles, so the center fragment always sits at index 2.
        MyCenterFragment myCenterFragment = new MyCenterFragment();
        fragments.add(myCenterFragment);
    }



    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Radio ids map to list indices 0 to 2, so this order must match initFragments and
        // changeRole.
        switch (checkedId){
            case R.id.rb_myTask:
                changeFragment(0);
                break;
            case R.id.rb_getTask:
                changeFragment(1);
                break;
            case R.id.rb_myCenter:
                changeFragment(2);
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // On a first back press the flag is set, a toast is shown and a reset is scheduled for
        // 2000 ms later. A second press inside that window reaches super. Presses at 0 s and 1.5 s
        // exit; presses at 0 s and 2.5 s just show the toast twice.
        if(keyCode == KeyEvent.KEYCODE_BACK && !isExit ) {
            isExit = true;
            Toast.makeText(this, "再次点击退出应用", Toast.LENGTH_SHORT).show();
            // 利用handler延迟发送更改状态信息
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            return super.onKeyUp(keyCode,event);
        }
        // The first press skips super, so the default back handling does not run.
        return false;
    }

    /**
     * Shows the fragment at index inside fl_content and hides the others. A fragment is added on
     * its first visit; after that it is only shown, which keeps each fragment's view state between
     * switches.
     */
    private void changeFragment(int index){
        Fragment fragment = fragments.get(index);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if(!fragment.isAdded()){
            transaction.add(R.id.fl_content,fragment);
            transaction.show(fragment);
            // Only fragments already in the manager are hidden here, since never-opened tabs have
            // nothing to hide.
            for(int i = 0; i < fragments.size(); i ++){
                if(i != index){
                    if(fragments.get(i).isAdded()){
                        transaction.hide(fragments.get(i));
                    }
                }
            }

            transaction.commit();
        }
        else{
            for(int i = 0; i < fragments.size(); i++){
                if(i == index){
                    transaction.show(fragment);
                }
                else{
                    transaction.hide(fragments.get(i));
                }
            }
            transaction.commit();
        }
    }

    /**
     * Removes the current role's two task fragments from the manager and replaces list entries 0
     * and 1 with the new role's pair, leaving the center fragment at index 2. The new fragments
     * are added only when their tab is next selected through changeFragment.
     */
    public void changeRole(String newRoleCode){
        String roleCode = SPUtil.getString(getApplicationContext(), "roleCode");
        // No-op when the new role equals the stored one, ignoring case. newRoleCode must not be
        // null, since it is dereferenced below.
        if(roleCode == null || !roleCode.equalsIgnoreCase(newRoleCode)){
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            if(fragments.get(0).isAdded()){
                transaction.remove(fragments.get(0));
            }
            if(fragments.get(1).isAdded()){
                transaction.remove(fragments.get(1));
            }
            transaction.commit();
            // Removing index 0 twice drops the old entries 0 and 1. The center fragment moves to
            // index 0 for a moment, then the inserts at 0 and 1 push it back to 2.
            fragments.remove(0);
            fragments.remove(0);
            if(newRoleCode.equalsIgnoreCase("AgentUser")){
                fragments.add(0,new MyTaskOfAgentFragment());
                fragments.add(1,new GetTaskOfAgentFragment());
            }
            else{
                fragments.add(0,new MyTaskFragment());
                fragments.add(1,new GetTaskFragment());
            }

            // Storing the role means initFragments builds the same pair the next time this screen
            // is created.
            SPUtil.put(getApplicationContext(), "roleCode", newRoleCode);
            ToastUtil.showToast(getApplicationContext(), "角色切换成功！", Gravity.CENTER);
        }
    }

    public void changeCity(){
        // Index 1 holds the task-fetching fragment of either role, so both of its types are
        // checked. Nothing happens if it has not been added yet.
        Fragment fragment = fragments.get(1);
        if(fragment != null && fragment.isAdded()){
            if(fragment instanceof GetTaskFragment){
                ((GetTaskFragment) fragment).changeCity();
            }
            else if(fragment instanceof GetTaskOfAgentFragment){
                ((GetTaskOfAgentFragment) fragment).changeCity();
            }
        }
    }
}
