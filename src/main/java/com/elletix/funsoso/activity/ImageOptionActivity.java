/*
 * Lets the user attach local photos to a cached record identified by id and give each photo a
 * picture type from a list the server provides. The record is an estate cache when type is "1" and
 * a building cache when type is "2". On start it reads the extras, loads the saved image list from
 * the matching cache table, keeps only files that still exist, and then requests the type options.
 * Picker and preview results rebuild imageCacheInfos in picker order while keeping the types
 * already chosen. selectedPhotos holds the same URIs by index and is what the picker and preview
 * receive. onDestroy writes the list back to the same table as JSON.
 */
package com.elletix.funsoso.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.bean.BuildingCacheInfo;
import com.elletix.funsoso.bean.ImageCacheInfo;
import com.elletix.funsoso.bean.Info;
import com.elletix.funsoso.bean.ProjectInfoCache;
import com.elletix.funsoso.db.BuildingInfoCacheDb;
import com.elletix.funsoso.db.ProjectInfoCacheDb;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.PhotoPicker;
import me.iwf.photopicker.PhotoPreview;

import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_image_option)
public class ImageOptionActivity extends BaseActivity {
    @ViewInject(R.id.tv_title)
    private TextView tv_title;
    @ViewInject(R.id.lv_content)
    private ListView lv_content;

    /**
     * Key of the cache row: used as eid for type "1" and as bid for type "2".
     */
    private String id;
    /**
     * One entry per attached photo: file path, type name and type value. Saved as JSON in
     * onDestroy.
     */
    private List<ImageCacheInfo> imageCacheInfos;
    private ImageOptionAdapter adapter;
    /**
     * Stays null until the option request succeeds. New photos take its first entry as their
     * default type.
     */
    private List<Info> optionInfo;
    /**
     * Built only when the option request succeeds, so until then tapping a type label does
     * nothing.
     */
    private AlertDialog.Builder singleDialog;
    /**
     * Index of the row whose type label was last tapped. The dialog writes the chosen option into
     * that row.
     */
    private int clickPosition;
    private ProgressDialog progressDialog;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * getPutData must run first because the other two methods read type and id. The image list and
     * adapter are set up before the option request, so the dialog callback always has a list to
     * edit.
     */
    private void init() {
        getPutData();
        getImageData();
        loadOptionData();
    }

    /**
     * Any type other than "1" or "2" starts with an empty list and is never saved in onDestroy.
     */
    private void getImageData() {
        if (type.equals("1")){
            ProjectInfoCacheDb db = ProjectInfoCacheDb.getInstance();
            ProjectInfoCache projectInfoCache = db.querySingle(id);
            if (projectInfoCache != null && !TextUtils.isEmpty(projectInfoCache.getImagesInfo())) {
                String imagesInfo = projectInfoCache.getImagesInfo();
                imageCacheInfos = JSON.parseArray(imagesInfo, ImageCacheInfo.class);
                removeNoExistImage();
            } else {
                imageCacheInfos = new ArrayList<>();
            }
        }else if (type.equals("2")){
            BuildingInfoCacheDb db = BuildingInfoCacheDb.getInstance();
            BuildingCacheInfo buildingCacheInfo = db.querySingle(id);
            if (buildingCacheInfo != null && !TextUtils.isEmpty(buildingCacheInfo.getImagesInfo())) {
                String imagesInfo = buildingCacheInfo.getImagesInfo();
                imageCacheInfos = JSON.parseArray(imagesInfo, ImageCacheInfo.class);
                removeNoExistImage();
            } else {
                imageCacheInfos = new ArrayList<>();
            }
        } else{
            imageCacheInfos = new ArrayList<>();
        }
        // The title shows the photo count, and it is reset wherever the list changes.
        tv_title.setText("图片(" + imageCacheInfos.size() + ")");
        initListView();
    }

    /**
     * Drops cached entries whose file is gone and adds each kept path to selectedPhotos, so both
     * lists line up by index. For example, cached [a.jpg, b.jpg] with b.jpg deleted leaves [a.jpg]
     * in both.
     */
    private void removeNoExistImage() {
        ArrayList<ImageCacheInfo> temp = new ArrayList<>();
        for (int i = 0; i < imageCacheInfos.size(); i++) {
            String uri = imageCacheInfos.get(i).getUri();
            File file = new File(uri);
            if (file.exists()) {
                temp.add(imageCacheInfos.get(i));
                selectedPhotos.add(uri);
            }
        }
        imageCacheInfos = temp;
    }

    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Initialised when the activity is constructed, before onCreate, so removeNoExistImage can
     * append to it.
     */
    private ArrayList<String> selectedPhotos = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker and the preview both return the current selection under SELECTED_PHOTOS, so
        // one branch handles both.
        if ((requestCode == PhotoPreview.REQUEST_CODE || requestCode == PhotoPicker.REQUEST_CODE) && resultCode == RESULT_OK) {
            if (data != null) {
                ArrayList<String> selectedPhotos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                // Compares the string forms, ignoring case; an unchanged selection skips the
                // rebuild and keeps every chosen type.
                if (!selectedPhotos.toString().equalsIgnoreCase(this.selectedPhotos.toString())) {
                    this.selectedPhotos = selectedPhotos;
                    List<ImageCacheInfo> temp = new ArrayList<>();
                    // Builds the new list in the returned order. For example, existing [a (type
                    // X)] and returned [a, c] give [a (type X), c (first option)]. Photos missing
                    // from the result are dropped.
                    for (int i = 0; i < this.selectedPhotos.size(); i++) {
                        boolean alreadyListed = false;
                        String select = this.selectedPhotos.get(i);
                        for (ImageCacheInfo info : imageCacheInfos) {
                            String uri = info.getUri();
                            if (select.equalsIgnoreCase(uri)) {
                                temp.add(info);
                                alreadyListed = true;
                            }
                        }
                        if (!alreadyListed) {
                            // Without a loaded, non-empty option list a new photo has no type yet.
                            if (optionInfo == null || optionInfo.isEmpty()) {
                                temp.add(new ImageCacheInfo(select, null, null));
                            } else {
                                temp.add(new ImageCacheInfo(select,optionInfo.get(0).getName(),optionInfo.get(0).getValue()));
                            }
                        }
                    }
                    imageCacheInfos = temp;
                    tv_title.setText("图片(" + imageCacheInfos.size() + ")");
                    // The adapter reads the imageCacheInfos field, so after the field is replaced
                    // it only needs a refresh.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void initListView() {
        adapter = new ImageOptionAdapter();
        lv_content.setAdapter(adapter);
    }

    @Event({R.id.back, R.id.tv_chose})
    private void click(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.tv_chose:
                // If camera or storage permission is missing, both are requested and the picker
                // does not open on this tap.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS);
                } else {
                    // Opens the picker with up to 99 photos, a camera entry and the current paths
                    // preselected. Its result comes back through onActivityResult.
                    PhotoPicker.builder()
                            .setPhotoCount(99)
                            .setShowCamera(true)
                            .setSelected(selectedPhotos)
                            .start(this);
                }
                break;
        }
    }

    /**
     * One callback class serves all three option endpoints chosen in loadOptionData.
     */
    private class CallBack implements Callback.CommonCallback<String> {
        @Override
        public void onSuccess(String result) {
            Logger.i(result);
            JSONObject object = JSON.parseObject(result);
            boolean success = object.getBooleanValue("Success");
            if (success) {
                // Data is parsed into the option list. Its names fill the single-choice dialog,
                // where -1 means no item starts checked.
                optionInfo = JSON.parseArray(object.getString("Data"), Info.class);
                final String[] strings = new String[optionInfo.size()];
                for (int i = 0; i < optionInfo.size(); i++) {
                    strings[i] = optionInfo.get(i).getName();
                }
                singleDialog = new AlertDialog.Builder(ImageOptionActivity.this);
                singleDialog.setSingleChoiceItems(strings, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The chosen option's name becomes the row's picType and its value the
                        // picValue, keeping the two in step.
                        imageCacheInfos.get(clickPosition).setPicType(strings[i]);
                        imageCacheInfos.get(clickPosition).setPicValue(optionInfo.get(i).getValue());
                        adapter.notifyDataSetChanged();
                        dialogInterface.dismiss();
                    }
                })
                        .create();
            } else {
                DialogUtil.alertDialogTwo(ImageOptionActivity.this, object.getString("Message"));
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            DialogUtil.alertDialogTwo(ImageOptionActivity.this, "数据加载失败！");
        }

        @Override
        public void onCancelled(CancelledException cex) {
        }

        @Override
        public void onFinished() {
            progressDialog.dismiss();
        }
    }

    /**
     * The progress dialog is created on first use. onFinished dismisses it after success or error.
     */
    private void loadOptionData() {
        if (progressDialog == null) {
            progressDialog = DialogUtil.getProgressDialog(this, "数据加载中，请稍后...");
        }
        progressDialog.show();
        // A flag of 1 uses the brokerage list with the fcType extra. Otherwise type "1" uses the
        // estate list with fcType, and any other type is sent as is to the building list.
        int flag = getIntent().getIntExtra("flag", 0);
        if (flag != 1) {
            if (type.equals("1")){
                HttpUtil.http().picListEstate(getApplicationContext(), getIntent().getStringExtra("fcType"), new CallBack());
            }else {
                HttpUtil.http().picListBuild(getApplicationContext(), type, new CallBack());
            }
        } else {
            HttpUtil.http().brokeragePicList(getApplicationContext(), getIntent().getStringExtra("fcType"), new CallBack());
        }
    }

    private void getPutData() {
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        type = intent.getStringExtra("type");
    }

    @Override
    protected void onDestroy() {
        // The image list is written only when its JSON differs from what is stored. If there is no
        // row yet, a new one is created with the id as its key.
        if (type.equals("1")) {
            ProjectInfoCacheDb infoCacheDb = ProjectInfoCacheDb.getInstance();
            ProjectInfoCache projectInfoCache = infoCacheDb.querySingle(id);
            if (projectInfoCache != null) {
                //有缓存先判断数据是否和最新的一致 不一致就更新
                String imagesInfo = projectInfoCache.getImagesInfo();
                if (!JSON.toJSONString(imageCacheInfos).equals(imagesInfo)) {
                    infoCacheDb.update(id, new KeyValue("imagesInfo", JSON.toJSONString(imageCacheInfos)));
                }
            } else {
                ProjectInfoCache cache = new ProjectInfoCache();
                cache.setEid(id);
                cache.setImagesInfo(JSON.toJSONString(imageCacheInfos));
                infoCacheDb.save(cache);
            }
        } else if (type.equals("2")){
            BuildingInfoCacheDb buildingInfoCacheDb = BuildingInfoCacheDb.getInstance();
            BuildingCacheInfo buildingCacheInfo = buildingInfoCacheDb.querySingle(id);
            if (buildingCacheInfo != null) {
                //有缓存先判断数据是否和最新的一致 不一致就更新
                String imagesInfo = buildingCacheInfo.getImagesInfo();
                if (!JSON.toJSONString(imageCacheInfos).equals(imagesInfo)) {
                    buildingInfoCacheDb.update(id, new KeyValue("imagesInfo", JSON.toJSONString(imageCacheInfos)));
                }
            } else {
                BuildingCacheInfo cache = new BuildingCacheInfo();
                cache.setBid(id);
                cache.setImagesInfo(JSON.toJSONString(imageCacheInfos));
                buildingInfoCacheDb.save(cache);
            }
        }
        // super.onDestroy runs after the cache write.
        super.onDestroy();
    }

    /**
     * Reads imageCacheInfos directly, so the list must be set before the adapter is attached. Item
     * ids are always 0.
     */
    private class ImageOptionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return imageCacheInfos.size();
        }

        @Override
        public Object getItem(int i) {
            return imageCacheInfos.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_image_option, null);
                holder = new ViewHolder();
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.iv = (ImageView) view.findViewById(R.id.iv);
            holder.tv_type = (TextView) view.findViewById(R.id.tv_type);
            holder.tv_del = (TextView) view.findViewById(R.id.tv_del);

            // A row with no type yet, for example when the options had not loaded as it was added,
            // shows a prompt instead.
            if (imageCacheInfos.get(position).getPicType() != null) {
                holder.tv_type.setText(imageCacheInfos.get(position).getPicType());
            } else {
                holder.tv_type.setText("请选择类型");
            }

            File file = new File(imageCacheInfos.get(position).getUri());
            Uri uri = Uri.fromFile(file);
            // Glide loads the local file cropped to the view, with a thumbnail at a tenth of the
            // size shown first and fallback icons while loading or on error.
            Glide.with(getApplicationContext())
                    .load(uri)
                    .centerCrop()
                    .thumbnail(0.1f)
                    .placeholder(R.drawable.__picker_ic_photo_black_48dp)
                    .error(R.drawable.__picker_ic_broken_image_black_48dp)
                    .into(holder.iv);

            holder.tv_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The single shared dialog edits whichever row was tapped last, so the
                    // position is stored before it shows. It exists once the option list loaded.
                    clickPosition = position;
                    if (singleDialog != null) {
                        singleDialog.show();
                    }
                }
            });
            holder.tv_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the same index from both lists so they stay lined up for the
                    // preview, then refreshes the list and the title.
                    imageCacheInfos.remove(position);
                    selectedPhotos.remove(position);
                    adapter.notifyDataSetChanged();
                    tv_title.setText("图片(" + imageCacheInfos.size() + ")");
                }
            });
            holder.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The preview starts at this row's photo. Its result returns through
                    // onActivityResult like the picker's.
                    PhotoPreview.builder()
                            .setPhotos(selectedPhotos)
                            .setCurrentItem(position)
                            .start(ImageOptionActivity.this);
                }
            });
            return view;
        }
    }

    private class ViewHolder {
        ImageView iv;
        TextView tv_type;
        TextView tv_del;
    }
}
