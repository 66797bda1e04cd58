/*
 * Shows a project's details in two swipeable tabs whose content depends on the user's role, which
 * is read from SPUtil under "roleCode". If the role is "AgentUser", the screen uses a store info
 * page and a personnel list. For any other role, including a missing one, it uses a community info
 * page and a building list. The tab strip and the pager are built separately, so their positions
 * are linked by a listener in each direction. A refresh button, shown when the first tab is
 * selected, asks for confirmation and then reloads that first page's data.
 */
package com.elletix.funsoso.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.adapter.ViewPagerFragmentAdapter;
import com.elletix.funsoso.fragment.AgentProjectInfoFragment;
import com.elletix.funsoso.fragment.BuildingListFragment;
import com.elletix.funsoso.fragment.PersonnelListFragment;
import com.elletix.funsoso.fragment.ProjectInfoFragment;
import com.elletix.funsoso.utils.SPUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_mytsak_detail)
public class MyTaskDetailActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The role must be stored before init runs, because initTitle, initTab and initViewPager
        // all branch on it; a null value takes the non-agent path everywhere.
        roleCode = SPUtil.getString(getApplicationContext(), "roleCode");
        init();
    }

    private String roleCode;
    @ViewInject(R.id.tv_title)
    private TextView tv_title;
    @ViewInject(R.id.tl_myTask)
    private TabLayout tl_myTask;
    @ViewInject(R.id.vp_myTask)
    private ViewPager vp_myTask;
    private ViewPagerFragmentAdapter adapter;
    @ViewInject(R.id.tv_refresh)
    private TextView tv_refresh;

    /**
     * Tabs and pages are created independently, so initTab and initViewPager must each produce two
     * entries in the same order for tab positions to match page positions.
     */
    private void init() {
        initTitle();
        initTab();
        initViewPager();
    }

    private void initViewPager() {
        List<Fragment> fragments = new ArrayList<>();
        // For both roles, position 0 holds the info fragment and position 1 the list fragment; the
        // tab labels and the cast in the refresh handler rely on this order.
        if (roleCode!=null&&roleCode.equals("AgentUser")) {
            AgentProjectInfoFragment agentProjectInfoFragment = new AgentProjectInfoFragment();
            PersonnelListFragment personnelListFragment = new PersonnelListFragment();
            fragments.add(agentProjectInfoFragment);
            fragments.add(personnelListFragment);
        } else {
            ProjectInfoFragment projectInfoFragment = new ProjectInfoFragment();
            BuildingListFragment buildingListFragment = new BuildingListFragment();
            fragments.add(projectInfoFragment);
            fragments.add(buildingListFragment);
        }
        adapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), fragments);
        vp_myTask.setAdapter(adapter);
        // This listener only moves the tab selection when the pager is swiped. The other direction
        // is handled by the tab listener in initTab, so swiping to page 1 selects tab 1, which
        // then runs onTabSelected and hides the refresh button.
        TabLayout.TabLayoutOnPageChangeListener tabLayoutOnPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tl_myTask);
        vp_myTask.addOnPageChangeListener(tabLayoutOnPageChangeListener);
    }

    private void initTitle() {
        if (roleCode!=null&&roleCode.equals("AgentUser")) {
            tv_title.setText("门店（项目）详情");
        } else {
            tv_title.setText("小区（项目）详情");
        }
    }

    private void initTab() {
        TabLayout.Tab infoTab = tl_myTask.newTab();
        TabLayout.Tab listTab = tl_myTask.newTab();
        if (roleCode!=null&&roleCode.equals("AgentUser")) {
            infoTab.setText("门店（项目）信息");
            listTab.setText("人员列表");
        } else {
            infoTab.setText("小区（项目）信息");
            listTab.setText("楼栋列表");
        }
        tl_myTask.addTab(infoTab);
        tl_myTask.addTab(listTab);

        // Each selection scrolls the pager with animation and shows the refresh button only for
        // position 0, because refresh reloads only the info fragment.
        tl_myTask.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                vp_myTask.setCurrentItem(tab.getPosition(), true);
                if (tab.getPosition() == 0) {
                    tv_refresh.setVisibility(View.VISIBLE);
                } else {
                    tv_refresh.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Both the back view and the refresh view are routed here by the xUtils event binding; the
     * view id selects the action.
     */
    @Event({R.id.back, R.id.tv_refresh})
    private void click(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.tv_refresh: //刷新项目信息
                // The message warns that downloading will overwrite locally edited data. Only the
                // positive button reloads; the negative button has a null listener, so it just
                // closes the dialog.
                AlertDialog confirmDialog = new AlertDialog.Builder(this)
                        .setMessage("数据下载会覆盖您本地已编辑的数据，您确定要下载数据吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (roleCode!=null&&roleCode.equals("AgentUser")) {
                                    // The cast matches the fragment that initViewPager put first
                                    // for the same role; reordering that list would make this cast
                                    // fail at runtime.
                                    AgentProjectInfoFragment fragment = (AgentProjectInfoFragment) adapter.getItem(0);
                                    fragment.loadListData();
                                } else {
                                    ProjectInfoFragment fragment = (ProjectInfoFragment) adapter.getItem(0);
                                    fragment.loadListData();
                                }
                            }
                        }).setNegativeButton("取消", null)
                        .create();
                confirmDialog.show();
                break;
        }
    }
}
