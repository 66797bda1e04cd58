/*
 * Shows a page described by the launching intent. The "name" extra becomes the title text, the
 * "url" extra is loaded into the embedded WebView, and the back button closes the screen.
 */
package com.elletix.funsoso.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 网页界面（帮助、关于）：标题取 "name"，加载 "url"
 */
@ContentView(R.layout.activity_web)
public class WebActivity extends BaseActivity {

    @ViewInject(R.id.tv_title)
    private TextView tv_title;
    @ViewInject(R.id.wv_content)
    private WebView wv_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv_title.setText(getIntent().getStringExtra("name"));
        // 页面内的链接在本界面打开
        wv_content.setWebViewClient(new WebViewClient());
        wv_content.loadUrl(getIntent().getStringExtra("url"));
    }

    /**
     * Back only finishes the screen; it does not step back through pages visited inside the
     * WebView.
     */
    @Event(R.id.back)
    private void click(View v) {
        finish();
    }
}
