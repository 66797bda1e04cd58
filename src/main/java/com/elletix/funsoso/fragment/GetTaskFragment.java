/*
 * Shows a paged list of tasks fetched from the server and narrowed by city, a status option, a
 * zone and region pair, a property type and a search keyword. Every fetch goes through
 * loadListData, which sends the filter fields as shared state, refuses to overlap requests through
 * isLoading, and either rebuilds the list and its option lists or replaces or appends rows. The
 * three toggle buttons open popups built on first use; their list clicks and taps on task rows all
 * reach onItemClick, which tells them apart by the clicked list's view id. The city button fetches
 * city data once, caches it and opens a chooser, and a chosen city resets every filter and
 * reloads.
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
import com.elletix.funsoso.activity.GetTaskDetailActivity;
import com.elletix.funsoso.activity.edit.CityChooseActivity;
import com.elletix.funsoso.adapter.DropDownListAdapter;
import com.elletix.funsoso.bean.GetTaskListInfoTwo;
import com.elletix.funsoso.bean.Info;
import com.elletix.funsoso.bean.RegionInfo;
import com.elletix.funsoso.bean.ZoneInfo;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.elletix.funsoso.utils.SPUtil;
import com.elletix.funsoso.utils.ScreenUtil;
import com.elletix.funsoso.utils.ToastUtil;
import com.elletix.funsoso.widget.InnerListView;
import com.elletix.funsoso.widget.pulltorefresh.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_gettask_agent)
public class GetTaskFragment extends BaseFragment implements PullToRefreshView.OnLoadOrRefreshListener, AdapterView.OnItemClickListener {


    @ViewInject(R.id.tv_title)
    private TextView tv_title;

    @ViewInject(R.id.bt_city)
    private Button bt_city;

    @ViewInject(R.id.et_search)
    private EditText et_search;

    @ViewInject(R.id.tb_optionBuilding)
    private ToggleButton tb_optionBuilding;

    @ViewInject(R.id.tb_optionAera)
    private ToggleButton tb_optionAera;

    @ViewInject(R.id.tb_optionType)
    private ToggleButton tb_optionType;//物业类型

    /**
     * Popups built on first use by the matching toggle listener and reused afterwards; option1
     * lists buildingOption and sets state, option2 holds the zone and region lists, and option3
     * lists typeInfos and sets propertyType.
     */
    private PopupWindow option1;
    private PopupWindow option2;
    private PopupWindow option3;

    @ViewInject(R.id.lv_content)
    private ListView lv_content;

    @ViewInject(R.id.pull)
    private PullToRefreshView pull;

    @ViewInject(R.id.rl_wait)
    private RelativeLayout rl_wait;

    /**
     * True from the start of a request until its onFinished; while it is set, new loads, toggle
     * checks, list clicks and the city button all return at once.
     */
    private boolean isLoading;
    /**
     * Copied from the response's Success flag and handed to the pull view's finish calls, then
     * reset to false in onFinished so that a request ending in onError reports failure.
     */
    private boolean isLoadSuccess;

    private List<GetTaskListInfoTwo> infos;//列表数据
    /**
     * Zero-based page sent with each request: reset to 0 for a first load or refresh and
     * incremented for a load more.
     */
    private int pageIndex = 0;

    @ViewInject(R.id.tv_count)
    private TextView tv_count;
    /**
     * Option lists parsed from the first successful response; they stay null until then, which is
     * why the toggle listeners open nothing before it arrives.
     */
    private List<ZoneInfo> zoneInfos;
    /**
     * Regions of the zone currently highlighted in the zone list, parsed again from that zone's
     * region JSON whenever another zone is picked.
     */
    private List<RegionInfo> regionInfos;
    private List<Info> typeInfos;
    private List<Info> buildingOption;


    /**
     * Filters sent with every request; null means the filter is not set, except state, which
     * starts at "-1" and is restored to it on a city change.
     */
    private String city;
    private String zoneCode;
    private String areaID;
    private String state = "-1";
    private String propertyType;
    private String keyword;

    /**
     * City list JSON fetched by loadCity and kept, so the network call is made only while this is
     * null and later taps open the chooser directly.
     */
    private String data;

    /**
     * Index of the highlighted zone, starting at the first one, and of the checked region, with -1
     * meaning none; they index zoneInfos and regionInfos.
     */
    private int zoneCheckedPosition = 0;
    private int regionCheckedPosition = -1;

    private ProgressDialog progressDialog;

    private ZoneListAdapter zoneListAdapter;
    private RegionListAdapter regionListAdapter;
    private GetTaskListAdapter adapter;


    /**
     * The injected views are read first here, so all setup waits until the view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * The title runs first because it reads the city that the first request sends; pull-down stays
     * off until that request's onFinished turns it on.
     */
    private void init() {

        initTitle();
        initPullToRefresh();
        loadListData(0, false);
        initEvent();
    }

    private void initPullToRefresh() {
        pull.setCanPullDown(false);
        pull.setOnLoadOrRefreshListener(this);
    }

    /**
     * loadState 0 is the first load, 1 a refresh that replaces rows, 2 a load more that appends
     * the next page; isChangeCity also reparses the zone data on a refresh. Example: after two
     * pages pageIndex is 1, a load more asks for page 2, and a later refresh goes back to 0.
     */
    private void loadListData(final int loadState, final boolean isChangeCity) {
        // A call made while a request is in flight is dropped, not queued, so callers cannot count
        // on their reload running.
        if (isLoading) return;
        isLoading = true;
        rl_wait.setVisibility(View.VISIBLE);

        if (loadState == 2) {//向上滑动,上拉加载更多
            pageIndex++;
        } else {
            pageIndex = 0;
        }

        HttpUtil.http().getTaskList(getContext(), city, state, keyword, zoneCode, areaID,
                pageIndex, propertyType, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {

                        // The response is an object with Success, Message and Data; Data holds
                        // TotalCount, the rows under Take, and the option lists under Item, Zone
                        // and State.
                        JSONObject object = JSON.parseObject(result);
                        boolean success = object.getBooleanValue("Success");
                        isLoadSuccess = success;
                        if (success) {
                            JSONObject data = object.getJSONObject("Data");
                            int totalCount = data.getIntValue("TotalCount");
                            tv_count.setText("共查询到" + totalCount + "条数据！");

                            List<GetTaskListInfoTwo> listData = JSON.parseArray(data.getString("Take"), GetTaskListInfoTwo.class);
                            // A missing Take array is treated as an empty page so the size check
                            // and the list code below have a list to work with.
                            if (listData == null) {
                                listData = new ArrayList<GetTaskListInfoTwo>();
                            }
                            // A page with fewer than 10 rows is taken as the last one: 7 rows
                            // stops further load more, while exactly 10 leaves it open and the
                            // next call, returning fewer, closes it.
                            if (listData.size() < 10) {
                                pull.setLoadAll(true);
                            } else {
                                pull.setLoadAll(false);
                            }

                            // Also taken when adapter is still null, so a refresh or load more
                            // that succeeds before any first load builds the list rather than
                            // notifying a missing adapter.
                            if (loadState == 0 || adapter == null) {
                                buildingOption = JSON.parseArray(data.getString("Item"), Info.class);
                                zoneInfos = JSON.parseArray(data.getString("Zone"), ZoneInfo.class);
                                // Regions start from the first zone, matching
                                // zoneCheckedPosition's starting value of 0.
                                regionInfos = JSON.parseArray(zoneInfos.get(0).getRegion(), RegionInfo.class);
                                typeInfos = JSON.parseArray(data.getString("State"), Info.class);
                                infos = listData;
                                initListView();
                            } else {
                                if (loadState == 1) {//向下拉动,下拉刷新
                                    // infos is replaced, not cleared; the adapter reads the field
                                    // on every call, so notifying is enough for it to show the new
                                    // rows.
                                    infos = listData;
                                    adapter.notifyDataSetChanged();
                                    // After a city change the zone popup is pointed at the new
                                    // city's zones, with the first zone highlighted and no region
                                    // checked; the two adapters exist only once option2 has been
                                    // built, hence the null check.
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

                                    // A load more appends to the rows already shown instead of
                                    // replacing them.
                                    infos.addAll(listData);
                                    adapter.notifyDataSetChanged();
                                }
                            }


                        } else {

                            // On a false Success the server's Message is shown and the rows on
                            // screen stay as they were.
                            ToastUtil.showToast(getContext(), object.getString("Message"), Gravity.CENTER);

                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // A network or parse failure only shows a toast; onFinished still runs and
                        // reports the failure to the pull view.
                        ToastUtil.showToast(getContext(), "数据加载失败！", Gravity.CENTER);
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                        pull.setCanPullDown(true);
                        if (loadState == 1) {
                            pull.refreshFinish(isLoadSuccess);
                        } else if (loadState == 2) {
                            pull.loadFinish(isLoadSuccess);
                            // A failed load-more steps back, so the next one asks for the same page.
                            if (!isLoadSuccess) pageIndex--;
                        }

                        rl_wait.setVisibility(View.GONE);
                        isLoading = false;
                        isLoadSuccess = false;
                    }
                });
    }

    /**
     * Wires the search box and the three filter toggles; each toggle only opens its popup, and the
     * popup's dismiss listener unchecks it again.
     */
    private void initEvent() {


        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on the keyboard's search action or on an Enter key event; event is null
                // for plain editor actions, so it is checked before use.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    keyword = et_search.getText().toString().trim();
                    loadListData(1, false);
                    return true;
                }
                return false;
            }
        });

        tb_optionBuilding.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignored while a request runs and until the first response has filled the option
                // list; unchecking does nothing here because dismissing the popup is what unchecks
                // the button.
                if (isLoading) return;
                if (isChecked) {
                    if (buildingOption == null) return;
                    if (option1 == null) {
                        initOption1();
                    }
                    // Dropped 5 dp below the toggle, converted to pixels through ScreenUtil.
                    option1.showAsDropDown(tb_optionBuilding, 0, (int) ScreenUtil.getInstance().dp2px(5, getContext()));
                }
            }
        });
        tb_optionAera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isLoading) return;
                if (isChecked) {
                    if (zoneInfos == null)
                        return;

                    if (option2 == null) {
                        initOption2();
                    }
                    option2.showAsDropDown(tb_optionAera, 0, (int) ScreenUtil.getInstance().dp2px(5, getContext()));
                }
            }
        });
        tb_optionType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isLoading) return;
                if (isChecked) {
                    if (typeInfos == null) return;
                    if (option3 == null) {
                        initOption3();
                    }
                    option3.showAsDropDown(tb_optionType, 0, (int) ScreenUtil.getInstance().dp2px(5, getContext()));

                }
            }
        });
    }

    /**
     * The list takes the id R.id.pull so that onItemClick, which switches on the parent's id,
     * routes a status choice to its own case.
     */
    private void initOption1() {

        InnerListView list = new InnerListView(getContext());
        list.setId(R.id.pull);
        list.setAdapter(new DropDownListAdapter(getContext(), buildingOption));
        list.setOnItemClickListener(this);
        option1 = new PopupWindow(list,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        option1.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_bg_1));
        // Focusable with a background, so a touch outside or the back key dismisses it, and the
        // dismiss listener then unchecks the toggle so the next check opens it again.
        option1.setFocusable(true);
        option1.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tb_optionBuilding.setChecked(false);
            }
        });
    }

    /**
     * One popup three fifths of the screen tall holding the zone list and the region list; picking
     * a zone only redraws the regions, and only picking a region applies the filter and closes it.
     */
    private void initOption2() {

        View convertView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_aera_option, null);
        ListView lv_zone = (ListView) convertView.findViewById(R.id.lv_zone);
        ListView lv_aera = (ListView) convertView.findViewById(R.id.lv_aera);

        lv_zone.setOnItemClickListener(this);
        lv_aera.setOnItemClickListener(this);

        // Kept as fields so a refresh after a city change can notify both lists while the popup
        // already exists.
        zoneListAdapter = new ZoneListAdapter();
        lv_zone.setAdapter(zoneListAdapter);

        regionListAdapter = new RegionListAdapter();
        lv_aera.setAdapter(regionListAdapter);

        option2 = new PopupWindow(convertView,
                ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.getInstance().screenHeight(getActivity()) * 3 / 5);
        option2.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_bg_1));
        option2.setFocusable(true);
        option2.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tb_optionAera.setChecked(false);
            }
        });

    }

    /**
     * The list takes the id R.id.tv_type for routing in onItemClick and is fixed at three fifths
     * of the screen height, unlike the status list, which wraps its content.
     */
    private void initOption3() {

        ListView list = new ListView(getContext());
        list.setId(R.id.tv_type);

        list.setAdapter(new DropDownListAdapter(getContext(), typeInfos));

        list.setOnItemClickListener(this);


        option3 = new PopupWindow(list,
                ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.getInstance().screenHeight(getActivity()) * 3 / 5);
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
     * Reached on each first-load path, creating a new adapter that reads infos directly.
     */
    private void initListView() {
        adapter = new GetTaskListAdapter();
        lv_content.setAdapter(adapter);
        lv_content.setOnItemClickListener(this);
    }

    /**
     * A pull-down reloads from page 0 and replaces the rows.
     */
    @Override
    public void onRefresh(PullToRefreshView view) {
        loadListData(1, false);
    }

    /**
     * Reaching the bottom asks for the next page and appends it.
     */
    @Override
    public void onLoadMore(PullToRefreshView view) {
        loadListData(2, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are ignored while a request runs, so filter state cannot change under a pending
        // response.
        if (isLoading) return;
        switch (parent.getId()) {
            // Status choice: the picked name becomes the toggle's label in both states, its value
            // becomes state, and the list reloads from page 0.
            case R.id.pull:
                Info info = buildingOption.get(position);
                tb_optionBuilding.setTextOn(info.getName());
                tb_optionBuilding.setTextOff(info.getName());
                state = info.getValue();
                option1.dismiss();
                // Pull-down stays off for this reload and is turned back on in onFinished.
                pull.setCanPullDown(false);
                loadListData(1, false);
                break;
            case R.id.lv_zone:
                // Tapping the highlighted zone again does nothing; another zone becomes
                // highlighted, clears the region check and swaps in its regions without loading
                // anything.
                if (zoneCheckedPosition == position) {
                    return;
                }
                zoneCheckedPosition = position;
                ZoneInfo zoneInfo = zoneInfos.get(position);
                zoneListAdapter.notifyDataSetChanged();
                regionCheckedPosition = -1;
                regionInfos = JSON.parseArray(zoneInfo.getRegion(), RegionInfo.class);
                regionListAdapter.notifyDataSetChanged();
                break;
            case R.id.lv_aera:
                // Tapping the checked region again does nothing and keeps the popup open.
                if (regionCheckedPosition == position) {
                    return;
                }
                regionCheckedPosition = position;
                RegionInfo regionInfo = regionInfos.get(position);
                areaID = regionInfo.getId();
                // Name and code come from the highlighted zone, so zoneCode and areaID are always
                // set together here.
                String zoneName = zoneInfos.get(zoneCheckedPosition).getZoneName();
                zoneCode = zoneInfos.get(zoneCheckedPosition).getZoneCode();
                regionListAdapter.notifyDataSetChanged();
                String regionName = regionInfo.getName();
                // When the region has its zone's name the label shows it once: zone "A" with
                // region "A" gives "A", while region "B" gives "AB".
                if (zoneName.equals(regionName)) {
                    tb_optionAera.setTextOff(zoneName);
                    tb_optionAera.setTextOn(zoneName);
                } else {
                    tb_optionAera.setTextOff(zoneName + regionName);
                    tb_optionAera.setTextOn(zoneName + regionInfo.getName());
                }

                option2.dismiss();
                loadListData(1, false);
                break;
            case R.id.tv_type:
                Info typeInfo = typeInfos.get(position);
                tb_optionType.setTextOff(typeInfo.getName());
                tb_optionType.setTextOn(typeInfo.getName());
                propertyType = typeInfo.getValue();
                option3.dismiss();
                loadListData(1, false);
                break;
            // Positions at or past infos.size() are ignored; otherwise the row's estate id and
            // status go to the detail screen.
            case R.id.lv_content:
                if (position < infos.size()) {
                    Intent intent = new Intent(getContext(), GetTaskDetailActivity.class);
                    intent.putExtra("eid", infos.get(position).getEstateId());
                    intent.putExtra("status",infos.get(position).getStatus());
                    startActivity(intent);
                }
                break;


        }

    }


    /**
     * The city is read from preferences under "city" and falls back to a fixed default when
     * missing or empty.
     */
    private void initTitle() {
        tv_title.setText("领取任务");
        city = SPUtil.getString(getContext(), "city");
        if (TextUtils.isEmpty(city)) {
            city = "武汉市";
        }
        bt_city.setText(city);
    }

    /**
     * Opens the city chooser with request code 0, first fetching the city data under a progress
     * dialog if it is not cached yet.
     */
    @Event(value = R.id.bt_city)
    private void loadCity(View view) {

        if (isLoading) return;
        if (data != null) {

            Intent intent = new Intent(getContext(), CityChooseActivity.class);
            intent.putExtra("data", data);
            intent.putExtra("value", city);
            startActivityForResult(intent, 0);

        } else {
            if (progressDialog == null) {
                progressDialog = DialogUtil.getProgressDialog(getActivity(), "数据加载中，请稍后...");
            }
            progressDialog.show();

            HttpUtil.http().getCities(getContext(), new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    JSONObject object = JSON.parseObject(result);
                    boolean success = object.getBooleanValue("Success");
                    if (success) {
                        // Cached only on success, so a failed fetch is tried again on the next
                        // tap.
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
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {
                    // Runs after success and after error, so the dialog never stays on screen.
                    progressDialog.dismiss();

                }
            });
        }
    }

    /**
     * Only request code 0, the city chooser, with RESULT_OK is handled, and picking the city
     * already shown changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String value = data.getStringExtra("text");

                if (!value.equals(city)) {
                    bt_city.setText(value);
                    city = value;

                    // The new city is saved under "cityOfGetTask", a different key from the "city"
                    // key that initTitle and changeCity read.
                    SPUtil.put(getContext(),"cityOfGetTask", city);
                    // Every filter and toggle label goes back to its start value before the
                    // refresh with isChangeCity, which reloads rows and zone lists for the new
                    // city.
                    areaID = null;
                    zoneCode = null;
                    state = "-1";
                    propertyType = null;
                    keyword = null;
                    tb_optionBuilding.setTextOn("全部");
                    tb_optionBuilding.setTextOff("全部");
                    tb_optionBuilding.setText("全部");

                    tb_optionAera.setTextOn("全部");
                    tb_optionAera.setTextOff("全部");
                    tb_optionAera.setText("全部");
                    tb_optionType.setTextOn("全部");
                    tb_optionType.setTextOff("全部");
                    tb_optionType.setText("全部");

                    pull.setCanPullDown(false);
                    loadListData(1, true);
                }

            }
        }
    }

    /**
     * Public reset to the city stored under "city" in preferences; it clears the same filters as a
     * chooser result but reloads even when the city has not changed.
     */
    public void changeCity() {
        city = SPUtil.getString(getContext(), "city");
        bt_city.setText(city);
        areaID = null;
        zoneCode = null;
        state = "-1";
        propertyType = null;
        keyword = null;
        tb_optionBuilding.setTextOn("全部");
        tb_optionBuilding.setTextOff("全部");
        tb_optionBuilding.setText("全部");

        tb_optionAera.setTextOn("全部");
        tb_optionAera.setTextOff("全部");
        tb_optionAera.setText("全部");
        tb_optionType.setTextOn("全部");
        tb_optionType.setTextOff("全部");
        tb_optionType.setText("全部");

        pull.setCanPullDown(false);
        loadListData(1, true);
    }


    /**
     * Draws each task row's address, estate name and type name from infos; getItemId returns 0 for
     * every row, so clicks rely on the position instead.
     */
    private class GetTaskListAdapter extends BaseAdapter {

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
            // The holder travels with a recycled view, though its fields are looked up again on
            // every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_get_task, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            GetTaskListInfoTwo info = infos.get(position);
            holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
            holder.tv_address.setText(info.getAddress());
            holder.tv_name.setText(info.getEstateName());
            holder.tv_type.setText(info.getfCTypeName());
            return convertView;
        }

    }

    private class ViewHolder {
        TextView tv_address;
        TextView tv_name;
        TextView tv_type;

    }

    /**
     * Marks the row at zoneCheckedPosition with a checked box and a gray background and resets
     * every other row to white, which recycled rows need since they keep their last colors.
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

    /**
     * Uses the same row layout as the zone list but marks the chosen region only with the
     * checkbox.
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
            // regionCheckedPosition -1 means no region is chosen, so no box is checked.
            holder.cb_content.setChecked(position == regionCheckedPosition);
            return convertView;
        }

    }

    /**
     * Holder shared by the zone and region rows, which both inflate the same row layout.
     */
    private class ViewHolderTwo {
        CheckBox cb_content;
        TextView tv_content;
    }
}
