/*
 * Shows the images passed in the launching intent as swipeable full-screen pages, with each
 * image's name and an "n / total" counter in the header, and lets the user rename the current
 * image. onCreate runs init, which reads the intent extras and sets the header, then builds one
 * ImageView per image and attaches the pager adapter. Renaming starts from the top-right button:
 * chooseType fetches a list of allowed names once and shows it as a single-choice dialog.
 * Confirming a choice calls saveNameType, which sends the edit for the current page's image. On
 * success it updates the in-memory item and marks the activity result as RESULT_OK. The chosen
 * name is kept in chooseName, which the dialog writes and the save reads.
 */
package com.elletix.funsoso.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.bean.AgentImageInfo;
import com.elletix.funsoso.bean.Info;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.EncodeUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.elletix.funsoso.widget.ScaleViewPager;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import uk.co.senab.photoview.PhotoViewAttacher;

@ContentView(value = R.layout.activity_preview_image)
public class ImageShowActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    @ViewInject(R.id.vp_image)
    private ScaleViewPager vp_image;

    @ViewInject(R.id.tv_title)
    private TextView tv_title;

    @ViewInject(R.id.tv_count)
    private TextView tv_count;

    @ViewInject(R.id.tv_refresh)
    private TextView tv_refresh;

    /**
     * Parcelable list from the intent; its indexes match both pager positions and photoViews.
     */
    private ArrayList<AgentImageInfo> infos;

    /**
     * Starting page index from the intent; it defaults to -1 when the extra is absent, so callers
     * are expected to supply it.
     */
    private int position;

    /**
     * One ImageView per image, created up front and reused by the adapter every time a page is
     * instantiated again.
     */
    private List<ImageView> photoViews;

    /**
     * Stays null until a name list has loaded successfully; afterwards it is reused, so the list
     * is fetched only once per activity.
     */
    private AlertDialog.Builder singleDialog;

    /**
     * Name picked in the dialog; null when nothing is picked, and reset after each save attempt or
     * cancel.
     */
    private String chooseName;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * The progress dialog is built first because both network paths show it. getInputData must run
     * before initViewPager, since it fills infos and position.
     */
    private void init() {
        progressDialog = DialogUtil.getProgressDialog(this, "数据加载中，请稍后...");
        getInputData();
        initViewPager();
    }

    private void initViewPager() {
        photoViews = new ArrayList<>();
        // For example, three images give three ImageViews, indexed 0 to 2 like infos.
        for (int i = 0; i < infos.size(); i++) {
            ImageView imageView = new ImageView(getApplicationContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            photoViews.add(imageView);
        }
        ImagePagerAdapter adapter = new ImagePagerAdapter();
        vp_image.setAdapter(adapter);
        // The listener is added only after this jump, so the header for the starting page comes
        // from getInputData, not onPageSelected.
        vp_image.setCurrentItem(position);
        vp_image.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The parameter hides the field, so the position field keeps the starting index. The
        // current page is read from vp_image where needed.
        tv_title.setText(infos.get(position).getName());
        // Page indexes are zero-based; index 0 of 5 images shows "1 / 5".
        tv_count.setText((position + 1) + " / " + infos.size());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void getInputData() {
        Intent intent = getIntent();
        position = intent.getIntExtra("position", -1);
        infos = intent.getParcelableArrayListExtra("infos");
        String stateName = intent.getStringExtra("statusName");
        // Only these two status names allow renaming; any other status hides the button, so
        // chooseType cannot be reached.
        if (stateName.equals("未完成") || stateName.equals("审核退回")) {
            tv_refresh.setText("修改名称");
        } else {
            tv_refresh.setVisibility(View.GONE);
        }
        tv_title.setText(infos.get(position).getName());
        tv_count.setText((position + 1) + " / " + infos.size());
    }

    @Event(value = {R.id.back, R.id.tv_refresh})
    private void click(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.tv_refresh:
                chooseType();
                break;
        }
    }

    /*保存修改*/
    private void saveNameType() {
        progressDialog.show();
        // Targets the image on the page showing when the save starts; its numeric id is sent as a
        // string.
        HttpUtil.http().picEdit(getApplicationContext(), infos.get(vp_image.getCurrentItem()).getiD() + "",
                chooseName, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        JSONObject object = JSON.parseObject(result);
                        boolean success = object.getBooleanValue("Success");
                        if (success) {
                            // Updating the in-memory item keeps the later "same name" check in the
                            // dialog correct.
                            infos.get(vp_image.getCurrentItem()).setName(chooseName);
                            tv_title.setText(chooseName);
                            // Tells the launching activity that data changed. A later failed
                            // rename does not reset this result.
                            setResult(RESULT_OK);
                        }
                        // The server's message is shown whether or not the edit succeeded.
                        DialogUtil.alertDialogOne(ImageShowActivity.this, object.getString("Message"));
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        DialogUtil.alertDialogOne(ImageShowActivity.this, "数据加载失败！");
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                        DialogUtil.alertDialogOne(ImageShowActivity.this, "数据加载失败！");
                    }

                    @Override
                    public void onFinished() {
                        // Cleared after every outcome, so the next rename needs a fresh choice.
                        chooseName = null;
                        progressDialog.dismiss();
                    }
                });
    }

    private void chooseType() {
        /*编辑按钮*/
        if (singleDialog == null) {
            progressDialog.show();
            String type = getIntent().getStringExtra("type");
            // Type "1" loads the estate list filtered by the fcType extra; any other value is
            // passed as-is to the build list request.
            if (type.equals("1")) {
                HttpUtil.http().picListEstate(getApplicationContext(), getIntent().getStringExtra("fcType"), new PicListCallBack());
            } else {
                HttpUtil.http().picListBuild(getApplicationContext(), type, new PicListCallBack());
            }
        } else {
            singleDialog.show();
        }
    }

    /**
     * Turns the name-list response into the single-choice dialog and stores its builder in
     * singleDialog.
     */
    private class PicListCallBack implements Callback.CommonCallback<String> {
        @Override
        public void onSuccess(String result) {
            JSONObject object = JSON.parseObject(result);
            boolean success = object.getBooleanValue("Success");
            if (success) {
                // The Data field holds a JSON array of Info; each entry's name becomes one option,
                // in server order.
                List<Info> optionInfo = JSON.parseArray(object.getString("Data"), Info.class);
                final String[] strings = new String[optionInfo.size()];
                for (int i = 0; i < optionInfo.size(); i++) {
                    strings[i] = optionInfo.get(i).getName();
                }
                // Assigned only on success; after a failure singleDialog stays null, so the next
                // tap fetches again.
                singleDialog = new AlertDialog.Builder(ImageShowActivity.this);
                // -1 starts the dialog with no option checked.
                singleDialog.setSingleChoiceItems(strings, -1, new DialogInterface.OnClickListener() {
                    // dialog参数不用
                    // which 表示单选列表中按钮的索引，第一个按钮的索引为0，第二个为1。
                    public void onClick(DialogInterface dialog, int which) {
                        chooseName = strings[which];
                    }
                })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Skips the request when nothing was picked or the pick equals the
                                // current page's name.
                                if (TextUtils.isEmpty(chooseName) || chooseName.equals(infos.get(vp_image.getCurrentItem()).getName()))
                                    return;
                                saveNameType();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                chooseName = null;
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                DialogUtil.alertDialogTwo(ImageShowActivity.this, object.getString("Message"));
            }
        }


        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            DialogUtil.alertDialogTwo(ImageShowActivity.this, "数据加载失败！");
        }

        @Override
        public void onCancelled(CancelledException cex) {

        }

        @Override
        public void onFinished() {
            // Runs after success, error or cancel, so the spinner started in chooseType always
            // closes.
            progressDialog.dismiss();
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * One options builder is shared by all pages, with memory caching on so revisited pages
         * can reload from cache.
         */
        ImageOptions.Builder options = new ImageOptions.Builder()
                .setUseMemCache(true);

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Reuses the ImageView pre-built for this index. Each instantiation starts a new load
            // for it.
            final ImageView imageView = photoViews.get(position);
            String url = infos.get(position).getuRL();
            // The URL is encoded before loading.
            String encodedUrl = EncodeUtil.encodeUrl(url);
            x.image().loadDrawable(encodedUrl, options.build(), new Callback.CommonCallback<Drawable>() {
                @Override
                public void onSuccess(Drawable result) {
                    imageView.setImageDrawable(result);
                    // Zoom is attached only after the image arrives. A page whose load fails stays
                    // blank and cannot zoom. A page shown again updates its attacher, keeping
                    // one set of listeners on the view.
                    if (imageView.getTag() instanceof PhotoViewAttacher) {
                        ((PhotoViewAttacher) imageView.getTag()).update();
                    } else {
                        imageView.setTag(new PhotoViewAttacher(imageView));
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
            // The view is added on each instantiation and removed in destroyItem, so it is never
            // attached twice.
            container.addView(imageView);
            return imageView;
        }

        @Override
        public int getCount() {
            return infos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key returned by instantiateItem is the ImageView itself.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in photoViews with its tag for the next
            // instantiation.
            container.removeView(photoViews.get(position));
        }
    }
}
