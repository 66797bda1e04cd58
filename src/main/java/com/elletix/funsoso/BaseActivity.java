/*
 * Base screen whose onCreate runs xUtils injection right after the platform onCreate. A subclass
 * can use its annotated views and handlers as soon as its own super.onCreate call returns.
 */
package com.elletix.funsoso;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.xutils.x;

/**
 * 所有界面的基类：onCreate 中完成 xUtils 注入（@ContentView 布局、@ViewInject 控件、@Event 事件），
 * 子类在 super.onCreate 之后即可使用控件。
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
    }
}
