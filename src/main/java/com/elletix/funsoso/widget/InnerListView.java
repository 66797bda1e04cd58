/*
 * A ListView that measures itself to its full content height, so it can sit inside a wrap_content
 * popup.
 */
package com.elletix.funsoso.widget;

import android.content.Context;
import android.widget.ListView;

/**
 * 放在高度为 wrap_content 的弹出框中的 ListView：按全部内容测量高度
 */
public class InnerListView extends ListView {

    public InnerListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a huge bound lets the list measure every row; shifting right by 2 keeps the
        // size within the 30 bits MeasureSpec leaves, since the top two bits hold the mode.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
