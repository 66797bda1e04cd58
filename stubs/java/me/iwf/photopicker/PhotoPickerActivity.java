// Replacement for the PhotoPicker library's picker screen: a grid of the image files under the
// external Pictures and DCIM folders (newest first), with the preselected ones ticked; returns the
// ticked paths (at most the photo count) under PhotoPicker.KEY_SELECTED_PHOTOS.
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elletix.funsoso.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PhotoPickerActivity extends Activity {
    /**
     * GIFs are always listed, where the library shows them only after setShowGif(true).
     */
    private static final String[] EXTENSIONS = {".jpg", ".jpeg", ".png", ".webp", ".gif", ".bmp"};
    private static final int THUMBNAIL_SIZE = 200;

    private final List<String> photos = new ArrayList<>();
    private ArrayList<String> selected;
    private int maxCount;
    private PhotoAdapter adapter;
    private TextView tv_done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__picker_activity_picker);
        maxCount = getIntent().getIntExtra(PhotoPicker.EXTRA_MAX_COUNT, 9);
        ArrayList<String> original = getIntent().getStringArrayListExtra(PhotoPicker.EXTRA_ORIGINAL_PHOTOS);
        selected = original != null ? new ArrayList<>(original) : new ArrayList<String>();
        loadPhotos();

        GridView grid = (GridView) findViewById(R.id.__picker_grid);
        grid.setEmptyView(findViewById(R.id.__picker_empty));
        adapter = new PhotoAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on a cell ticks or unticks it, where the library opens the preview on a
                // tap and ticks only through the tick box.
                toggle(photos.get(position));
            }
        });
        tv_done = (TextView) findViewById(R.id.__picker_done);
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, selected);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.__picker_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        updateDone();
    }

    private void loadPhotos() {
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Orders by file modification time, where the library orders by the media store's
                // date added.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            photos.add(file.getAbsolutePath());
        }
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else if (isImage(child.getName())) {
                files.add(child);
            }
        }
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private void toggle(String path) {
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() >= maxCount) {
            Toast.makeText(this, "最多只能选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
            return;
        } else {
            selected.add(path);
        }
        adapter.notifyDataSetChanged();
        updateDone();
    }

    private void updateDone() {
        tv_done.setText("完成(" + selected.size() + "/" + maxCount + ")");
    }

    /** Decodes an image scaled down by a power of two to about size pixels; null if it can't be read. */
    static Bitmap decodeScaled(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(PhotoPickerActivity.this).inflate(R.layout.__picker_item_photo, parent, false);
            }
            String path = photos.get(position);
            ImageView iv = (ImageView) view.findViewById(R.id.__picker_iv_photo);
            // Decodes on the main thread each time a cell is bound, where the library loads
            // thumbnails asynchronously with Glide.
            Bitmap bitmap = decodeScaled(path, THUMBNAIL_SIZE);
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
            } else {
                iv.setImageResource(R.drawable.__picker_ic_broken_image_black_48dp);
            }
            ((CheckBox) view.findViewById(R.id.__picker_cb_selected)).setChecked(selected.contains(path));
            return view;
        }
    }
}
