/*
 * Shows a swipeable gallery of the images passed in by the starting screen. It opens at the tapped
 * index and keeps the title and counter in step with the visible page. One ImageView per image is
 * created up front and filled when the pager instantiates it: the encoded URL is loaded through
 * xUtils and PhotoViewAttacher is attached for zooming. When the status allows editing, the
 * top-right button lets the user pick a new type name from a server-supplied list and saves it for
 * the current image. A successful save sets RESULT_OK for the caller.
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

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片预览界面
 * 
 */
@ContentView(R.layout.activity_preview_image)
public class PreviewImageActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener{
	@ViewInject(R.id.vp_image)
	private ScaleViewPager vp_image;
	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	@ViewInject(R.id.tv_count)
	private TextView tv_count;
	@ViewInject(R.id.tv_refresh)
	private TextView tv_refresh;

	/**
	 * 当前点击图片在整个图片数组中得位置
	 */
	private int position;
	/**
	 * 大图list
	 */
	private List<ImageView> photoViews;
	/**
	 * 图片信息
	 */
	private ArrayList<AgentImageInfo> infos;
	/**
	 * 获取图片类型列表时使用的类型参数
	 */
	private String fcType;
	/**
	 * 单选对话框
	 */
	private AlertDialog.Builder singleDialog;
	/**
	 * 等待对话框
	 */
	private ProgressDialog progressDialog;
	/**
	 * 上传修改到的图片类型
	 */
	private String chooseName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	/**
	 * 初始化数据
	 */
	private void init() {
		// Created before any request so that chooseType and saveNameType can show it directly.
		progressDialog=DialogUtil.getProgressDialog(this, "数据加载中，请稍后...");
		// getInputData must run before initViewPager because it fills infos and position.
		getInputData();
		initViewPager();
	}

	/**
	 * 初始化ImageViewPager
	 */
	private void initViewPager() {
		// One ImageView per image, held at the same index as its AgentImageInfo so pages can reuse
		// it by position.
		photoViews = new ArrayList<ImageView>();
		for (int i = 0; i < infos.size(); i++) {
			ImageView imageView = new ImageView(getApplicationContext());
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			photoViews.add(imageView);
		}
		ImagePagerAdapter adapter=new ImagePagerAdapter();
		vp_image.setAdapter(adapter);
		// Opens at the index the caller tapped.
		vp_image.setCurrentItem(position);
		vp_image.addOnPageChangeListener(this);
	}

	/**
	 * 图片大图加载adapter
	 * 
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		/**
		 * Shared options with memory caching enabled; build() is called again for each page load.
		 */
		ImageOptions.Builder options = new ImageOptions.Builder()
		.setUseMemCache(true);
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final ImageView imageView = photoViews.get(position);
			String url = infos.get(position).getuRL();
			String encodedUrl = EncodeUtil.encodeUrl(url);
			x.image().loadDrawable(encodedUrl, options.build(), new CommonCallback<Drawable>() {

				@Override
				public void onSuccess(Drawable result) {
					imageView.setImageDrawable(result);
					// The zoom attacher is added only after the drawable arrives; if loading fails
					// the page stays blank.
					new PhotoViewAttacher(imageView);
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
			// The same ImageView is added and returned, which is what isViewFromObject compares
			// against. destroyItem removes it by position so it can be added again when the page
			// returns.
			container.addView(imageView);
			return imageView;
		}

		@Override
		public int getCount() {
			return infos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(photoViews.get(position));
		}
	}

	/**
	 * 获取前面界面传递过来的数据
	 */
	private void getInputData() {
		Intent intent = getIntent();
		fcType = intent.getStringExtra("fcType");
		// position defaults to -1 when absent and is used immediately to index infos, so the
		// intent must supply it along with infos and stateName.
		position = intent.getIntExtra("position", -1);
		infos = intent.getParcelableArrayListExtra("infos");
		String stateName = intent.getStringExtra("stateName");
		// For statuses other than the two editable ones the rename button is hidden, which makes
		// chooseType unreachable; otherwise the button gets its rename label.
		if (!stateName.equals("未完成") && !stateName.equals("审核退回")) {
			tv_refresh.setVisibility(View.GONE);
		}else{
			tv_refresh.setText("修改名称");
		}
		tv_title.setText(infos.get(position).getName());
		// The counter is 1-based: position 0 of 5 images shows 1 / 5.
		tv_count.setText(position+1+" / "+infos.size());
	}

	@Event(value = { R.id.back,R.id.tv_refresh})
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

	/**
	 * 修改图片名称
	 */
	private void saveNameType() {
		progressDialog.show();
		// Sends the current image's id with the chosen name. On success the local info and title
		// take the new name, and RESULT_OK tells the caller a change was made.
		HttpUtil.http().brokeragePicDel(getApplicationContext(), infos.get(vp_image.getCurrentItem()).getiD(), chooseName,new CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				JSONObject object=JSON.parseObject(result);
				boolean success=object.getBooleanValue("Success");
				if(success){
					infos.get(vp_image.getCurrentItem()).setName(chooseName);
					tv_title.setText(chooseName);
					setResult(RESULT_OK);
				}
				DialogUtil.alertDialogOne(PreviewImageActivity.this, object.getString("Message"));
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				DialogUtil.alertDialogOne(PreviewImageActivity.this, "数据加载失败！");
			}

			@Override
			public void onCancelled(CancelledException cex) {
				DialogUtil.alertDialogOne(PreviewImageActivity.this, "数据加载失败！");
			}

			@Override
			public void onFinished() {
				// chooseName is cleared after every outcome, so a later confirm without a new pick
				// does not resend the previous name.
				chooseName=null;
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * 选择图片类型
	 */
	private void chooseType() {
		// The type list is fetched only once. The built dialog is kept, and later clicks just show
		// it again. If the fetch fails, singleDialog stays null and the next click retries.
		if(singleDialog==null){
			progressDialog.show();
			HttpUtil.http().brokeragePicList(getApplicationContext(), fcType, new CommonCallback<String>() {
				
				@Override
				public void onSuccess(String result) {
					JSONObject object=JSON.parseObject(result);
					boolean success=object.getBooleanValue("Success");
					if(success){
						List<Info> optionInfo=JSON.parseArray(object.getString("Data"), Info.class);
						// The option names are copied into an array for setSingleChoiceItems,
						// where -1 means no item is preselected.
						final String [] strings=new String[optionInfo.size()];
						for(int i=0;i<optionInfo.size();i++){
							strings[i]=optionInfo.get(i).getName();
						}
						singleDialog=new AlertDialog.Builder(PreviewImageActivity.this);
						singleDialog.setSingleChoiceItems(strings, -1, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								chooseName=strings[which];
							}
						}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Saves only when a name was picked and it differs from the
								// current image's name; otherwise OK just closes the dialog.
								if(!TextUtils.isEmpty(chooseName)&&!chooseName.equals(infos.get(vp_image.getCurrentItem()).getName())){
									saveNameType();
								}
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								chooseName=null;
							}
						}).setCancelable(false).create().show();
					}else{
						DialogUtil.alertDialogTwo(PreviewImageActivity.this, object.getString("Message"));
					}
				}
				
				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					DialogUtil.alertDialogTwo(PreviewImageActivity.this, "数据加载失败！");
				}
				
				@Override
				public void onCancelled(CancelledException cex) {
					
				}
				
				@Override
				public void onFinished() {
					progressDialog.dismiss();
				}
			});
		}else{
			singleDialog.show();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the title and the 1-based counter in step with the page the user swiped to.
		tv_title.setText(infos.get(position).getName());
		tv_count.setText(position+1+" / "+infos.size());
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
}
