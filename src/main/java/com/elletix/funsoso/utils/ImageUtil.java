/*
 * Shrinks an image file and reports the result through a listener. compressImage re-encodes files
 * of at least 2 MiB as JPEG, and compressPixel scales images whose longer side exceeds 1920 pixels
 * down to 1920. Smaller inputs come back as the original file. The heavy work runs on a new
 * thread, and both paths post FINISH or FAIL to a Handler, so the listener runs on the thread that
 * built this object. The listener field is shared, so the listener passed in the latest call
 * receives any pending results.
 */
package com.elletix.funsoso.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 用来压缩图片的
 */

public class ImageUtil {
    private final int FINISH = 0;
    private final int FAIL = 1;

    /**
     * Bound to the Looper of the thread that constructs ImageUtil, which must have one.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FINISH:
                    File file = (File) msg.obj;
                    listener.onFinish(file);
                    break;
                case FAIL:
                    listener.onFail();
                    break;
            }
        }
    };
    private OnImageListener listener;

    public void compressImage(String uri, OnImageListener listener) {
        this.listener = listener;
        File file = new File(uri);
        // Whole mebibytes, rounded down: 1.9 MiB gives 1 and is returned unchanged, while
        // 5,000,000 bytes gives 4 and gets quality 80.
        long length = file.length() / 1024 / 1024;
        if (length > 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = BitmapFactory.decodeFile(uri);
                    String[] split = uri.split("/");
                    String fileName = split[split.length - 1];
                    // The output keeps the source file name under a FunSoSo folder at the external
                    // storage root. Any exception while opening or writing it is reported as FAIL,
                    // including the one from a null bitmap after a failed decode.
                    String newUri=Environment.getExternalStorageDirectory().getAbsolutePath()+"/FunSoSo/"+fileName;
                    File outFile = new File(newUri);
                    try (FileOutputStream outputStream = new FileOutputStream(outFile)) {
                        // At least 5 MiB gets quality 60; 2 to 4 MiB gets 80.
                        if (length > 4) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                        }
                        mHandler.obtainMessage(FINISH,outFile).sendToTarget();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(FAIL);
                    }
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }).start();

        } else {
            mHandler.obtainMessage(FINISH,file).sendToTarget();
        }
    }

    public void compressPixel(String uri, OnImageListener listener) {
        this.listener = listener;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri, options);
        final int outWidth = options.outWidth;
        final int outHeight = options.outHeight;
        if (outHeight > 1920 || outWidth > 1920) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = BitmapFactory.decodeFile(uri);
                    Bitmap newBitmap;
                    // Scales the longer side to 1920 and the other side by the same ratio,
                    // truncated: 4000x3000 gives a ratio of 0.48 and a result of 1920x1440. A
                    // square image takes this width branch.
                    if (outWidth >= outHeight) {
                        double ratio = 1920 / (double) outWidth;
                        int scaleHeight = (int) (outHeight * ratio);
                        newBitmap = Bitmap.createScaledBitmap(bitmap, 1920, scaleHeight, true);
                    } else {
                        double ratio = 1920 / (double) outHeight;
                        int scaleWidth = (int) (outWidth * ratio);
                        newBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, 1920, true);
                    }
                    String[] split = uri.split("/");
                    String fileName = split[split.length - 1];
                    String newUri=Environment.getExternalStorageDirectory().getAbsolutePath()+"/FunSoSo/"+fileName;
                    File outFile = new File(newUri);
                    try (FileOutputStream outputStream = new FileOutputStream(outFile)) {
                        newBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                        mHandler.obtainMessage(FINISH,outFile).sendToTarget();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(FAIL);
                    }
                    bitmap.recycle();
                    newBitmap.recycle();
                }
            }).start();
        }else {
            mHandler.obtainMessage(FINISH,new File(uri)).sendToTarget();
        }
    }


    /**
     * Delivered on the Handler's thread: onFinish gets the output file or the original file.
     */
    public interface OnImageListener {
        void onFinish(File file);

        void onFail();
    }
}
