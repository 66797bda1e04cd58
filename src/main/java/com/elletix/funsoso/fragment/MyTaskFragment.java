/*
 * Shows the signed-in user's task list, narrowed by city, status, property type, zone and region,
 * and search keyword, with pull-to-refresh and load-more paging. Every fetch goes through
 * loadListData, which sends the current filter fields and page number to HttpUtil. The first
 * successful response also supplies the status, type and zone option lists, which the lazily built
 * popups show. One onItemClick handles all five lists by telling them apart by id; a pick updates
 * a filter field and reloads from page 0. The city button fetches city data once, caches it and
 * opens a chooser; a new city resets every filter and reloads.
 */
package com.elletix.funsoso.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseFragment;
import com.elletix.funsoso.R;
import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.activity.edit.CityChooseActivity;
import com.elletix.funsoso.adapter.DropDownListAdapter;
import com.elletix.funsoso.bean.Info;
import com.elletix.funsoso.bean.MyTaskInfo;
import com.elletix.funsoso.bean.RegionInfo;
import com.elletix.funsoso.bean.ZoneInfo;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.elletix.funsoso.utils.SPUtil;
import com.elletix.funsoso.utils.ScreenUtil;
import com.elletix.funsoso.utils.ToastUtil;
import com.elletix.funsoso.widget.InnerListView;
import com.elletix.funsoso.widget.pulltorefresh.PullToRefreshView;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_my_task)
public class MyTaskFragment extends BaseFragment implements PullToRefreshView.OnLoadOrRefreshListener, AdapterView.OnItemClickListener {
    @ViewInject(R.id.et_search)
    private EditText et_search;
    @ViewInject(R.id.pull)
    private PullToRefreshView pull;
    @ViewInject(R.id.tb_optionStatus)
    private ToggleButton tb_optionStatus;
    @ViewInject(R.id.tb_optionType)
    private ToggleButton tb_optionType;
    @ViewInject(R.id.tb_optionZone)
    private ToggleButton tb_optionZone;
    @ViewInject(R.id.tv_count)
    private TextView tv_count;
    @ViewInject(R.id.tv_title)
    private TextView tv_title;
    /**
     * 进度条
     */
    @ViewInject(R.id.rl_wait)
    private RelativeLayout rl_wait;
    @ViewInject(R.id.lv_content)
    private ListView lv_content;
    /**
     * 当前状态数据
     */
    private List<Info> states;
    /**
     * 下拉列表
     */
    private PopupWindow dropList;
    /**
     * Status filter value sent with each task request; "-1" is both its starting value and what a
     * city change restores.
     */
    private String state = "-1";
    /**
     * 我的工单列表
     */
    private List<MyTaskInfo> infos;
    /**
     * 分页参数
     */
    private int pageNumber;
    /**
     * 适配器
     */
    private MyTaskListAdapter adapter;
    /**
     * 是否在加载数据
     */
    private boolean isLoading;
    /**
     * 物业类型数据
     */
    private List<Info> typeInfos;
    /**
     * Property-type popup, built by initOption3 the first time the type toggle is checked and
     * reused afterwards.
     */
    private PopupWindow option3;
    /**
     * Null until a type is picked and set back to null on a city change; it is sent with every
     * task request.
     */
    private String propertyType;
    /**
     * Set from the search box, trimmed, when the search action fires; cleared on a city change.
     */
    private String keyword;
    @ViewInject(R.id.bt_city)
    private Button bt_city;
    /**
     * Copy of the "city" preference, re-read before every task request so a change saved elsewhere
     * is used.
     */
    private String city = "";
    /**
     * Created on the first city fetch and reused; onFinished dismisses it whether the fetch
     * succeeded or failed.
     */
    private ProgressDialog progressDialog;
    /**
     * Raw city data from getCityData, kept after the first success so later taps on the city
     * button open the chooser without another request.
     */
    private String data;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * The pull view is configured before the first request so its callbacks find pull-down
     * disabled. The filter toggles are wired afterwards, but they open nothing until a successful
     * load has filled states.
     */
    private void init() {
        initTitle();
        initPullToRefresh();
        loadListData(0, false);
        initEvent();
    }

    private void initTitle() {
        tv_title.setText("我的任务");
        // The saved city is shown on the button; it is later replaced only by a result from the
        // city chooser.
        city = SPUtil.getString(getContext(), "city");
        bt_city.setText(city);
    }

    /**
     * Written in onSuccess and read in onFinished to tell the pull view whether the refresh or
     * load-more worked. It is then reset to false, so an onError path leaves it false.
     */
    private boolean isLoadSuccess;

    /**
     * 获取数据
     *
     * @param type 表明是首次加载还是刷新还是加载更多（0：首次加载，1：刷新，2：加载更多）
     */
    private void loadListData(final int type, final boolean isChangeCity) {
        // A call that arrives while a request is running is dropped, not queued, so the caller's
        // new filter waits for the next load.
        if (isLoading) return;
        isLoading = true;
        rl_wait.setVisibility(View.VISIBLE);
        // Types 0 and 1 restart at page 0; type 2 moves one page on. Example: after a first load
        // the page is 0, load-more asks for page 1, then page 2.
        if (type == 0 || type == 1) {
            pageNumber = 0;
        } else {
            pageNumber += 1;
        }
        city = SPUtil.getString(getContext(), "city");
        // Every filter field goes out as it stands, including nulls for zone, area, type or
        // keyword that were never chosen.
        HttpUtil.http().tasks(getContext(), city, state, propertyType, zoneCode, areaId, keyword, pageNumber, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Logger.i(result);
                JSONObject object = JSON.parseObject(result);
                boolean success = object.getBooleanValue("Success");
                isLoadSuccess = success;
                if (success) {
                    JSONObject data = object.getJSONObject("Data");
                    // The count label shows the server's total across all pages, not the rows
                    // loaded so far.
                    int totalCount = data.getIntValue("TotalCount");
                    tv_count.setText("共查询到" + totalCount + "条数据");
                    List<MyTaskInfo> listData = JSON.parseArray(data.getString("Task"), MyTaskInfo.class);
                    if (listData == null) {
                        listData = new ArrayList<>();
                    }
                    // A page with fewer than 10 rows is treated as the last one. Example: 7 rows
                    // sets load-all so load-more stops; exactly 10 rows leaves it open.
                    if (listData.size() < 10) {
                        pull.setLoadAll(true);
                    } else {
                        pull.setLoadAll(false);
                    }
                    // The first load, or any load made before an adapter exists (such as a refresh
                    // after a failed first load), builds the option lists and the adapter. The
                    // region list is taken from the first zone, matching zoneCheckedPosition
                    // starting at 0.
                    if (type == 0 || adapter == null) {
                        states = JSON.parseArray(data.getString("State"), Info.class);
                        typeInfos = JSON.parseArray(data.getString("PropertyType"), Info.class);
                        zoneInfos = JSON.parseArray(data.getString("Zone"), ZoneInfo.class);
                        regionInfos = JSON.parseArray(zoneInfos.get(0).getRegion(), RegionInfo.class);
                        infos = listData;
                        initListView();
                    } else if (type == 1) {
                        infos = listData;
                        adapter.notifyDataSetChanged();
                        // After a city change, zones and regions come from the new response, the
                        // first zone is selected again and no region is chosen. The popup adapters
                        // exist only once option2 has been built, so they are notified only in
                        // that case.
                        if (isChangeCity) {
                            zoneInfos = JSON.parseArray(data.getString("Zone"), ZoneInfo.class);
                            regionInfos = JSON.parseArray(zoneInfos.get(0).getRegion(), RegionInfo.class);
                            zoneCheckedPosition = 0;
                            regionCheckedPosition = -1;
                            if (option2 != null) {
                                zoneListAdapter.notifyDataSetChanged();
                                regionListAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        // Load-more appends to the rows already shown.
                        infos.addAll(listData);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // On a failed result the server's own Message text is shown.
                    ToastUtil.showToast(getContext(), object.getString("Message"), Gravity.CENTER);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showToast(getContext(), "数据加载失败！", Gravity.CENTER);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Pull-down stays disabled until a request finishes; both setup and a city change
                // turn it off first.
                pull.setCanPullDown(true);
                // A first load (type 0) started no pull animation, so only refresh and load-more
                // are closed here.
                if (type == 1) {
                    pull.refreshFinish(isLoadSuccess);
                } else if (type == 2) {
                    pull.loadFinish(isLoadSuccess);
                    // A failed load-more steps back, so the next one asks for the same page.
                    if (!isLoadSuccess) pageNumber -= 1;
                }
                rl_wait.setVisibility(View.GONE);
                isLoading = false;
                isLoadSuccess = false;
            }
        });
    }

    /**
     * 各个响应控件的点击事件
     */
    private void initEvent() {
        /**
         * 搜索监听事件
         */
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on the keyboard's search action or an Enter key; event is null for plain
                // IME actions, hence the check.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    keyword = et_search.getText().toString().trim();
                    // A new keyword reloads as a refresh, so results restart at page 0.
                    loadListData(1, false);
                    return true;
                }
                return false;
            }

        });
        tb_optionStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The popup opens only once states has been filled by a successful load. The first
                // check builds the popup, and each later check reuses it.
                if (isChecked && states != null) {
                    //状态下拉框点击事件
                    if (dropList == null) {
                        initDownDialog();
                    }
                    // Shown under the toggle with a 5 dp gap converted to pixels.
                    dropList.showAsDropDown(tb_optionStatus, 0, (int) ScreenUtil.getInstance().dp2px(5, getContext()));
                }
            }
        });
        tb_optionType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Gated on states as well; states and typeInfos are filled by the same first-load
                // step.
                if (isChecked && states != null) {
                    if (option3 == null) {
                        //物业类型点击事件
                        initOption3();
                    }
                    option3.showAsDropDown(tb_optionType, 0, (int) ScreenUtil.getInstance().dp2px(5, getContext()));
                }

            }
        });
        tb_optionZone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Gated on states too; zoneInfos and regionInfos are filled in that same step, and
                // the adapters built here read them.
                if (isChecked && states != null) {
                    if (option2 == null) {
                        //区域选择点击事件
                        initOption2();
                    }
                    option2.showAsDropDown(tb_optionZone, 0, (int) ScreenUtil.getInstance().dp2px(5, getContext()));
                }

            }
        });
    }

    /**
     * 初始化状态下拉框
     */
    private void initDownDialog() {
        // This list is given the id R.id.pull so onItemClick can recognise a status pick by that
        // id.
        InnerListView list = new InnerListView(getContext());
        list.setId(R.id.pull);
        list.setAdapter(new DropDownListAdapter(getContext(), states));
        list.setOnItemClickListener(this);
        dropList = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dropList.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_bg_1));
        // Being focusable lets the popup take focus, so the back key or a tap outside closes it.
        dropList.setFocusable(true);
        /**
         * 设置下拉按钮样式变换，dismiss时执行
         */
        dropList.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Unchecking on dismiss keeps the toggle in step with the popup. The checked
                // listener runs only on a change, so a toggle left checked could not reopen it.
                tb_optionStatus.setChecked(false);
            }
        });
    }

    private PopupWindow option2;

    /**
     * 区域列表适配器
     */
    private ZoneListAdapter zoneListAdapter;
    /**
     * 区域数据源
     */
    private List<ZoneInfo> zoneInfos;
    private int zoneCheckedPosition = 0;

    /**
     * 初始化选项2弹出框（当前是区域选项）
     */
    private void initOption2() {
        // The layout holds two lists side by side: zones, and the regions of the selected zone.
        View convertView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_aera_option, null);
        ListView lv_zone = (ListView) convertView.findViewById(R.id.lv_zone);
        ListView lv_aera = (ListView) convertView.findViewById(R.id.lv_aera);
        lv_zone.setOnItemClickListener(this);
        lv_aera.setOnItemClickListener(this);
        zoneListAdapter = new ZoneListAdapter();
        lv_zone.setAdapter(zoneListAdapter);
        regionListAdapter = new RegionListAdapter();
        lv_aera.setAdapter(regionListAdapter);
        // Height is three fifths of the screen height.
        option2 = new PopupWindow(convertView, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.getInstance().screenHeight(getActivity()) * 3 / 5);
        option2.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_bg_1));
        option2.setFocusable(true);
        option2.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tb_optionZone.setChecked(false);
            }
        });

    }

    /**
     * 初始化物业类型选项
     */
    private void initOption3() {
        ListView list = new ListView(getContext());
        // The id tv_type is how onItemClick recognises a property-type pick.
        list.setId(R.id.tv_type);
        list.setAdapter(new DropDownListAdapter(getContext(), typeInfos));
        list.setOnItemClickListener(this);
        option3 = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.getInstance().screenHeight(getActivity()) * 3 / 5);
        option3.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_bg_1));
        option3.setFocusable(true);
        option3.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tb_optionType.setChecked(false);
            }
        });
    }

    /**
     * 初始化列表控件
     */
    private void initListView() {
        // Built only once infos is first set, because the adapter reads infos on every call.
        adapter = new MyTaskListAdapter();
        lv_content.setAdapter(adapter);
        lv_content.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignored while a request runs: its reload would be dropped and the list would not match
        // the filter.
        if (isLoading) return;
        // The clicked list is identified by its id, which is set either in the layouts or by
        // initDownDialog and initOption3.
        switch (parent.getId()) {
            case R.id.pull:
                // The chosen status value becomes the filter, and its name labels the toggle in
                // both checked and unchecked states.
                Info info = states.get(position);
                state = info.getValue();
                tb_optionStatus.setTextOn(info.getName());
                tb_optionStatus.setTextOff(info.getName());
                // The reload starts before dismissal; the dismiss listener then unchecks the
                // toggle.
                loadListData(1, false);
                dropList.dismiss();
                break;
            case R.id.lv_content:
                // Positions past the end of infos are ignored.
                if (position < infos.size()) {
                    String estateId = infos.get(position).getEstateId();
                    int taskId = infos.get(position).getiD();
                    String communityCode = infos.get(position).getCommunityCode();
                    String fcType = infos.get(position).getfCType();
                    Intent intent = new Intent();
                    intent.putExtra("eid", estateId);
                    // The task id goes out as a string extra.
                    intent.putExtra("tid", "" + taskId);
                    intent.putExtra("fcType", fcType);
                    intent.putExtra("communityCode", communityCode);
                    intent.putExtra("statusName", infos.get(position).getStatusName());
                    intent.setClass(getContext(), MyTaskDetailActivity.class);
                    // Request code 0 is shared with the city chooser; onActivityResult tells the
                    // two apart by result code.
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.tv_type:
                Info typeInfo = typeInfos.get(position);
                tb_optionType.setTextOff(typeInfo.getName());
                tb_optionType.setTextOn(typeInfo.getName());
                propertyType = typeInfo.getValue();
                option3.dismiss();
                loadListData(1, false);
                break;
            case R.id.lv_zone:
                // Tapping the current zone again does nothing. A new zone clears the region choice
                // and swaps in that zone's regions but does not reload; the load waits until a
                // region is picked.
                if (zoneCheckedPosition != position) {
                    zoneCheckedPosition = position;
                    ZoneInfo zoneInfo = zoneInfos.get(position);
                    zoneListAdapter.notifyDataSetChanged();
                    regionCheckedPosition = -1;
                    regionInfos = JSON.parseArray(zoneInfo.getRegion(), RegionInfo.class);
                    regionListAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.lv_aera:
                // A region pick sets areaId, and it sets zoneCode from the selected zone, then
                // reloads. Example: zone "A" with region "A" labels the toggle "A", while zone "A"
                // with region "B" labels it "AB".
                if (regionCheckedPosition != position) {
                    regionCheckedPosition = position;
                    RegionInfo regionInfo = regionInfos.get(position);
                    areaId = regionInfo.getId();
                    String zoneName = zoneInfos.get(zoneCheckedPosition).getZoneName();
                    zoneCode = zoneInfos.get(zoneCheckedPosition).getZoneCode();
                    regionListAdapter.notifyDataSetChanged();
                    String regionName = regionInfo.getName();
                    if (zoneName.equals(regionName)) {
                        tb_optionZone.setTextOff(zoneName);
                        tb_optionZone.setTextOn(zoneName);
                    } else {
                        tb_optionZone.setTextOff(zoneName + regionName);
                        tb_optionZone.setTextOn(zoneName + regionInfo.getName());
                    }
                    option2.dismiss();
                    loadListData(1, false);
                }
                break;
        }
    }

    private void initPullToRefresh() {
        // Pull-down is off until the first load's onFinished turns it on.
        pull.setCanPullDown(false);
        pull.setOnLoadOrRefreshListener(this);
    }

    @Override
    public void onRefresh(PullToRefreshView pullToRefreshView) {
        loadListData(1, false);
    }

    @Override
    public void onLoadMore(PullToRefreshView pullToRefreshView) {
        loadListData(2, false);
    }

    @Event(R.id.bt_city)
    private void loadCity(View v) {
        if (isLoading) {
            return;
        }
        // With cached data, the chooser opens at once and the button's current text is marked as
        // selected.
        if (data != null) {
            Intent intent = new Intent(getContext(), CityChooseActivity.class);
            intent.putExtra("data", data);
            intent.putExtra("value", bt_city.getText().toString());
            startActivityForResult(intent, 0);
        } else {
            if (progressDialog == null) {
                progressDialog = DialogUtil.getProgressDialog(getActivity(), "数据加载中，请稍后...");
            }
            progressDialog.show();
            // The first tap fetches the data. On success it is cached and the chooser opens; on
            // failure a dialog explains. The progress dialog closes in onFinished either way.
            HttpUtil.http().getCityData(getContext(), new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    JSONObject object = JSON.parseObject(result);
                    boolean success = object.getBooleanValue("Success");
                    if (success) {
                        data = object.getString("Data");
                        Intent intent = new Intent(getContext(), CityChooseActivity.class);
                        intent.putExtra("data", data);
                        intent.putExtra("value", city);
                        startActivityForResult(intent, 0);
                    } else {
                        DialogUtil.alertDialogOne(getActivity(), object.getString("Message"));
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    DialogUtil.alertDialogOne(getActivity(), "数据加载失败！");
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {
                    progressDialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK with an intent comes from the city chooser: "text" is the city name and
        // "value" its code.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            String text = data.getStringExtra("text");
            String value = data.getStringExtra("value");
            // Picking the city already in use changes nothing.
            if (!text.equals(city)) {

                bt_city.setText(text);
                city = text;
                // Name and code are saved, so loadListData's re-read of the "city" preference
                // picks up the new city.
                SPUtil.put(getContext(), "city", city);
                SPUtil.put(getContext(), "cityCode", value);
                // All filters go back to their starting values, and each toggle is relabelled in
                // its on, off and current text.
                areaId = null;
                zoneCode = null;
                state = "-1";
                propertyType = null;
                keyword = null;
                tb_optionType.setTextOn("全部");
                tb_optionType.setTextOff("全部");
                tb_optionType.setText("全部");
                tb_optionZone.setTextOn("全部");
                tb_optionZone.setTextOff("全部");
                tb_optionZone.setText("全部");
                tb_optionStatus.setTextOn("全部");
                tb_optionStatus.setTextOff("全部");
                tb_optionStatus.setText("全部");
                // Pull-down stays off until the reload finishes. Passing true makes that response
                // replace the zone and region lists for the new city.
                pull.setCanPullDown(false);
                loadListData(1, true);
                ((MainActivity) getActivity()).changeCity();
            }
        } else if (requestCode == 0 && resultCode == 1) {
            loadListData(1, false);
        }
    }

    /**
     * Rows come from the infos field, read on every call, so replacing or appending to the list
     * only needs a notify.
     */
    private class MyTaskListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return infos.size();
        }

        @Override
        public Object getItem(int position) {
            return infos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The holder rides on the row view as its tag, but its views are still looked up again
            // on every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_mytask_lv, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv_typeName = (TextView) convertView.findViewById(R.id.tv_typeName);
            holder.tv_estateName = (TextView) convertView.findViewById(R.id.tv_estateName);
            holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
            holder.tv_statusName = (TextView) convertView.findViewById(R.id.tv_statusName);
            holder.tv_require = (TextView) convertView.findViewById(R.id.tv_require);
            holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
            MyTaskInfo info = infos.get(position);
            holder.tv_typeName.setText(info.getfCTypeName());
            holder.tv_estateName.setText(info.getEstateName());
            holder.tv_statusName.setText(info.getStatusName());
            holder.tv_address.setText(info.getAddress());
            holder.tv_date.setText("领取时间：" + info.getAssignTime());
            // The requirement line is hidden when the text is empty or null and otherwise shown
            // with its label. Setting both states matters because rows are recycled.
            if (TextUtils.isEmpty(info.getRequire())) {
                holder.tv_require.setVisibility(View.GONE);
            } else {
                holder.tv_require.setVisibility(View.VISIBLE);
                holder.tv_require.setText("查勘要求：" + info.getRequire());
            }

            return convertView;
        }
    }

    private class ViewHolder {
        private TextView tv_typeName;
        private TextView tv_estateName;
        private TextView tv_address;
        private TextView tv_statusName;
        private TextView tv_require;
        private TextView tv_date;
    }

    /**
     * -1 means no region is picked; a zone change or a city change resets it to this.
     */
    private int regionCheckedPosition = -1;
    private RegionListAdapter regionListAdapter;
    private List<RegionInfo> regionInfos;
    /**
     * areaId and zoneCode stay null until a region is picked. They are sent with every task
     * request and cleared again on a city change.
     */
    private String areaId;
    private String zoneCode;

    /**
     * Lists zones and marks the one at zoneCheckedPosition with a checked box and a gray
     * background; every other row gets white, so recycled rows lose stale highlighting.
     */
    private class ZoneListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return zoneInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return zoneInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderTwo holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_zone_chose, null);
                holder = new ViewHolderTwo();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderTwo) convertView.getTag();
            }
            holder.cb_content = (CheckBox) convertView.findViewById(R.id.cb_content);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.tv_content.setText(zoneInfos.get(position).getZoneName());
            holder.cb_content.setChecked(position == zoneCheckedPosition);
            if (position == zoneCheckedPosition) {
                convertView.setBackgroundColor(getResources().getColor(R.color.gray));
            } else {
                convertView.setBackgroundColor(getResources().getColor(android.R.color.white));
            }
            return convertView;
        }


    }


    private class ViewHolderTwo {
        private CheckBox cb_content;
        private TextView tv_content;
    }

    /**
     * Lists the selected zone's regions and marks only regionCheckedPosition, by its checkbox
     * alone; at -1 no row is checked.
     */
    private class RegionListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return regionInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return regionInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderTwo holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_zone_chose, null);
                holder = new ViewHolderTwo();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderTwo) convertView.getTag();
            }
            holder.cb_content = (CheckBox) convertView.findViewById(R.id.cb_content);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.tv_content.setText(regionInfos.get(position).getName());
            holder.cb_content.setChecked(position == regionCheckedPosition);
            return convertView;
        }
    }

}
