/*
 * Collects the survey fields passed in through the Intent, shows how many are filled in, and on
 * confirm submits them to the server, then uploads the cached photos one at a time. getPutData
 * reads the extras and setDetails turns them into Key/Value pairs in jsonArray and loads the photo
 * list from the local cache database. confirm sends the estate (type "1") or building details; on
 * success CallBack calls getDirData, whose Data string is kept in netData. Each photo then goes
 * through updateImage, upImage and updateImageInfo, and upImageCallBack advances index until the
 * list is done. Each step starts only from the previous step's callback, and all steps share
 * index, imageCacheInfos, netData and progressDialog.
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
import com.elletix.funsoso.bean.BuildingCacheInfo;
import com.elletix.funsoso.bean.ImageCacheInfo;
import com.elletix.funsoso.bean.ProjectInfo;
import com.elletix.funsoso.bean.ProjectInfoCache;
import com.elletix.funsoso.db.BuildingInfoCacheDb;
import com.elletix.funsoso.db.ProjectInfoCacheDb;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.elletix.funsoso.utils.ImageUtil;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 项目提交界面
 */
@ContentView(R.layout.activity_project_submit)
public class ProjectSubmitActivity extends BaseActivity {

    @ViewInject(R.id.tv_position)
    private TextView tv_position;
    @ViewInject(R.id.tv_image)
    private TextView tv_image;
    @ViewInject(R.id.tv_info)
    private TextView tv_info;
    @ViewInject(R.id.rg_state)
    private RadioGroup rg_state;

    /**
     * Map position from the Intent; setDetails adds them to jsonArray as "Lat" and "Lng" entries
     * only when both are non-empty.
     */
    private String lat;
    private String lng;
    /**
     * eid keys the estate cache row and is sent with both picture calls; bid keys the building
     * cache row.
     */
    private String eid;
    /**
     * JSON array of ProjectInfo items that setDetails parses to build jsonArray and the
     * filled/total count.
     */
    private String data;
    /**
     * Built once in setDetails and reused by every submit, so a repeated confirm sends the same
     * field list again.
     */
    private JSONArray jsonArray;
    private String city;
    private String bid;
    private String tid;
    /**
     * "1" selects the estate path everywhere in this class; any other value takes the building
     * path.
     */
    private String type;
    /**
     * Passed as the address argument of HttpUtil.uploadImage for every photo.
     */
    private String http;

    /**
     * Starts empty, so the screen shows 0 photos and confirm skips uploading when no cache row has
     * image data.
     */
    private List<ImageCacheInfo> imageCacheInfos = new ArrayList<>();
    private boolean isFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getPutData must run before setDetails, which reads data, lat, lng, type, eid and bid
        // from the fields it fills.
        init();
    }


    private void init(){
        getPutData();
        setDetails();
        initRadioState();
    }

    private void initRadioState(){
        rg_state.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only rb_finished marks the survey as done. isFinished starts false, so the state
                // sent is "未完成" unless the user picks that button.
                if (checkedId == R.id.rb_finished){
                    ProjectSubmitActivity.this.isFinished = true;
                }else{
                    ProjectSubmitActivity.this.isFinished = false;
                }
            }
        });
    }

    /**
     * Only items with isIsEdit true are counted and sent. For example, 5 editable items with 3
     * non-empty values show "3 / 5". Empty values are still sent as "", so every editable code
     * reaches the server.
     */
    private void setDetails(){
        int total = 0;
        int count = 0;

        List<ProjectInfo> projectInfos = JSON.parseArray(data,ProjectInfo.class);
        jsonArray = new JSONArray();
        for (ProjectInfo info : projectInfos){
            if (info.isIsEdit()){
                total++;
                JSONObject object = new JSONObject();
                String code = info.getCode();
                String value = info.getValue();
                object.put("Key",code);
                if (TextUtils.isEmpty(value)){
                    value = "";
                }else{
                    count++;
                }
                object.put("Value",value);
                jsonArray.add(object);
            }
        }

        tv_info.setText(count+" / "+total);

        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)){
            tv_position.setText("已标注");

            JSONObject object = new JSONObject();
            object.put("Key","Lat");
            object.put("Value",lat);

            JSONObject lngObject = new JSONObject();
            lngObject.put("Key","Lng");
            lngObject.put("Value",lng);

            jsonArray.add(object);
            jsonArray.add(lngObject);
        }else{
            tv_position.setText("未标注");
        }

        // An estate loads its photo list by eid and a building by bid. If there is no cache row or
        // its imagesInfo is empty, the empty list from the field initializer stays.
        if (type.equals("1")){
            ProjectInfoCache infoCache = ProjectInfoCacheDb.getInstance().querySingle(eid);
            if (infoCache != null && !TextUtils.isEmpty(infoCache.getImagesInfo())){
                imageCacheInfos = JSON.parseArray(infoCache.getImagesInfo(),ImageCacheInfo.class);
            }

        }else{
            BuildingCacheInfo infoCache = BuildingInfoCacheDb.getInstance().querySingle(bid);
            if (infoCache != null && !TextUtils.isEmpty(infoCache.getImagesInfo())){
                imageCacheInfos = JSON.parseArray(infoCache.getImagesInfo(),ImageCacheInfo.class);
            }
        }

        tv_image.setText("已选 "+imageCacheInfos.size()+" 张图片");
    }


    /**
     * Position in imageCacheInfos of the photo being uploaded. It is not reset when an upload
     * fails, so the next confirm resumes from the photo that failed rather than from the first.
     */
    private int index;

    /**
     * Created on the first submit and reused afterwards. Every failure path dismisses it, and only
     * the last step of a chain ends it on success.
     */
    private ProgressDialog progressDialog;

    /**
     * Compresses the cached image and uploads the resulting file. If compression fails, the chain
     * stops without advancing index.
     */
    private void updateImage(final ImageCacheInfo imageCacheInfo){
        ImageUtil imageUtil = new ImageUtil();
        imageUtil.compressPixel(imageCacheInfo.getUri(), new ImageUtil.OnImageListener() {
            @Override
            public void onFinish(File file) {
                upImage(imageCacheInfo,file);
            }

            @Override
            public void onFail() {
                DialogUtil.alertDialogTwo(ProjectSubmitActivity.this,"图片上传失败！");
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Data string from getEstateDirectory, passed with every photo upload.
     */
    private String netData;

    private void upImage(final ImageCacheInfo imageCacheInfo,File file){
        HttpUtil.http().uploadImage(getApplicationContext(), http, netData, file, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The upload reply is read as a JSON array, and only its first element's
                // relativePathField is used.
                JSONObject jsonObject = JSON.parseArray(result).getJSONObject(0);
                String relativePathField = jsonObject.getString("relativePathField");
                JSONArray jsonArray = new JSONArray();
                // Builds four entries in order: FileName and WebFileName, both set to the same
                // uploaded path, then Title from picType and PhotoType from picValue.
                for (int i = 0;i<4;i++){
                    JSONObject object = new JSONObject();
                    if (i == 0){
                        object.put("Key","FileName");
                        object.put("Value",relativePathField);
                    }else if (i == 1){
                        object.put("Key","WebFileName");
                        object.put("Value",relativePathField);
                    }else if (i == 2){
                        object.put("Key","Title");
                        object.put("Value",imageCacheInfo.getPicType());
                    }else if (i == 3){
                        object.put("Key","PhotoType");
                        object.put("Value",imageCacheInfo.getPicValue());
                    }
                    jsonArray.add(object);
                }

                updateImageInfo(jsonArray.toJSONString());
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                progressDialog.dismiss();
                DialogUtil.alertDialogTwo(ProjectSubmitActivity.this,"图片上传失败！");
            }

            @Override
            public void onCancelled(CancelledException cex) {
                progressDialog.dismiss();
                DialogUtil.alertDialogTwo(ProjectSubmitActivity.this,"图片上传失败！");
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Registers the uploaded photo's metadata. The estate call takes eid only, and the building
     * call takes both eid and bid.
     */
    private void updateImageInfo(String list){
        if (type.equals("1")){
            HttpUtil.http().estatePictureUp(getApplicationContext(), eid, list, new upImageCallBack());
        }else{
            HttpUtil.http().buildPictureUp(getApplicationContext(), eid, bid, list, new upImageCallBack());
        }
    }

    /**
     * Drives the upload loop. For example, with 3 photos, success at index 0 and then 1 uploads
     * the next photo, and success at index 2 raises index to 3, which equals the size, so the
     * chain ends.
     */
    private class  upImageCallBack implements Callback.CommonCallback<String>{
        @Override
        public void onSuccess(String result) {
            JSONObject jsonObject = JSON.parseObject(result);
            boolean suc = jsonObject.getBooleanValue("Success");
            if (suc){
                index++;
                if (index < imageCacheInfos.size()){
                    updateImage(imageCacheInfos.get(index));
                }else{
                    // The list is emptied and index reset, so a later confirm only resubmits the
                    // text and CallBack takes its no-photo branch.
                    imageCacheInfos.clear();
                    index = 0;
                    DialogUtil.alertDialogTwo(ProjectSubmitActivity.this,"数据提交完成");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the UI thread. It deletes this task's files under FunSoSo
                            // (the shrunk copies keep their photo's name; other tasks' files stay),
                            // then clears the cached imagesInfo column for the estate or
                            // building. Nothing happens when the folder does not exist.
                            File homeDir = Environment.getExternalStorageDirectory();
                            File fileDir = new File(homeDir,"FunSoSo");
                            if (fileDir.exists()){
                                // Rereads imagesInfo from the database because imageCacheInfos was
                                // already cleared on the UI thread.
                                String images = type.equals("1") ? ProjectInfoCacheDb.getInstance().querySingle(eid).getImagesInfo()
                                        : BuildingInfoCacheDb.getInstance().querySingle(bid).getImagesInfo();
                                for (ImageCacheInfo info : JSON.parseArray(images,ImageCacheInfo.class)){
                                    new File(fileDir,new File(info.getUri()).getName()).delete();
                                }

                                if (type.equals("1")){
                                    ProjectInfoCacheDb.getInstance().update(eid,new KeyValue("imagesInfo",null));
                                }else{
                                    BuildingInfoCacheDb.getInstance().update(bid,new KeyValue("imagesInfo",null));
                                }
                            }
                        }
                    }).start();
                    // Dismissed right away, without waiting for the cleanup thread.
                    progressDialog.dismiss();
                }
            }else{
                // When the server reports failure, index is not advanced, so a retry starts again
                // with this photo.
                DialogUtil.alertDialogTwo(ProjectSubmitActivity.this,jsonObject.getString("Message"));
                progressDialog.dismiss();
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            progressDialog.dismiss();
            DialogUtil.alertDialogTwo(ProjectSubmitActivity.this,"图片上传失败！");
        }

        @Override
        public void onCancelled(CancelledException cex) {
            progressDialog.dismiss();
            DialogUtil.alertDialogTwo(ProjectSubmitActivity.this,"图片上传失败！");
        }

        @Override
        public void onFinished() {

        }
    }

    /**
     * tid and city are used only by the estate submit, and http only by photo uploads.
     */
    private void getPutData(){
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        lat = intent.getStringExtra("lat");
        lng = intent.getStringExtra("lng");
        eid = intent.getStringExtra("eid");
        tid = intent.getStringExtra("tid");
        data = intent.getStringExtra("data");
        city = intent.getStringExtra("city");
        bid = intent.getStringExtra("bid");
        http = intent.getStringExtra("http");
    }

    @Event({R.id.tv_confirm,R.id.tv_cancel})
    private void click(View view){
        switch (view.getId()){
            case R.id.tv_confirm://点击提交
                confirm();
                break;
            case R.id.tv_cancel://点击取消
                finish();
                break;
        }
    }

    private void confirm(){
        if (type.equals("1")){//地点楼盘详细据提交
            submitProject();
        }else{
            submitBuilding();
        }
    }

    /**
     * 提交楼栋详情
     */
    private void submitBuilding(){

        // The dialog starts with the text-submission message; getDirData later switches it to the
        // photo message on the same dialog.
        if (progressDialog == null){
            progressDialog = DialogUtil.getProgressDialog(ProjectSubmitActivity.this,"文本内容提交中，请稍后...");
        }
        progressDialog.show();

        JSONObject object = new JSONObject();
        object.put("Key","SurveyState");
        // A building carries its survey state in a copy of jsonArray, so each submit sends one
        // entry. An estate sends it as a separate argument to saveEstateDetail.
        object.put("Value",isFinished ? "完成" :  "未完成");
        // Cloning leaves jsonArray without the SurveyState entry, so the next submit does not
        // carry an extra copy.
        JSONArray list = (JSONArray) jsonArray.clone();
        list.add(object);

        HttpUtil.http().saveBuildDetail(getApplicationContext(), bid, list.toJSONString(), new CallBack());
    }


    /**
     * 提交地点详情
     */
    private void submitProject(){
        if (progressDialog == null){
            progressDialog = DialogUtil.getProgressDialog(ProjectSubmitActivity.this,"文本内容提交中，请稍后...");
        }
        progressDialog.show();
        // The survey state goes as its own argument here, and jsonArray is sent unchanged.
        HttpUtil.http().saveEstateDetail(getApplicationContext(), eid, tid, city,isFinished ? "完成" :  "未完成", jsonArray.toJSONString(), new CallBack());
    }


    /**
     * Shared by both submit paths. setResult(100) is set as soon as the text is saved, so the
     * caller gets 100 even if a later photo upload fails.
     */
    private class CallBack implements Callback.CommonCallback<String>{
        @Override
        public void onSuccess(String result) {
            Logger.i(result);
            JSONObject jsonObject = JSON.parseObject(result);
            boolean isSuccess = jsonObject.getBooleanValue("Success");
            String message = jsonObject.getString("Message");
            if (isSuccess){
                setResult(100);
                // When there are photos, the dialog stays open and getDirData continues the chain.
                // Otherwise the server's Message is shown and the chain ends.
                if (imageCacheInfos.size() > 0){
                    getDirData();
                }else{
                    progressDialog.dismiss();
                    DialogUtil.alertDialogTwo(ProjectSubmitActivity.this,message);
                }
            }else{
                progressDialog.dismiss();
                DialogUtil.alertDialogTwo(ProjectSubmitActivity.this,jsonObject.getString("Message"));
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            progressDialog.dismiss();
            DialogUtil.alertDialogTwo(ProjectSubmitActivity.this,"数据加载失败！");
        }

        @Override
        public void onCancelled(CancelledException cex) {
            progressDialog.dismiss();
            DialogUtil.alertDialogTwo(ProjectSubmitActivity.this,"数据加载失败！");
        }

        @Override
        public void onFinished() {

        }
    }

    /**
     * Sends both bid and eid whatever the type. The upload then begins at the current index, which
     * is 0 on a first run or the failed photo on a retry.
     */
    private void getDirData(){
        HttpUtil.http().getEstateDirectory(getApplicationContext(), bid, eid, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Logger.i(result);
                JSONObject object = JSON.parseObject(result);
                boolean suc = object.getBooleanValue("Success");
                if (suc){
                    netData = object.getString("Data");
                    progressDialog.setMessage("图片提交中，请稍后...");
                    updateImage(imageCacheInfos.get(index));
                }else{
                    progressDialog.dismiss();
                    DialogUtil.alertDialogTwo(ProjectSubmitActivity.this,object.getString("Message"));
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                progressDialog.dismiss();
                DialogUtil.alertDialogTwo(ProjectSubmitActivity.this,"数据加载失败！");
            }

            @Override
            public void onCancelled(CancelledException cex) {
                progressDialog.dismiss();
                DialogUtil.alertDialogTwo(ProjectSubmitActivity.this,"数据加载失败！");
            }

            @Override
            public void onFinished() {

            }
        });
    }

}
