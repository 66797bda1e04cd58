// Replacement for the PhotoPicker library's preview screen: pages through the given photos from the
// given index, deletes the shown one on request, and on back or confirm returns the kept paths under
// PhotoPicker.KEY_SELECTED_PHOTOS.
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletix.funsoso.R;

import java.util.ArrayList;

public class PhotoPagerActivity extends Activity {
    private ArrayList<String> photos;
    private ViewPager vp_photos;
    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__picker_activity_photo_pager);
        ArrayList<String> given = getIntent().getStringArrayListExtra(PhotoPreview.EXTRA_PHOTOS);
        photos = given != null ? new ArrayList<>(given) : new ArrayList<String>();

        tv_title = (TextView) findViewById(R.id.__picker_title);
        vp_photos = (ViewPager) findViewById(R.id.__picker_vp_photos);
        vp_photos.setAdapter(new PhotoPagerAdapter());
        vp_photos.setCurrentItem(getIntent().getIntExtra(PhotoPreview.EXTRA_CURRENT_ITEM, 0), false);
        vp_photos.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle();
            }
        });
        findViewById(R.id.__picker_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCurrent();
            }
        });
        View.OnClickListener done = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        };
        findViewById(R.id.__picker_done).setOnClickListener(done);
        findViewById(R.id.__picker_back).setOnClickListener(done);
        updateTitle();
    }

    private void deleteCurrent() {
        if (photos.isEmpty()) {
            return;
        }
        // Deletes at once with no confirmation or undo, where the library asks before removing the
        // last photo and offers an undo for the others; removing the last one here returns an
        // empty list.
        photos.remove(vp_photos.getCurrentItem());
        if (photos.isEmpty()) {
            finishWithResult();
            return;
        }
        vp_photos.getAdapter().notifyDataSetChanged();
        updateTitle();
    }

    private void updateTitle() {
        tv_title.setText(photos.isEmpty() ? "0/0" : (vp_photos.getCurrentItem() + 1) + "/" + photos.size());
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    private void finishWithResult() {
        Intent data = new Intent();
        data.putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, photos);
        setResult(RESULT_OK, data);
        finish();
    }

    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(PhotoPagerActivity.this);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int size = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            // Decodes each page on the main thread, where the library loads preview images
            // asynchronously with Glide.
            Bitmap bitmap = PhotoPickerActivity.decodeScaled(photos.get(position), size);
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
            } else {
                iv.setImageResource(R.drawable.__picker_ic_broken_image_black_48dp);
            }
            container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Rebuild every page after a delete.
            return POSITION_NONE;
        }
    }
}
