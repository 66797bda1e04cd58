/*
 * Lets the user pick one city from a list passed in as a JSON array in the "data" extra, with the
 * current choice named by the "value" extra. loadData parses the list and finds the preselected
 * index, and the adapter ticks the checkbox only at that index. A row click moves the index and
 * redraws the list. Confirm returns the chosen item's text and value with RESULT_OK.
 */
package com.elletix.funsoso.activity.edit;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.bean.Info2;

import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_single_choose)
public class CityChooseActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private List<Info2> infos;
	@ViewInject(R.id.lv_content)
	private ListView lv_content;
	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	
	/**
	 * Index of the ticked row; it stays 0, the first item, when no item's text equals the passed
	 * value.
	 */
	private int checkedPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		initTitle();
		loadData();
	}

	private void loadData() {
		String data = getIntent().getStringExtra("data");
		String value = getIntent().getStringExtra("value");
		infos = JSON.parseArray(data, Info2.class);
		// The loop does not break, so when several items share the text the last one is selected,
		// e.g. matches at 1 and 4 give 4.
		for (int i = 0; i < infos.size(); i++) {
			// A null value extra matches nothing, because equals(null) is false.
			if (infos.get(i).getText().equals(value)) {
				checkedPosition = i;
			}
		}
		initListView();
	}
	
	private void initListView() {
		SingleChooseListAdapter adapter = new SingleChooseListAdapter();
		lv_content.setAdapter(adapter);
		lv_content.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		checkedPosition = position;
		// notifyDataSetChanged makes getView run again for the visible rows, which unticks the old
		// row and ticks the new one.
		SingleChooseListAdapter adapter = (SingleChooseListAdapter) parent.getAdapter();
		adapter.notifyDataSetChanged();
	}
	
	@Event(R.id.tv_confirm)
	private void confirm(View v) {
		Intent intent = new Intent();
		// Both the display text and the separate value of the selected item go back to the caller.
		intent.putExtra("text", infos.get(checkedPosition).getText());
		intent.putExtra("value", infos.get(checkedPosition).getValue());
		setResult(RESULT_OK,intent);
		finish();
		
	}

	private void initTitle() {
		tv_title.setText("选择城市");
	}
	
	/**
	 * 不能实现复用，需要改进
	 *
	 */
	private class SingleChooseListAdapter extends BaseAdapter {
		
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
			// Recycled rows reuse the holder stored in their tag; new rows get a fresh holder.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_edit_chose, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
			}
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.cb_content = (CheckBox) convertView.findViewById(R.id.cb_content);
			Info2 info = infos.get(position);
			holder.tv_content.setText(info.getText());
			// Set on every bind because a recycled view still carries the previous row's tick.
			holder.cb_content.setChecked(position == checkedPosition);
			return convertView;
		}
	}
	
	private class ViewHolder {
		TextView tv_content;
		CheckBox cb_content;
	}
}
