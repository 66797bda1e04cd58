/*
 * Shows a paged, filterable list of tasks for an agent and lets the user narrow it by city,
 * keyword and three dropdown filters. Every filter change, refresh or page request goes through
 * loadListData, which sends the current city, zone code, keyword, state, brokerage type and page
 * index to HttpUtil and fills the shared infos list that GetTaskListAdapter reads. The first
 * successful response also supplies the option lists behind the three toggle buttons, whose popups
 * are built on first use and then reused. The isLoading flag lets one request run at a time and
 * blocks filter taps meanwhile. City changes, from the picker screen or from changeCity, reset all
 * filters and reload with fresh zones.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseFragment;
import com.elletix.funsoso.R;
import com.elletix.funsoso.activity.AgentGetTaskDetailActivity;
import com.elletix.funsoso.activity.edit.CityChooseActivity;
import com.elletix.funsoso.adapter.DropDownListAdapter;
import com.elletix.funsoso.bean.GetTaskListInfo;
import com.elletix.funsoso.bean.Info;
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

/**
 * xUtils binds the layout and the ViewInject fields below; the fragment is also the item click
 * listener for the task list and every popup list, and the pull view's load listener.
 */
@ContentView(R.layout.fragment_gettask_agent)
public class GetTaskOfAgentFragment extends BaseFragment implements AdapterView.OnItemClickListener,PullToRefreshView.OnLoadOrRefreshListener {
    @ViewInject(R.id.bt_city)
    private Button bt_city;
    @ViewInject(R.id.tv_title)
    private TextView tv_title;

    @ViewInject(R.id.et_search)
    private EditText et_search;
    @ViewInject(R.id.tv_count)
    private TextView tv_count;
    @ViewInject(R.id.tb_optionBuilding)
    private ToggleButton tb_optionBuilding;
    //区域
    @ViewInject(R.id.tb_optionAera)
    private ToggleButton tb_optionAera;
    //佣金类型
    @ViewInject(R.id.tb_optionType)
    private ToggleButton tb_optionType;

    @ViewInject(R.id.lv_content)
    private ListView lv_content;
    @ViewInject(R.id.pull)
    private PullToRefreshView pull;

    @ViewInject(R.id.rl_wait)
    private RelativeLayout rl_wait;

    /**
     * Current rows: replaced on first load and refresh, appended to on load-more.
     * GetTaskListAdapter reads this field on every call, so reassigning it and calling
     * notifyDataSetChanged is enough to show new rows.
     */
    private List<GetTaskListInfo> infos;

    /**
     * Raw cities JSON from getCities, cached after the first successful fetch so later taps on the
     * city button open the picker without a request.
     */
    private String data;

    /**
     * Popups for the building, zone and type filters; each stays null until its toggle is first
     * checked and is then reused.
     */
    private PopupWindow option1,option2,option3;

    private ProgressDialog progressDialog;

private String city;

    /**
     * Option lists parsed from the first successful list response; each toggle ignores checks
     * while its list is null.
     */
    private List<Info> buildingOption;
    private List<ZoneInfo> zoneInfos;
    private List<Info> typeInfos;

    private String keyword;

    private GetTaskListAdapter adapter ;

    /**
     * Zero-based page sent with each request; refreshes reset it to 0 and load-more advances it by
     * one.
     */
    private int pageIndex =  0;

    /**
     * Set for the whole life of a request, from loadListData until onFinished.
     */
    private boolean isLoading;
    /**
     * Building filter sent with each request; -1 is the starting value and is restored on every
     * city change.
     */
    private String state = "-1";

    //区域代码
    private String zoneCode;

    //佣金代码
    private String brokerageType;

    //是否加载成功
    private boolean isLoadSuccess;

    /**
     * Created together with option2, so it is null until the zone popup has been opened once.
     */
    private ZoneListAdapter zoneListAdapter;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * The title step runs first because it sets city, which the initial request sends; listeners
     * are attached after that request has been started.
     */
    private void init(){
        initTitle();
        initPullToRefresh();
        loadListData(0,false);
        initEvent();
    }

    private void initPullToRefresh() {
        // Pull-down refresh stays off until the first request finishes; onFinished turns it back
        // on.
        pull.setCanPullDown(false);
        pull.setOnLoadOrRefreshListener(this);
    }

    // loadState: 0 first load, 1 refresh, 2 load more
    private void loadListData(final int loadState,final boolean isChangeCity){
        // A call made while a request runs is dropped, not queued.
        if (isLoading){
            return;
        }
        isLoading = true;
        rl_wait.setVisibility(View.VISIBLE);
        // Load-more asks for the next page: with pages 0 and 1 shown, pageIndex is 1 and the
        // request asks for 2. First load and refresh restart at 0.
        if(loadState == 2){
            pageIndex++;
        }else {
            pageIndex = 0;
        }
        HttpUtil.http().takesList(getContext(), city,zoneCode,keyword,state,brokerageType, pageIndex, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Logger.i(result);
                JSONObject object = JSON.parseObject(result);
                // getBooleanValue gives false when Success is absent, so such a reply goes down
                // the failure branch and shows the server Message.
                boolean success = object.getBooleanValue("Success");
                isLoadSuccess = success;
                if (success) {
                    JSONObject data = object.getJSONObject("Data");
                    int totalCount = data.getIntValue("TotalCount");
                    tv_count.setText("共查询到" + totalCount + "条数据！");

                    List<GetTaskListInfo> listData = JSON.parseArray(data.getString("Take"), GetTaskListInfo.class);
                    if (listData == null) {
                        listData = new ArrayList<>();
                    }
                    // Fewer than ten rows is taken as the last page: 7 rows marks the list fully
                    // loaded, while 10 rows leaves load-more on.
                    if(listData.size()<10){
                        pull.setLoadAll(true);
                    }else {
                        pull.setLoadAll(false);
                    }
                    // Built on the first success; if the first load failed, adapter is still null,
                    // so a later refresh or filter pick builds the list and options here rather
                    // than notifying an adapter that does not exist.
                    if (loadState == 0 || adapter == null) {
                        buildingOption = JSON.parseArray(data.getString("Item"), Info.class);
                        zoneInfos = JSON.parseArray(data.getString("Zone"), ZoneInfo.class);
                        typeInfos = JSON.parseArray(data.getString("Type"), Info.class);
                        infos = listData;
                        initListView();
                    } else {
                        // A refresh replaces the rows; only a city change re-reads zones, so
                        // building and type options keep the values from the first success.
                        if (loadState == 1) {
                            infos = listData;
                            adapter.notifyDataSetChanged();
                            if(isChangeCity) {
                                zoneInfos = JSON.parseArray(data.getString("Zone"), ZoneInfo.class);
                                // zoneListAdapter exists only once option2 has been built; it
                                // reads zoneInfos directly, so notifying it shows the new city's
                                // zones.
                                if (option2!=null) {
                                    zoneListAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            // Load-more keeps earlier pages and appends the new one.
                            infos.addAll(listData);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    ToastUtil.showToast(getContext(),object.getString("Message"),Gravity.CENTER);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showToast(getContext(),"数据加载失败！",Gravity.CENTER);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel; it re-enables pull-down and clears the busy
                // state so the next request, tap or pull is accepted.
                pull.setCanPullDown(true);
                if(loadState == 1){
                    pull.refreshFinish(isLoadSuccess);
                }else if(loadState == 2){
                    pull.loadFinish(isLoadSuccess);
                    // A failed load-more steps back, so the next one asks for the same page.
                    if(!isLoadSuccess) pageIndex--;
                }
                rl_wait.setVisibility(View.GONE);
                isLoading = false;
                // Reset so that a later error, which never sets the flag, reaches the pull view as
                // a failure.
                isLoadSuccess = false;
            }
        });
    }

    private void initEvent(){
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Both the IME search action and an Enter key press start a search; the keyword is
                // trimmed and the list refreshed from page 0.
                if(actionId == EditorInfo.IME_ACTION_SEARCH || (event!=null && event.getKeyCode()== KeyEvent.KEYCODE_ENTER)){
                    keyword = et_search.getText().toString().trim();
                    loadListData(1,false);
                    handled = true;
                }
                return handled;
            }
        });


        tb_optionBuilding.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The popup opens only when the toggle becomes checked, no request runs and the
                // options have loaded; it is built on first open and shown 5 dp below the toggle.
                if(!isLoading && isChecked && buildingOption!=null) {
                    if(option1==null){
                        initOption1();
                    }
                    option1.showAsDropDown(tb_optionBuilding, 0, (int) ScreenUtil.getInstance().dp2px(5,getContext()));
                }
            }
        });
        tb_optionAera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rule as the building toggle, using the zone list.
                if(!isLoading && isChecked && zoneInfos!=null) {
                    if(option2==null){
                        initOption2();
                    }
                    option2.showAsDropDown(tb_optionAera, 0, (int) ScreenUtil.getInstance().dp2px(5,getContext()));
                }
            }
        });
        tb_optionType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rule as the building toggle, using the brokerage type list.
                if(!isLoading && isChecked && typeInfos!=null) {
                    if(option3==null){
                        initOption3();
                    }
                    option3.showAsDropDown(tb_optionType, 0, (int) ScreenUtil.getInstance().dp2px(5,getContext()));
                }
            }
        });
    }

    private void initOption1(){
        InnerListView list = new InnerListView(getContext());
        // This list takes the id R.id.pull so that onItemClick routes its clicks to the building
        // branch; each popup list's id picks its branch there.
        list.setId(R.id.pull);
        list.setAdapter(new DropDownListAdapter(getContext(),buildingOption));
        list.setOnItemClickListener(this);
        // Width fills the parent and height wraps the content, while the zone and type popups use
        // a fixed height.
        option1 = new PopupWindow(list, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        option1.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_bg_1));
        option1.setFocusable(true);
        // Dismissing unchecks the toggle, so the next tap checks it again and reopens the popup.
        option1.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tb_optionBuilding.setChecked(false);
            }
        });
    }
    private void initOption2(){
        ListView list = new ListView(getContext());
        list.setId(R.id.lv_zone);
        list.setOnItemClickListener(this);
        // The adapter is kept in a field so a city change can notify it after zoneInfos is
        // replaced.
        zoneListAdapter = new ZoneListAdapter();
        list.setAdapter(zoneListAdapter);
        // Height is three fifths of the screen: a 1920 px tall screen gives 1152 px.
        option2 = new PopupWindow(list, LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.getInstance().screenHeight(getActivity())*3/5);
        option2.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_bg_1));
        option2.setFocusable(true);
        // Unchecking on dismiss lets the next tap reopen the zone popup.
        option2.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tb_optionAera.setChecked(false);
            }
        });
    }
    private void initOption3(){
        ListView list = new ListView(getContext());
        list.setId(R.id.lv_aera);
        // The adapter is built from typeInfos as it stands on first open.
        list.setAdapter(new DropDownListAdapter(getContext(),typeInfos));
        list.setOnItemClickListener(this);
        option3 = new PopupWindow(list, LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.getInstance().screenHeight(getActivity())*3/5);
        option3.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_bg_1));
        option3.setFocusable(true);
        // Unchecking on dismiss lets the next tap reopen the type popup.
        option3.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tb_optionType.setChecked(false);
            }
        });
    }

    private void initListView(){
        // Task rows use the same onItemClick as the popup lists, told apart by the list id.
        adapter = new GetTaskListAdapter();
        lv_content.setAdapter(adapter);
        lv_content.setOnItemClickListener(this);
    }

    @Override
    public void onRefresh(PullToRefreshView pullToRefreshView) {
        loadListData(1,false);
    }

    @Override
    public void onLoadMore(PullToRefreshView pullToRefreshView) {
        loadListData(2,false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks during a request are ignored; a filter picked then would not reload, since
        // loadListData drops calls while busy.
        if(isLoading){
            return;
        }
        switch (parent.getId()){
            case R.id.pull:
                // Position indexes the list the popup adapter was built from; the value becomes
                // state and the name is shown on both toggle states.
                Info info = buildingOption.get(position);
                tb_optionBuilding.setTextOn(info.getName());
                tb_optionBuilding.setTextOff(info.getName());
                state = info.getValue();
                option1.dismiss();
                // Pull-down stays off during this reload; onFinished turns it back on.
                pull.setCanPullDown(false);
                loadListData(1,false);
                break;
            case R.id.lv_zone:
                ZoneInfo zoneInfo = zoneInfos.get(position);
                // The zone code is sent with later requests, and null means no zone filter.
                zoneCode = zoneInfo.getZoneCode();
                tb_optionAera.setTextOff(zoneInfo.getZoneName());
                tb_optionAera.setTextOn(zoneInfo.getZoneName());
                option2.dismiss();
                loadListData(1,false);
                break;
            case R.id.lv_aera:
                Info brokerInfo = typeInfos.get(position);
                tb_optionType.setTextOff(brokerInfo.getName());
                tb_optionType.setTextOn(brokerInfo.getName());
                // The type value becomes brokerageType for later requests.
                brokerageType = brokerInfo.getValue();
                option3.dismiss();
                loadListData(1,false);
                break;
            case R.id.lv_content:
                // Only positions within infos open the detail screen, which gets the row's estate
                // id and status.
                if(position<infos.size()) {
                    Intent intent = new Intent(getContext(), AgentGetTaskDetailActivity.class);
                    intent.putExtra("eid", infos.get(position).getEstateId());
                    intent.putExtra("status", infos.get(position).getStatus());
                    startActivity(intent);
                }
                break;
        }
    }

    private void initTitle(){
        tv_title.setText("领取任务");
        city = SPUtil.getString(getContext(), "city");
        // A missing or empty stored city falls back to a fixed default.
        if(TextUtils.isEmpty(city)){
            city = "武汉市";
        }
        bt_city.setText(city);
    }

    /**
     * Bound by xUtils to the city button; nothing happens while a list request runs.
     */
    @Event(R.id.bt_city)
    private void loadCity(View v){
        if(!isLoading) {
            // With cities cached, the picker opens at once and is given the button text as the
            // current value.
            if (data != null) {
                Intent intent = new Intent(getContext(), CityChooseActivity.class);
                intent.putExtra("data", data);
                intent.putExtra("value", bt_city.getText().toString());
                startActivityForResult(intent, 0);
            } else {
                if(progressDialog==null){
                    progressDialog = DialogUtil.getProgressDialog(getActivity(), "数据加载中，请稍后...");
                }
                progressDialog.show();
                // The first tap fetches the city list behind a progress dialog, which is created
                // once and reused.
                HttpUtil.http().getCities(getContext(), new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                JSONObject object = JSON.parseObject(result);
                                boolean success = object.getBooleanValue("Success");
                                if (success) {
                                    // Cached so later taps skip this request.
                                    data = object.getString("Data");

                                    Intent intent = new Intent(getContext(), CityChooseActivity.class);
                                    intent.putExtra("data", data);
                                    intent.putExtra("value", city);
                                    startActivityForResult(intent, 0);
                                } else {
                                    // A failed reply shows the server Message in a dialog; data
                                    // stays null, so the next tap fetches again.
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
                                // Called after success, error or cancel, so the dialog never stays
                                // open.
                                progressDialog.dismiss();
                            }
                        }
                );
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picking the same city again changes nothing.
        if(requestCode == 0 && resultCode == Activity.RESULT_OK && data!=null){
            // The picker returns the chosen city name in the text extra.
            String value = data.getStringExtra("text");
            if (!value.equals(city)) {
                bt_city.setText(value);
                city = value;
                // The pick is stored under the cityOfGetTask key.
                SPUtil.put(getContext(), "cityOfGetTask", city);
                // Filters go back to their starting values, with state at -1 as when the fragment
                // was created; each toggle then shows 全部 in both states.
                zoneCode = null;
                state = "-1";
                brokerageType = null;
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
                // Refresh with isChangeCity set, so the zone list for the new city is read from
                // the response.
                loadListData(1,true);
            }
        }

    }
    /**
     * Binds infos rows to item_getagent_task views; count and items come from infos on every call.
     */
    private class GetTaskListAdapter extends BaseAdapter{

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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses its holder; a new one is inflated and tagged with a fresh
            // holder.
            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_getagent_task,null);
                holder = new ViewHolder();
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            GetTaskListInfo info = infos.get(position);
            // The row's views are looked up again on every bind, whether the row is new or
            // recycled.
            holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_brokerageClass = (TextView) convertView.findViewById(R.id.tv_brokerageClass);
            holder.tv_pBrokerage = (TextView) convertView.findViewById(R.id.tv_pBrokerage);

            holder.tv_address.setText(info.getAddress());
            holder.tv_name.setText(info.getEstateName());
            holder.tv_brokerageClass.setText(info.getBrokerageClass());
            // An empty or null brokerage hides its view; the else branch shows it again because a
            // recycled row may have been hidden.
            if (TextUtils.isEmpty(info.getpBrokerage())) {
                holder.tv_pBrokerage.setVisibility(View.GONE);
            } else {
                holder.tv_pBrokerage.setVisibility(View.VISIBLE);
                holder.tv_pBrokerage.setText(info.getpBrokerage());
            }
            return convertView;
        }
    }

    private class ViewHolder{
        TextView tv_name,tv_address,tv_brokerageClass,tv_pBrokerage;
    }

    /**
     * Feeds the zone popup from zoneInfos, read on every call, so a replaced list shows once the
     * adapter is notified.
     */
    private class ZoneListAdapter extends BaseAdapter{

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
            if(convertView == null){
                holder = new ViewHolderTwo();
                convertView = View.inflate(getContext(),R.layout.item_drop_tv,null);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolderTwo) convertView.getTag();
            }
            // The text view is looked up on every bind and shows the zone name.
            holder.tv_text = (TextView) convertView.findViewById(R.id.tv_text);
            holder.tv_text.setText(zoneInfos.get(position).getZoneName());
            return convertView;
        }

        private class ViewHolderTwo{
            TextView tv_text;
        }
    }

    /**
     * Switches to the city stored under the city key and resets filters and toggles like a picker
     * result, but without the same-city check, so it always reloads with fresh zones.
     */
    public void changeCity(){
        city = SPUtil.getString(getContext(), "city");
        bt_city.setText(city);
        SPUtil.put(getContext(), "cityOfGetTask", city);
        zoneCode = null;
        state = "-1";
        brokerageType = null;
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
        loadListData(1,true);
    }
}
