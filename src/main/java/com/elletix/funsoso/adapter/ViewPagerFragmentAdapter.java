/*
 * Pager adapter over a caller-owned list of fragment instances, where each position maps straight
 * to a list index.
 */
package com.elletix.funsoso.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager 的 Fragment 适配器：getItem 返回列表中的实例本身（调用方会直接转换并调用它）
 */
public class ViewPagerFragmentAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public ViewPagerFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter asks for an item only when it has no stored fragment for that
        // position, so the listed instance is the one that gets attached.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
