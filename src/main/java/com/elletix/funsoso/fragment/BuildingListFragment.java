/*
 * Shows a paged list of buildings for the eid passed in the host activity's intent, and opens a
 * detail or new-building screen from it. init reads the intent extras, sets up the pull view, runs
 * the first load and wires the search box. loadListData is the single path for the first load, for
 * refreshes (pull-down, search, or return from the new-building screen) and for load-more. Its
 * callbacks replace or extend the shared infos list, which the adapter reads on every call.
 * isLoading drops overlapping requests and also blocks the new-building button.
 */
package com.elletix.funsoso.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elletix.funsoso.BaseFragment;
import com.elletix.funsoso.R;
import com.elletix.funsoso.activity.BuildingDetailActivity;
import com.elletix.funsoso.activity.NewBuildingActivity;
import com.elletix.funsoso.bean.BuildingInfo;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.elletix.funsoso.utils.ToastUtil;
import com.elletix.funsoso.widget.pulltorefresh.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_building_list)
public class BuildingListFragment extends BaseFragment implements PullToRefreshView.OnLoadOrRefreshListener, AdapterView.OnItemClickListener {

    /**
     * Zero-based page sent to the server: reset to 0 on first load or refresh, raised on
     * load-more, and lowered again when a load-more fails.
     */
    private int pageNumber;
    @ViewInject(R.id.bt_new)
    private Button bt_new;
    @ViewInject(R.id.et_search)
    private EditText et_search;
    @ViewInject(R.id.lv_content)
    private ListView lv_content;
    @ViewInject(R.id.pull)
    private PullToRefreshView pull;
    @ViewInject(R.id.rl_wait)
    private RelativeLayout rl_wait;
    private BuildingListAdapter adapter;
    private List<BuildingInfo> infos;
    /**
     * Set before a request is sent and cleared in onFinished.
     */
    private boolean isLoading;//正在加载
    private String eid;
    private String statusName;
    private String communityCode;
    /**
     * Set in onSuccess and read in onFinished, then reset to false, so a request that ends in
     * onError reports failure to the pull view.
     */
    private boolean isLoadSuccess;
    /**
     * Empty until a search runs; the stored value is then reused by every later refresh and
     * load-more.
     */
    private String keyword = "";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * getPutData must run before loadListData because the request sends eid; pull-down stays off
     * until the first request's onFinished turns it on.
     */
    private void init() {
        getPutData();
        initPullToRefresh();
        loadListData(0, false);
        initEvent();
    }

    private void initEvent() {
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts either the keyboard's search action or an Enter key event; event is null
                // for plain IME actions, hence the null check. Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    loadListData(1, true);
                    return true;
                }
                return false;
            }
        });
    }

    // loadState: 0 = first load, 1 = refresh, 2 = load more
    private void loadListData(int loadState, boolean isSearch) {
        // A call made while a request is in flight is dropped, not queued.
        if (!isLoading) {
            isLoading = true;
            rl_wait.setVisibility(View.VISIBLE);
            // Example: after two load-mores pageNumber is 2; a refresh sets it to 0, so the next
            // load-more asks for page 1.
            if (loadState == 0 || loadState == 1) {
                pageNumber = 0;
            } else {
                pageNumber++;
            }
            // Only a search reads the text box, so text typed without pressing search does not
            // affect refresh or load-more.
            if (isSearch) {
                keyword = et_search.getText().toString().trim();
            }
            HttpUtil.http().builds1(getContext(), eid, keyword, pageNumber,
                    new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            JSONObject object = JSON.parseObject(result);
                            // A missing Success field reads as false; the server's Message is
                            // shown, and onFinished still runs.
                            isLoadSuccess = object.getBooleanValue("Success");
                            if (!isLoadSuccess) {
                                ToastUtil.showToast(getContext(), object.getString("Message"), Gravity.CENTER);
                                return;
                            }
                            List<BuildingInfo> listData = JSON.parseArray(object.getString("Data"),
                                    BuildingInfo.class);
                            if (listData == null) {
                                listData = new ArrayList<>();
                            }
                            // Fewer than 15 rows marks the list as fully loaded; a last page of
                            // exactly 15 leaves load-more enabled, and the next load returns no
                            // rows.
                            if (listData.size() < 15) {
                                pull.setLoadAll(true);
                            } else {
                                pull.setLoadAll(false);
                            }
                            // First load builds the adapter. Refresh only swaps infos, because the
                            // adapter reads the field on each call; it builds the adapter if an
                            // earlier first load failed and left it null.
                            if (loadState == 0) {
                                infos = listData;
                                initListView();
                            } else if (loadState == 1) {
                                if (adapter != null) {
                                    infos = listData;
                                    adapter.notifyDataSetChanged();
                                } else {
                                    infos = listData;
                                    initListView();
                                }
                            } else {
                                // Load-more appends to the list built by an earlier load.
                                infos.addAll(listData);
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            // isLoadSuccess stays false here, so onFinished reports a failed
                            // refresh or load-more.
                            ToastUtil.showToast(getContext(), "数据加载失败！", Gravity.CENTER);
                        }

                        @Override
                        public void onCancelled(CancelledException cex) {
                        }

                        @Override
                        public void onFinished() {
                            // Runs after success, error and cancel alike, so pull-down is enabled
                            // even if the first load failed.
                            pull.setCanPullDown(true);
                            if (loadState == 1) {
                                pull.refreshFinish(isLoadSuccess);
                            } else if (loadState == 2) {
                                pull.loadFinish(isLoadSuccess);
                                // A failed load-more steps back, so the next one asks for the same page.
                                if (!isLoadSuccess) pageNumber--;
                            }
                            rl_wait.setVisibility(View.GONE);
                            isLoading = false;
                            isLoadSuccess = false;
                        }
                    });
        }
    }

    private void initListView() {
        adapter = new BuildingListAdapter();
        lv_content.setAdapter(adapter);
        lv_content.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps at positions beyond the current list are ignored.
        if (position<infos.size()){
            Intent intent = new Intent(getContext(), BuildingDetailActivity.class);
            // Passes the tapped building's id along with this screen's own extras.
            intent.putExtra("bid", infos.get(position).getiD());
            intent.putExtra("eid",eid);
            intent.putExtra("communityCode",communityCode);
            intent.putExtra("statusName",statusName);
            startActivity(intent);
        }
    }

    private void initPullToRefresh() {
        pull.setCanPullDown(false);
        pull.setOnLoadOrRefreshListener(this);
    }

    private void getPutData() {
        eid = getActivity().getIntent().getStringExtra("eid");
        communityCode = getActivity().getIntent().getStringExtra("communityCode");
        statusName = getActivity().getIntent().getStringExtra("statusName");
        // Requires the statusName extra, since equals is called on it. The button is only greyed
        // out here; newBuilding repeats the same status check and shows a dialog instead.
        if (!(statusName.equals("未完成") || statusName.equals("审核退回"))) {
            bt_new.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        }
    }

    @Event(R.id.bt_new)
    private void newBuilding(View view) {
        if (!isLoading) {
            // Ignored while a list request is running.
            if (statusName.equals("未完成") || statusName.equals("审核退回")) {
                Intent intent = new Intent(getContext(), NewBuildingActivity.class);
                intent.putExtra("eid", eid);
                // Request code 0 is the one onActivityResult checks; only RESULT_OK triggers a
                // reload.
                startActivityForResult(intent, 0);
            } else {
                DialogUtil.alertDialogOne(getActivity(), statusName + "状态下不允许新增楼栋！");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // Reloads from page 0 with the last search's keyword.
            loadListData(1, false);
        }
    }

    private class BuildingListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads infos at call time, so replacing the list and calling notifyDataSetChanged is
            // enough to show new data.
            return infos.size();
        }

        @Override
        public Object getItem(int position) {
            return infos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0, so onItemClick relies on position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_building_list, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The text view is looked up again on each call, including for recycled rows, and the
            // holder's field is refreshed.
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_name.setText("楼栋：      " + infos.get(position).getBuildName());
            return convertView;
        }

    }

    private class ViewHolder {
        TextView tv_name;
    }

    @Override
    public void onRefresh(PullToRefreshView pullToRefreshView) {
        // Pull-down maps to loadState 1 and keeps the last searched keyword.
        loadListData(1, false);
    }

    @Override
    public void onLoadMore(PullToRefreshView pullToRefreshView) {
        // Pull-up maps to loadState 2, the only path that appends rows.
        loadListData(2, false);
    }
}
