/*
 * Shows a paged, filterable list of the current user's agent tasks, fetched with HttpUtil.myTask,
 * and opens a task's detail screen when a row is tapped. Every fetch goes through loadListData,
 * which sends the shared filter fields (city, zone, status, type, keyword) plus a page number. The
 * isLoading flag lets only one request run at a time. The first successful response also supplies
 * the status, zone and type lists. The three toggle buttons open popups built lazily from those
 * lists, and picking an entry sets one filter and refreshes from page 0. Choosing another city in
 * CityChooseActivity resets every filter and reloads.
 */
package com.elletix.funsoso.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseFragment;
import com.elletix.funsoso.R;
import com.elletix.funsoso.activity.AddAgentTaskActivity;
import com.elletix.funsoso.activity.MainActivity;
import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.activity.edit.CityChooseActivity;
import com.elletix.funsoso.adapter.DropDownListAdapter;
import com.elletix.funsoso.bean.Info;
import com.elletix.funsoso.bean.MyTaskInfo;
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

/**
 * Clicks on the status popup, the zone popup, the type popup and the main list all come to the one
 * onItemClick, which tells them apart by the list's view id. Pull-down and load-more gestures come
 * in through onRefresh and onLoadMore.
 */
@ContentView(R.layout.fragment_mytask_agent)
public class MyTaskOfAgentFragment extends BaseFragment implements PullToRefreshView.OnLoadOrRefreshListener, AdapterView.OnItemClickListener {

    @ViewInject(R.id.pull)
    private PullToRefreshView pull;
    @ViewInject(R.id.lv_content)
    private ListView lv_content;
    @ViewInject(R.id.bt_city)
    private Button bt_city;
    @ViewInject(R.id.tb_optionStatus)
    private ToggleButton tb_optionStatus;
    @ViewInject(R.id.tb_optionZone)
    private ToggleButton tb_optionZone;
    @ViewInject(R.id.tb_optionType)
    private ToggleButton tb_optionType;
    @ViewInject(R.id.et_search)
    private EditText et_search;
    @ViewInject(R.id.rl_wait)
    private RelativeLayout rl_wait;
    @ViewInject(R.id.tv_count)
    private TextView tv_count;

    /**
     * All three popups are built the first time their toggle is checked, and are reused after
     * that.
     */
    private PopupWindow dropList;//任务状态
    private PopupWindow option2;//区域
    private PopupWindow option3;//楼盘类型

    private MyAgentTaskListAdapter adapter;
    /**
     * Raw city data from getCityData is cached here after the first success, so later taps on the
     * city button skip the network call.
     */
    private String data;
    private ProgressDialog progressDialog;

    /**
     * These fields are the current filters sent with every myTask request. A null zone, type or
     * keyword, and state "-1", are the values restored when the city changes.
     */
    private String city;
    private String zoneCode;
    private String state = "-1";
    private String brokerageClass;
    private String keyword;

    private List<MyTaskInfo> infos;//订单列表
    private List<Info> states;//任务状态列表
    private List<Info> typeInfos;//楼盘类型列表
    private List<ZoneInfo> zoneInfos;//区域列表

    private ZoneListAdapter zoneListAdapter;

    /**
     * Zero-based page index sent to the server. Actions 0 and 1 reset it, action 2 increments it.
     */
    private int pageNumber;

    /**
     * Holds a request's outcome only until onFinished reports it and sets it back to false. An
     * onError path therefore reports failure.
     */
    private boolean isLoadSuccess;//加载数据是否成功
    /**
     * Set at the start of loadListData and cleared in onFinished. While it is true, new loads,
     * filter picks, row taps and city taps are ignored.
     */
    private boolean isLoading;//正在加载数据

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * The first load uses action 0, so the adapter and the filter option lists come from the first
     * successful response.
     */
    private void init() {
        initData();
        initPullToRefresh();
        loadListData(0,false);
        initEvent();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        //获取默认城市
        city = SPUtil.getString(getContext(),"city");
        // The city saved in SPUtil under "city" is shown at once. loadListData reads it again on
        // every request, so a newer saved value is the one sent.
        bt_city.setText(city);
    }
    /**
     * 加载列表数据
     * @param action 0第一次加载或者筛选条件刷新 1下拉刷新 2上拉加载更多
     * @param isChangeCity 是否改变过城市 改变需要更新
     */
    private void loadListData(final int action,final boolean isChangeCity) {
        // A request made while another runs is dropped, not queued, so a caller's refresh can be
        // lost.
        if(isLoading)return;
        isLoading = true;
        city = SPUtil.getString(getContext(),"city");
        rl_wait.setVisibility(View.VISIBLE);

        // Action 0 (first load or filter change) and action 1 (pull-down refresh) restart at page
        // 0; action 2 (load more) moves to the next page. The counter moves before the request;
        // onFinished moves it back if the load-more fails.
        if(action == 0 || action == 1) {
            pageNumber = 0;
        }else{
            pageNumber++;
        }

        // The callback runs after this method returns. action and isChangeCity are captured so
        // each callback step can tell which kind of load it is finishing.
        HttpUtil.http().myTask(getContext(), city, zoneCode, state, brokerageClass, keyword, pageNumber, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The response is a JSON object. Its boolean "Success" decides between reading
                // "Data" and showing "Message" as a toast.
                JSONObject object = JSON.parseObject(result);
                boolean isSuccess = object.getBooleanValue("Success");
                isLoadSuccess = isSuccess;
                if(isSuccess) {

                    JSONObject data = object.getJSONObject("Data");
                    int totalCount = data.getIntValue("TotalCount");
                    // The count shown is the server's TotalCount for the whole filter, not just
                    // the rows loaded so far.
                    tv_count.setText("共查询到"+totalCount+"条数据");

                    List<MyTaskInfo> listData = JSON.parseArray(data.getString("Take"), MyTaskInfo.class);
                    if(listData == null) listData = new ArrayList<>();

                    //设置是否显示全部加载完成(条目完全加载完毕)
                    if(listData.size() < 10) {
                        // A page with fewer than 10 rows is taken as the last page and stops
                        // load-more. For example, 7 rows set load-all to true, while exactly 10
                        // leave it open for another page.
                        pull.setLoadAll(true);
                    }else {
                        pull.setLoadAll(false);
                    }

                    // A first load, or any load before an adapter exists, replaces the option
                    // lists and builds the adapter. This covers a first load that failed and was
                    // followed by a pull-down refresh.
                    if(action == 0 || adapter == null) {
                        states = JSON.parseArray(data.getString("Item"),Info.class);
                        zoneInfos = JSON.parseArray(data.getString("Zone"),ZoneInfo.class);
                        typeInfos = JSON.parseArray(data.getString("Type"),Info.class);
                        infos = listData;
                        //设置适配器
                        initListView();
                    }else {
                        // Both adapters read the infos and zoneInfos fields each time they draw.
                        // That is why replacing the field and calling notifyDataSetChanged is
                        // enough to show the new data.
                        if(action == 1) {
                            //数据刷新 改变数据源
                            infos = listData;
                            adapter.notifyDataSetChanged();
                            // Only a city change replaces the zones. Refreshes triggered by
                            // filters keep the zone list they already have.
                            if(isChangeCity) {
                                //数据源全部刷
                                zoneInfos = JSON.parseArray(data.getString("Zone"),ZoneInfo.class);
                                // zoneListAdapter exists only once the zone popup has been built.
                                // Before that, the new zoneInfos are simply read when the popup is
                                // first created.
                                if(option2 != null) zoneListAdapter.notifyDataSetChanged();
                            }
                        }else{
                            //加载更多 追加数据源
                            infos.addAll(listData);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }else {
                    ToastUtil.showToast(getContext(),object.getString("Message"), Gravity.CENTER);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // Network or parse errors only show a toast. onFinished still runs afterwards and
                // reports the failure to the pull view.
                ToastUtil.showToast(getContext(),"数据加载失败！",Gravity.CENTER);
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {
                // Pull-down is disabled at start and again after a city change. It is enabled only
                // here, once a request has finished, so a refresh cannot start before the first
                // load ends.
                pull.setCanPullDown(true);
                if(action == 1) {
                    pull.refreshFinish(isLoadSuccess);
                }else if(action == 2){
                    pull.loadFinish(isLoadSuccess);
                    // A failed load-more steps back, so the next one asks for the same page.
                    if(!isLoadSuccess) pageNumber--;
                }
                rl_wait.setVisibility(View.GONE);
                isLoading = false;
                // Cleared so the next request starts from failure until its own onSuccess proves
                // otherwise.
                isLoadSuccess = false;
            }
        });
    }

    /**
     * 初始化下拉菜单
     */
    private void initDownDialog() {
        // The status list reuses the id R.id.pull. onItemClick matches on that id to treat these
        // clicks as status picks.
        InnerListView inner = new InnerListView(getContext());

        inner.setId(R.id.pull);
        inner.setAdapter(new DropDownListAdapter(getContext(),states));
        inner.setOnItemClickListener(this);

        // The popup spans the full width and is only as tall as its rows. The zone and type popups
        // use a fixed height instead.
        dropList = new PopupWindow(inner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dropList.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_bg_1));
        dropList.setFocusable(true);
        // Unchecking the toggle when the popup closes means the next tap checks it again. Only a
        // checked toggle opens the popup.
        dropList.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tb_optionStatus.setChecked(false);
            }
        });
    }

    /**
     * 初始化二级列表
     */
    private void initOption2() {
        ListView option = new ListView(getContext());
        option.setId(R.id.lv_zone);
        option.setOnItemClickListener(this);

        zoneListAdapter = new ZoneListAdapter();
        option.setAdapter(zoneListAdapter);
        // The height is three fifths of the screen height. On a 1920-pixel screen that is 1920 * 3
        // / 5 = 1152 pixels, so long zone lists scroll.
        option2 = new PopupWindow(option, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.getInstance().screenHeight(getActivity()) * 3 / 5);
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
     * 初始化三级列表
     */
    private void initOption3() {
        // The id R.id.lv_aera is how onItemClick recognises a property-type pick.
        ListView option = new ListView(getContext());
        option.setId(R.id.lv_aera);
        option.setAdapter(new DropDownListAdapter(getContext(),typeInfos));
        option.setOnItemClickListener(this);
        // Same sizing, focus and dismiss handling as the zone popup, but tied to the type toggle.
        option3 = new PopupWindow(option, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.getInstance().screenHeight(getActivity()) * 3 / 5);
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
     * 初始化事件监听
     */
    private void initEvent() {
        //查询
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the keyboard's search action or an Enter key event runs the search. Any
                // other editor action returns false, so the default handling still applies.
                if(actionId == EditorInfo.IME_ACTION_SEARCH || (event!= null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // The trimmed text becomes the keyword, so an empty box sends an empty keyword
                    // rather than null. The refresh then starts again at page 0.
                    keyword = et_search.getText().toString().trim();
                    loadListData(1,false);
                    return true;
                }
                return false;
            }
        });
        //展开状态
        tb_optionStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the checked state does anything. Unchecking, whether by a tap or by a popup
                // dismissing, opens nothing.
                if(isChecked) {
                    // Until a successful load has filled states, the toggle changes state but no
                    // popup opens.
                    if (states == null) return;
                    if(dropList == null) {
                        initDownDialog();
                    }
                    dropList.showAsDropDown(tb_optionStatus,0,(int)ScreenUtil.getInstance().dp2px(5,getContext()));
                }
            }
        });
        //区域
        tb_optionZone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    if (zoneInfos == null) return;
                    if(option2 == null) {
                        initOption2();
                    }
                    option2.showAsDropDown(tb_optionZone,0,(int)ScreenUtil.getInstance().dp2px(5,getContext()));
                }
            }
        });
        //类型
        tb_optionType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    if (typeInfos == null)return;
                    if(option3 == null) {
                        initOption3();
                    }
                    option3.showAsDropDown(tb_optionType,0,(int)ScreenUtil.getInstance().dp2px(5,getContext()));
                }
            }
        });
    }

    /**
     * pullListView的初始化
     */
    private void initListView() {
        // The adapter reads the infos field directly, so infos must be set before this runs.
        adapter = new MyAgentTaskListAdapter();
        lv_content.setAdapter(adapter);
        lv_content.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignored while a request runs: its reload would be dropped and the list would not match
        // the filter.
        if(isLoading)return;
        // Each filter case saves the picked value, puts the label on both toggle states, closes
        // the popup and refreshes from page 0.
        switch (parent.getId()) {
            case R.id.lv_aera:
                Info typeInfo = typeInfos.get(position);
                tb_optionType.setTextOff(typeInfo.getName());
                tb_optionType.setTextOn(typeInfo.getName());
                brokerageClass = typeInfo.getValue();
                option3.dismiss();
                loadListData(1, false);
                break;
            case R.id.lv_zone:
                ZoneInfo zone = zoneInfos.get(position);
                zoneCode = zone.getZoneCode();
                tb_optionZone.setTextOff(zone.getZoneName());
                tb_optionZone.setTextOn(zone.getZoneName());
                option2.dismiss();
                loadListData(1, false);
                break;
            // This case comes from the status popup's InnerListView, which was given the id
            // R.id.pull.
            case R.id.pull:
                Info info = states.get(position);
                state = info.getValue();
                tb_optionStatus.setTextOn(info.getName());
                tb_optionStatus.setTextOff(info.getName());
                loadListData(1, false);
                dropList.dismiss();
                break;
            case R.id.lv_content:
                // Taps on positions outside the loaded rows are ignored, so only real tasks open a
                // detail screen.
                if(position < infos.size()) {
                    String eid = infos.get(position).getEstateId();
                    int taskId = infos.get(position).getiD();

                    // The task id goes out as a string. Request code 0 is shared with the city
                    // chooser, and onActivityResult tells the two apart by result code.
                    Intent intent = new Intent();
                    intent.putExtra("eid",eid);
                    intent.putExtra("tid",taskId+"");
                    intent.putExtra("fcType",infos.get(position).getfCType());
                    intent.putExtra("stateName",infos.get(position).getStatusName());
                    intent.setClass(getContext(), MyTaskDetailActivity.class);
                    startActivityForResult(intent,0);
                }
                break;
        }
    }

    /**
     * 加载列表的初始化
     */
    private void initPullToRefresh() {
        // Pull-down stays off until the first request finishes. Load-more gestures reach
        // onLoadMore through the same listener.
        pull.setCanPullDown(false);
        pull.setOnLoadOrRefreshListener(this);
    }

    /**
     * A pull-down keeps every current filter and reloads page 0.
     */
    @Override
    public void onRefresh(PullToRefreshView view) {
        loadListData(1,false);
    }

    @Override
    public void onLoadMore(PullToRefreshView view) {
        loadListData(2,false);
    }

    /**
     * 城市
     */
    @Event(R.id.bt_city)
    private void loadCity(View view){
        // Ignored while the list is loading, so a city change cannot begin in the middle of a
        // request.
        if(isLoading)return;
        // With cached city data, the chooser opens at once and gets the button's current text as
        // the preselected value.
        if(data != null) {
            Intent intent = new Intent(getContext(), CityChooseActivity.class);
            intent.putExtra("data",data);
            intent.putExtra("value",bt_city.getText().toString());
            startActivityForResult(intent,0);
        }else {
            // One progress dialog is created and then reused on every uncached tap. onFinished
            // dismisses it whether the call succeeded or failed.
            if(progressDialog == null) {
                progressDialog = DialogUtil.getProgressDialog(getActivity(), "数据加载中，请稍后...");
            }
            progressDialog.show();

            // The city data is cached only when "Success" is true. After a failure the next tap
            // fetches again.
            HttpUtil.http().getCityData(getContext(), new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    JSONObject object = JSON.parseObject(result);
                    boolean isSuccess = object.getBooleanValue("Success");
                    if(isSuccess) {
                        data = object.getString("Data");
                        Intent intent = new Intent(getContext(), CityChooseActivity.class);
                        intent.putExtra("data",data);
                        intent.putExtra("value",city);
                        startActivityForResult(intent,0);
                    }else {
                        DialogUtil.alertDialogOne(getActivity(),object.getString("Message"));
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    DialogUtil.alertDialogOne(getActivity(),"数据加载失败！");
                }

                @Override
                public void onCancelled(CancelledException e) {

                }

                @Override
                public void onFinished() {
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * 添加任务
     */
    @Event(R.id.bt_add_task)
    private void addTask(View view) {
        // If either location permission is missing, both are requested through the host activity
        // and the add-task screen does not open. The user taps again once they are granted.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request code 123 goes to the activity's permission callback, not to this
            // fragment.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 123);
        }else {
            startActivity(new Intent(getContext(),AddAgentTaskActivity.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK with extras is treated as a city pick. A result code of 1 with request code
        // 0 only refreshes the list with the current filters.
        if(requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            //城市选取
            String text = data.getStringExtra("text");
            String cityCode = data.getStringExtra("value");
            // Picking the city that is already selected changes nothing and does not reload.
            if(!text.equals(city)) {
                bt_city.setText(text);
                city = text;
                SPUtil.put(getContext(),"city",city);
                SPUtil.put(getContext(),"cityCode",cityCode);
                //重置所有筛选条件
                zoneCode = null;
                // "-1" is the same status value the field starts with, so after a city change the
                // request matches a fresh start. Zone, type and keyword are cleared to null.
                state = "-1";
                brokerageClass = null;
                keyword = null;

                // Labels are set on both toggle states and on the current text. The toggles then
                // read "全部" whether they are checked or not.
                tb_optionType.setTextOn("全部");
                tb_optionType.setTextOff("全部");
                tb_optionType.setText("全部");
                tb_optionZone.setText("全部");
                tb_optionZone.setTextOn("全部");
                tb_optionZone.setTextOff("全部");
                tb_optionStatus.setText("全部");
                tb_optionStatus.setTextOn("全部");
                tb_optionStatus.setTextOff("全部");
                
                // The refresh is passed isChangeCity, so the zone list is replaced with the new
                // city's zones. The host is cast to MainActivity and told about the change, so
                // this fragment needs MainActivity as its host.
                pull.setCanPullDown(false);
                loadListData(1,true);
                ((MainActivity)getActivity()).changeCity();
            }
        }else if(requestCode == 0 && resultCode == 1) {
            //结果码为1时刷新列表
            loadListData(1,false);
        }
    }

    /**
     * 代理帮我查二级区域适配器
     */
    private class ZoneListAdapter extends BaseAdapter {
        /**
         * This adapter reads the zoneInfos field directly, so it sees the list that a later city
         * change puts there. The popup is only built once zoneInfos is non-null.
         */
        @Override
        public int getCount() {
            return zoneInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return zoneInfos.get(position);
        }

        /**
         * Every row reports id 0. Clicks are handled only by position.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderTwo viewHolderTwo;
            // Rows are inflated only when no recycled view is given, and the holder is stored in
            // the view's tag for reuse.
            if(convertView == null) {
                viewHolderTwo = new ViewHolderTwo();
                convertView = View.inflate(getContext(), R.layout.item_drop_tv,null);
                convertView.setTag(viewHolderTwo);

            }else {
                viewHolderTwo = (ViewHolderTwo) convertView.getTag();
            }
            // The text view is looked up again on every call, even for recycled rows.
            viewHolderTwo.tv_text = (TextView) convertView.findViewById(R.id.tv_text);
            viewHolderTwo.tv_text.setText(zoneInfos.get(position).getZoneName());
            return convertView;
        }
        private class ViewHolderTwo {
            TextView tv_text;
        }
    }

    /**
     * 我的任务－－代理帮我查－－列表适配器
     */
    private class MyAgentTaskListAdapter extends BaseAdapter {
        /**
         * Both the row count and the data come from the infos field. Replacing that field, or
         * appending to it, and then notifying is how new pages appear.
         */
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
            // The row view is recycled the same way as in the zone adapter, with the holder kept
            // in the view's tag.
            ViewHolder viewHolder;
            if(convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_mytask_agent_lv,null);
                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The views are looked up on each call, recycled rows included, before the task's
            // fields are bound to them.
            viewHolder.tv_agentName = (TextView) convertView.findViewById(R.id.tv_agentName);
            viewHolder.tv_typeName = (TextView) convertView.findViewById(R.id.tv_typeName);
            viewHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
            viewHolder.tv_statusName = (TextView) convertView.findViewById(R.id.tv_statusName);
            viewHolder.tv_require = (TextView) convertView.findViewById(R.id.tv_require);
            viewHolder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
            MyTaskInfo myTaskInfo = infos.get(position);
            viewHolder.tv_agentName.setText(myTaskInfo.getEstateName());
            viewHolder.tv_statusName.setText(myTaskInfo.getStatusName());
            viewHolder.tv_date.setText("领取时间："+myTaskInfo.getAssignTime());
            viewHolder.tv_typeName.setText(myTaskInfo.getfCTypeName());
            viewHolder.tv_address.setText(myTaskInfo.getAddress());
            // An empty or null requirement hides its line. Visibility is set in both branches, so
            // a recycled row never keeps the previous task's setting.
            if(TextUtils.isEmpty(myTaskInfo.getRequire())) {
                viewHolder.tv_require.setVisibility(View.GONE);
            }else {
                viewHolder.tv_require.setVisibility(View.VISIBLE);
                viewHolder.tv_require.setText("查勘要求："+myTaskInfo.getRequire());
            }
            return convertView;
        }
    }
    /**
     * Holds the row's text views for MyAgentTaskListAdapter.
     */
    private class ViewHolder {
        TextView tv_agentName,tv_typeName,tv_date,tv_statusName,tv_require,tv_address;
    }

}
