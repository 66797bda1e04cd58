/*
 * Submits a task's edited field values, its location and its cached photos. setDetails turns the
 * editable fields from the "data" extra, plus Lat and Lng, into a Key/Value JSON array and loads
 * the photo list cached under eid. Confirm sends that array with the finished or unfinished state
 * chosen on the radio group. If that succeeds and photos exist, the code fetches an upload
 * directory and then handles each photo in turn: it compresses it, uploads it and posts its info,
 * with index as the shared cursor. After the last photo the list and index reset, a background
 * thread clears the local files and cache, and the one progress dialog is dismissed at each end or
 * failure.
 */
package com.elletix.funsoso.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.bean.ImageCacheInfo;
import com.elletix.funsoso.bean.ProjectInfo;
import com.elletix.funsoso.bean.ProjectInfoCache;
import com.elletix.funsoso.db.ProjectInfoCacheDb;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.elletix.funsoso.utils.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.common.util.KeyValue;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_project_submit)
public class AgentSubmitActivity extends BaseActivity {//代办经纪人提交数据


    @ViewInject(R.id.rg_state)
    private RadioGroup rg_state;
    @ViewInject(R.id.tv_info)
    private TextView tv_info;
    @ViewInject(R.id.tv_position)
    private TextView tv_position;
    @ViewInject(R.id.tv_image)
    private TextView tv_image;

    /**
     * A JSON array of ProjectInfo from the intent, parsed once in setDetails.
     */
    private String data;//任务详情
    private String eid;
    private String lat;
    private String lng;
    private String tid;
    /**
     * Built once in setDetails and sent unchanged by every submitAgent call.
     */
    private JSONArray jsonArray;
    /**
     * Stays false until the radio group changes, and only rb_finished sets it to true. It maps to
     * "完成" or "未完成" when submitting.
     */
    private boolean isFinished;
    /**
     * Starts empty so size() works when nothing is cached; setDetails may replace it with the
     * cached list.
     */
    private List<ImageCacheInfo> imageCacheInfos = new ArrayList<>();
    private String brokerageType;
    /**
     * Position of the photo being uploaded. It advances only after pictureInfo succeeds and
     * returns to 0 only after the last photo. After a failure it keeps its value, so the next
     * confirm re-sends the text and then resumes from that same photo.
     */
    private int index;
    private ProgressDialog progressDialog;
    /**
     * Upload directory from getBrokerageDirectory, passed to every upload in one run.
     */
    private String netData;//网络请求的目录
    private String city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // getPutData must run first because setDetails reads data, lat, lng and eid.
        getPutData();
        setDetails();
        initRadioState();
    }

    private void initRadioState() {
        rg_state.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.rb_finished){
                    isFinished = true;
                }else{
                    isFinished = false;
                }
            }
        });
    }


    /**
     * Counts the editable fields against those with values. For example, editable A="x", editable
     * B=null and non-editable C give the array [{A,"x"},{B,""}] and the text "1 / 2". Lat and Lng
     * entries are appended only when both are non-empty.
     */
    private void setDetails() {
        int total = 0;
        int count = 0;
        List<ProjectInfo> projectInfos =  JSON.parseArray(data,ProjectInfo.class);
        jsonArray = new JSONArray();
        for (ProjectInfo info:projectInfos){
            if(info.isIsEdit()){
                total++;
                JSONObject object = new JSONObject();
                String key = info.getCode();
                String value = info.getValue();
                object.put("Key",key);
                // An empty value is sent as "", so every editable field has a Value entry.
                if(TextUtils.isEmpty(value)){
                    value = "";
                }
                object.put("Value",value);
                jsonArray.add(object);
                if(!TextUtils.isEmpty(value)){
                    ++count;
                }
            }
        }
        tv_info.setText(count+" / "+total);
        if(!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)){
            tv_position.setText("已标注");
            JSONObject object = new JSONObject();
            object.put("Key","Lat");
            object.put("Value",lat);
            JSONObject object_lng = new JSONObject();
            object_lng.put("Key","Lng");
            object_lng.put("Value",lng);
            jsonArray.add(object);
            jsonArray.add(object_lng);
        }else{
            tv_position.setText("未标注");
        }
        // If the cache row for eid is missing or its imagesInfo is empty, the list stays empty.
        ProjectInfoCache projectInfoCache = ProjectInfoCacheDb.getInstance().querySingle(eid);
        if(projectInfoCache != null){
            String images = projectInfoCache.getImagesInfo();
            if(!TextUtils.isEmpty(images)){
                imageCacheInfos =  JSON.parseArray(images,ImageCacheInfo.class);
            }
        }
        tv_image.setText("已选 "+imageCacheInfos.size()+" 张图片");
    }

    /**
     * Compresses the photo, then hands the file to upImage. A compression failure dismisses the
     * dialog and stops the chain.
     */
    private void updateImage(final ImageCacheInfo imageCacheInfo){//上传图片
        ImageUtil imageUtil = new ImageUtil();
        imageUtil.compressPixel(imageCacheInfo.getUri(), new ImageUtil.OnImageListener() {
            @Override
            public void onFinish(File file) {
                upImage(imageCacheInfo,file);
            }

            @Override
            public void onFail() {
                DialogUtil.alertDialogTwo(AgentSubmitActivity.this,"图片上传失败！");
                progressDialog.dismiss();
            }
        });
    }
    /**
     * The target URL is read from the "http" extra on each call.
     */
    private void upImage(final ImageCacheInfo imageCacheInfo, File mFile){
        Intent intent = getIntent();
        String url = intent.getStringExtra("http");
        HttpUtil.http().uploadImage(getApplicationContext(), url, netData, mFile, new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Only the first object of the response array is used. Its relativePathField fills
                // both FileName and WebFileName, and Title gets the photo's pic type, always in
                // that order.
                JSONArray array = JSON.parseArray(result);
                JSONObject object_get = array.getJSONObject(0);
                String relativePathField= object_get.getString("relativePathField");
                JSONArray jsonArray = new JSONArray();
                for (int i = 0;i < 3;i++){
                    JSONObject object = new JSONObject();
                    if(i == 0){
                        object.put("Key","FileName");
                        object.put("Value",relativePathField);
                    }else if(i == 1){
                        object.put("Key","WebFileName");
                        object.put("Value",relativePathField);
                    }else if(i == 2){
                        object.put("Key","Title");
                        object.put("Value",imageCacheInfo.getPicType());
                    }
                    jsonArray.add(object);
                }
                updateImageInfo(jsonArray.toJSONString());
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                progressDialog.dismiss();
                DialogUtil.alertDialogTwo(AgentSubmitActivity.this,"图片上传失败！");
            }

            @Override
            public void onCancelled(CancelledException cex) {
                progressDialog.dismiss();
                DialogUtil.alertDialogTwo(AgentSubmitActivity.this,"图片上传失败！");
            }

            @Override
            public void onFinished() {

            }
        });
    }
    /**
     * On success, moves index to the next photo and uploads it, or finishes the run after the last
     * one. A failure stops the chain at the current index.
     */
    private void updateImageInfo(String list){//将上传的图片信息提交至后台
        HttpUtil.http().pictureInfo(getApplicationContext(), list, eid, new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject object = JSON.parseObject(result);
                boolean success = object.getBooleanValue("Success");
                if(success){
                    index++;
                    if(index < imageCacheInfos.size()){
                        ImageCacheInfo imageCacheInfo = imageCacheInfos.get(index);
                        updateImage(imageCacheInfo);
                    }else{
                        // Emptying the list makes a later confirm skip the photo stage, because
                        // CallBack checks its size.
                        imageCacheInfos.clear();
                        index = 0;
                        DialogUtil.alertDialogTwo(AgentSubmitActivity.this,"数据提交完成");
                        // This runs off the main thread. It deletes this task's files in the
                        // external FunSoSo directory (the shrunk copies keep their photo's name;
                        // other tasks' files stay), then clears the cached imagesInfo for eid.
                        // The dialog is dismissed without waiting for it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //删除文件夹内文件及数据库数据
                                File dir = Environment.getExternalStorageDirectory();
                                File mDir = new File(dir,"FunSoSo");
                                if(mDir.exists()){
                                    // Reads imagesInfo back from the database, since the in-memory
                                    // list was cleared above.
                                    String images = ProjectInfoCacheDb.getInstance().querySingle(eid).getImagesInfo();
                                    for (ImageCacheInfo info:JSON.parseArray(images,ImageCacheInfo.class)){
                                        new File(mDir,new File(info.getUri()).getName()).delete();
                                    }
                                    ProjectInfoCacheDb.getInstance().update(eid,new KeyValue("imagesInfo",null));
                                }
                            }
                        }).start();
                        progressDialog.dismiss();
                    }
                }else{
                    DialogUtil.alertDialogTwo(AgentSubmitActivity.this,object.getString("Message"));
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                progressDialog.dismiss();
                DialogUtil.alertDialogTwo(AgentSubmitActivity.this,"图片上传失败！");
            }

            @Override
            public void onCancelled(CancelledException cex) {
                progressDialog.dismiss();
                DialogUtil.alertDialogTwo(AgentSubmitActivity.this,"图片上传失败！");
            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void getPutData() {
        Intent intent = getIntent();
        lat = intent.getStringExtra("lat");
        lng = intent.getStringExtra("lng");
        eid = intent.getStringExtra("eid");
        tid = intent.getStringExtra("tid");
        data = intent.getStringExtra("data");
        city = intent.getStringExtra("city");
        brokerageType = intent.getStringExtra("brokerageType");
    }

    @Event({R.id.tv_confirm,R.id.tv_cancel})
    private void click(View v){
        switch (v.getId()){
            case R.id.tv_confirm:
                confirm();
                break;
            case R.id.tv_cancel:
                finish();
                break;
        }
    }

    private void confirm() {
            submitAgent();
    }
    private void submitAgent(){
        // The dialog is created once, and its text is set only here. After a photo run, a later
        // submit therefore shows the photo message set in getNetImageUrl.
        if(progressDialog == null){
            progressDialog = DialogUtil.getProgressDialog(this,"文本内容提交中，请稍后...");
        }
        progressDialog.show();
        // Sends eid, tid, city, the field array and the state text; the result goes to CallBack.
        HttpUtil.http().saveBrokerage(getApplicationContext(), eid, tid,city,jsonArray.toJSONString(), isFinished ? "完成" : "未完成", new CallBack());
    }
    //上传图片前获取网络请求目录
    private void getNetImageUrl(){
        HttpUtil.http().getBrokerageDirectory(getApplicationContext(), eid, brokerageType, new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject object = JSON.parseObject(result);
                boolean success = object.getBooleanValue("Success");
                if(success){
                    netData = object.getString("Data");
                    // The dialog stays open from the text submit into the photo stage; only its
                    // message changes.
                    progressDialog.setMessage("图片提交中，请稍后...");
                    ImageCacheInfo imageCacheInfo = imageCacheInfos.get(index);
                    updateImage(imageCacheInfo);
                }else{
                    progressDialog.dismiss();
                    DialogUtil.alertDialogTwo(AgentSubmitActivity.this,object.getString("Message"));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                progressDialog.dismiss();
                DialogUtil.alertDialogTwo(AgentSubmitActivity.this,"数据加载失败！");
            }

            @Override
            public void onCancelled(CancelledException cex) {
                progressDialog.dismiss();
                DialogUtil.alertDialogTwo(AgentSubmitActivity.this,"数据加载失败！");
            }

            @Override
            public void onFinished() {

            }
        });
    }
    /**
     * Result of the text submit. The photo stage starts only if this succeeds.
     */
    private class CallBack implements CommonCallback<String>{

        @Override
        public void onSuccess(String result) {
            JSONObject object = JSON.parseObject(result);
            boolean success = object.getBooleanValue("Success");
            String msg = object.getString("Message");
            if(success){
                // Result code 100 is set as soon as the text is saved, even if a later photo
                // upload fails.
                setResult(100);
                // With photos waiting, the dialog stays open and the chain continues; otherwise
                // the server Message is shown here.
                if(imageCacheInfos.size() > 0){
                    getNetImageUrl();//文本内容提交之后，继续图片提交
                }else{
                    progressDialog.dismiss();
                    DialogUtil.alertDialogTwo(AgentSubmitActivity.this,msg);
                }
            }else{
                progressDialog.dismiss();
                DialogUtil.alertDialogTwo(AgentSubmitActivity.this,msg);
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            progressDialog.dismiss();
            DialogUtil.alertDialogTwo(AgentSubmitActivity.this,"数据加载失败！");
        }

        @Override
        public void onCancelled(CancelledException cex) {
            progressDialog.dismiss();
            DialogUtil.alertDialogTwo(AgentSubmitActivity.this,"数据加载失败！");
        }

        @Override
        public void onFinished() {

        }
    }

}
