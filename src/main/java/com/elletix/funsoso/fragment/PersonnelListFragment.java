/*
 * Shows a paged, searchable list of personnel records for the `eid` passed in the host activity's
 * intent, loaded from the server through `HttpUtil.agentList` into a `ListView` inside a
 * pull-to-refresh view. Setup reads the intent extras, configures the pull view, starts the first
 * load and then wires up search. Every load goes through `loadListData`, which is guarded by
 * `isLoading`, resets or advances `pageNumber`, and either replaces or appends to `infos`, which
 * the adapter reads. Tapping a row opens its detail screen, a long press deletes it after
 * confirmation, and the new button opens the add screen; adding and deleting are allowed only in
 * two state names.
 */
package com.elletix.funsoso.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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
import com.elletix.funsoso.activity.NewPersonActivity;
import com.elletix.funsoso.activity.PersonnelDetailActivity;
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
public class PersonnelListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		PullToRefreshView.OnLoadOrRefreshListener, AdapterView.OnItemLongClickListener {
	@ViewInject(R.id.et_search)
	private EditText et_search;
	@ViewInject(R.id.pull)
	private PullToRefreshView pull;
	@ViewInject(R.id.lv_content)
	private ListView lv_content;
	@ViewInject(R.id.bt_new)
	private Button bt_new;
	@ViewInject(R.id.rl_wait)
	private RelativeLayout rl_wait;
	/**
	 * Backing list read directly by the adapter. It stays null until the first successful load, is
	 * replaced on first load or refresh, and is appended to on load more.
	 */
	private List<BuildingInfo> infos;
	private PersonnelListAdapter adapter;
	private String eid;
	/**
	 * Set only in `onSuccess` and cleared in `onFinished`, so a request that errors reports
	 * failure to the pull view.
	 */
	private boolean isLoadSuccess;
	/**
	 * Zero-based page index sent with each list request.
	 */
	private int pageNumber;
	private String stateName;
	private ProgressDialog progressDialog;
	/**
	 * True while a list request is in flight; calls to `loadListData` during that time are
	 * dropped, not queued.
	 */
	private boolean isLoading;
	/**
	 * Last searched keyword, sent again by refreshes and load-more calls until a new search
	 * replaces it.
	 */
	private String keyWord = "";

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}

	private void init() {
		// Must run before the first load, because `loadListData` sends the `eid` read here.
		getPutData();
		initPullToRefresh();
		loadListData(0, false);
		initEvent();
	}

	/**
	 * 初始化相关事件监听
	 * */
	private void initEvent() {
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// An IME action arrives with a null `KeyEvent`, so the null check lets both the
				// search key and a hardware Enter trigger a search.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// A search uses refresh mode, so paging restarts at 0 and the list is
					// replaced, not appended.
					loadListData(1, true);
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * 加载列表数据
	 * 
	 * @param loadState
	 *            加载类型：0首次加载，1刷新，2加载更多
	 * @param isSearch
	 *            是否查询
	 * */
	private void loadListData(final int loadState, boolean isSearch) {
		if (!isLoading) {
			isLoading = true;
			rl_wait.setVisibility(View.VISIBLE);
			// For example, after the first load fetches page 0, two load-mores ask for pages 1 and
			// 2, and a refresh goes back to 0.
			if (loadState == 0 || loadState == 1) {
				pageNumber = 0;
			} else {
				pageNumber++;
			}
			// Without isSearch the last search's keyword is sent again.
			if (isSearch) {
				keyWord = et_search.getText().toString().trim();
			}
			HttpUtil.http().agentList(getContext(), eid, keyWord, pageNumber, new Callback.CommonCallback<String>() {

				@Override
				public void onCancelled(Callback.CancelledException cex) {

				}

				@Override
				public void onSuccess(String result) {
					JSONObject data = JSON.parseObject(result);
					// Set from the server's Success so that onFinished can report the outcome to
					// the pull view.
					isLoadSuccess = data.getBooleanValue("Success");
					if (!isLoadSuccess) {
						ToastUtil.showToast(getContext(), data.getString("Message"), Gravity.CENTER);
						return;
					}
					List<BuildingInfo> newInfos = JSON.parseArray(data.getString("Data"), BuildingInfo.class);
					if (newInfos == null) {
						newInfos = new ArrayList<BuildingInfo>();
					}
					// A page with fewer than 15 rows is taken as the last one. For example, 7 rows
					// turn load more off, while 15 keep it on.
					if (newInfos.size() < 15) {
						pull.setLoadAll(true);
					} else {
						pull.setLoadAll(false);
					}
					// A refresh can arrive with no adapter yet when the first load failed, so it
					// builds the list view in that case.
					if (loadState == 0) {
						infos = newInfos;
						initListView();
					} else if (loadState == 1) {
						if (adapter != null) {
							infos = newInfos;
							adapter.notifyDataSetChanged();
						} else {
							infos = newInfos;
							initListView();
						}
					} else {
						// Load more relies on `infos` and `adapter` from an earlier successful
						// load.
						infos.addAll(newInfos);
						adapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					ToastUtil.showToast(getContext(), "数据加载失败！", Gravity.CENTER);
				}

				@Override
				public void onFinished() {
					// Pull-down is disabled in `initPullToRefresh` and only enabled once the first
					// request has finished.
					pull.setCanPullDown(true);
					if (loadState == 1) {
						// The first load (state 0) reports nothing to the pull view. Only refresh
						// and load more close their pull indicator.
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

	/**
	 * 初始化ListView
	 * */
	private void initListView() {
		// The adapter holds no data of its own. Replacing `infos` and notifying is enough to show
		// a new list.
		adapter = new PersonnelListAdapter();
		lv_content.setAdapter(adapter);
		lv_content.setOnItemClickListener(this);
		lv_content.setOnItemLongClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only positions inside the loaded list open a detail screen.
		if (position < infos.size()) {
			Intent intent = new Intent(getContext(), PersonnelDetailActivity.class);
			intent.putExtra("bid", infos.get(position).getiD());
			intent.putExtra("stateName", stateName);
			startActivity(intent);
		}
	}

	/**
	 * 初始化PullToRefresh
	 * */
	private void initPullToRefresh() {
		pull.setCanPullDown(false);
		pull.setOnLoadOrRefreshListener(this);
	}

	/**
	 * 获取Activity传递的值
	 * */
	private void getPutData() {
		eid = getActivity().getIntent().getStringExtra("eid");
		bt_new.setText("新增人员");
		stateName = getActivity().getIntent().getStringExtra("stateName");
		// The button is only greyed out here. It stays clickable, and `newPerson` shows a refusal
		// message for other states.
		if (!"未完成".equals(stateName) && !"审核退回".equals(stateName)) {
			bt_new.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
		}
	}

	@Event(R.id.bt_new)
	private void newPerson(View view) {
		// Clicks are ignored while a list load is running.
		if (!isLoading) {
			if ("未完成".equals(stateName) || "审核退回".equals(stateName)) {
				Intent intent = new Intent(getContext(), NewPersonActivity.class);
				intent.putExtra("eid", eid);
				// Request code 0 is matched in `onActivityResult`.
				startActivityForResult(intent, 0);
			} else {
				DialogUtil.alertDialogOne(getActivity(), stateName + "状态下不允许新增人员！");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			// After a person is added, a refresh reloads from page 0 so the new entry appears.
			loadListData(1, false);
		}
	}

	@Override
	public void onRefresh(PullToRefreshView view) {
		loadListData(1, false);
	}

	@Override
	public void onLoadMore(PullToRefreshView view) {
		loadListData(2, false);
	}

	private class PersonnelListAdapter extends BaseAdapter {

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
			// Every id is 0. Click handlers work from `position` instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_building_list, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The holder is created per view, but `findViewById` still runs on every bind.
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			// Shows the item's `getBuildName` value, labelled as the person.
			holder.tv_name.setText("人员：      " + infos.get(position).getBuildName());
			return convertView;
		}
	}

	private class ViewHolder {
		TextView tv_name;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		if (position < infos.size()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage("您确定要删除人员信息吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The state check runs when the user confirms, not before the dialog opens.
					if ("未完成".equals(stateName) || "审核退回".equals(stateName)) {
						// Created once on first delete, then reused for later deletes.
						if (progressDialog == null) {
							progressDialog = DialogUtil.getProgressDialog(getActivity(), "数据删除中，请稍后...");
						}
						progressDialog.show();
						// `position` comes from the long press, and the same index is removed on
						// success. A refresh between the press and the reply could shift it.
						String id = infos.get(position).getiD();
						HttpUtil.http().agentDel(getContext(), id, new Callback.CommonCallback<String>() {
							@Override
							public void onCancelled(Callback.CancelledException cex) {
							}

							@Override
							public void onError(Throwable ex, boolean isOnCallback) {
								ToastUtil.showToast(getContext(), "人员信息删除失败！", Gravity.CENTER);
							}

							@Override
							public void onFinished() {
								progressDialog.dismiss();
							}

							@Override
							public void onSuccess(String result) {
								JSONObject object = JSON.parseObject(result);
								boolean isSuccess = object.getBooleanValue("Success");
								if (isSuccess) {
									// The row is removed only when the server reports success. The
									// server's message is shown either way.
									infos.remove(position);
									adapter.notifyDataSetChanged();
								}
								ToastUtil.showToast(getContext(), object.getString("Message"),
										Gravity.CENTER);
							}
						});
					} else {
						DialogUtil.alertDialogOne(getActivity(), stateName + "状态下不允许删除人员！");
					}
				}
			}).setNegativeButton("取消", null);
			builder.create().show();
		}
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

}
