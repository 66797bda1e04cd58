/*
 * Base fragment whose root view comes from xUtils. The layout, views and click handlers are all
 * bound in one step when the view is created.
 */
package com.elletix.funsoso;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.x;

/**
 * 所有Fragment的基类：onCreateView 返回 xUtils 注入后的布局（@ContentView），
 * 控件和事件在 onViewCreated 之前已绑定。
 */
public class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view xUtils inflates from the class's layout annotation, with the annotated
        // fields and click handlers already bound to it.
        return x.view().inject(this, inflater, container);
    }
}
