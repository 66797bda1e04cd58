/*
 * Lets the user mark a point on a Baidu map, list existing stores of a chosen type within a chosen
 * radius of it, and go on to a form for adding a new store at that point. Setup fetches the store
 * types, and only when that succeeds is the location listener registered. Its first fix centres
 * the map, drops the pin, picks default type and radius and runs a search. Map taps move the pin
 * and the stored coordinates; a search redraws result markers plus the pin; adding opens the
 * submit screen, whose RESULT_OK return closes this one. The coordinate strings, type and radius
 * codes and the single pin are state shared by these paths.
 */
package com.elletix.funsoso.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.elletix.funsoso.BaseActivity;
import com.elletix.funsoso.R;
import com.elletix.funsoso.bean.AgentPositionInfo;
import com.elletix.funsoso.bean.Info2;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;
import com.elletix.funsoso.utils.ScreenUtil;
import com.elletix.funsoso.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 任务地图
 * 添加代理任务（触发）
 */
@ContentView(R.layout.activity_add_agent_task)
public class AddAgentTaskActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, BaiduMap.OnMarkerClickListener {
    @ViewInject(R.id.mv)
    private MapView mv;
    @ViewInject(R.id.tv_title)
    private TextView tv_title;
    @ViewInject(R.id.rg_map)
    private RadioGroup rg_map;
    @ViewInject(R.id.tv_type)
    private TextView tv_type;
    @ViewInject(R.id.tv_radius)
    private TextView tv_radius;
    private BaiduMap mBaiduMap;
    private LocationClient mLocClient;
    /**
     * Set true by the first location callback; location() does nothing until then, so the
     * my-location data it reads has been filled at least once.
     */
    private boolean isOnce;// 首次定位使用
    /**
     * Both popups are built on first open and then reused, so their size and adapter are fixed at
     * that moment.
     */
    private PopupWindow optionType, optionRadius;// 门店类型、周边范围弹窗
    // Empty until the store types load, so the drop-down and the new store screen get an empty
    // list, not null, when the request fails.
    private List<Info2> typeInfos = new ArrayList<>(), radiusInfo;
    /**
     * Decimal strings of the marked point; null or empty means no point yet. Written by the first
     * fix, a map tap or a POI tap, and both query() and addAgent() refuse to run unless both are
     * set.
     */
    private String lat, lng;// 纬度 经度
    /**
     * Codes taken from Info2.getValue() and sent to searchBrokerage; null until picked in a popup
     * or defaulted by the first location fix.
     */
    private String type, radius;// 门店类型代码、周边范围代码
    /**
     * Created in loadTypeData() and shown again by query() without a null check, so loadTypeData()
     * must have run before any search.
     */
    private ProgressDialog progressDialog;
    /**
     * The one pin for the chosen point; setMarkerPosition() moves it if present or creates it if
     * null.
     */
    private Marker marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Type loading comes last because its success callback registers the location listener,
        // which in turn triggers the first search.
        init();
    }

    /**
     * 程序入口
     */
    private void init() {
        initTitle();// 标题
        initMap();// 地图
        initEvent();
        loadTypeData();// 门店类型
    }

    private void initEvent() {
        rg_map.setOnCheckedChangeListener(this);
    }

    private void initMap() {
        mBaiduMap = mv.getMap();
        mBaiduMap.setMyLocationEnabled(true);
        mBaiduMap.setOnMapClickListener(new MapClickListener());
        mBaiduMap.setOnMarkerClickListener(this);
        mLocClient = new LocationClient(this); // 声明LocationClient类
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // With a 5000 ms span the client keeps reporting fixes every five seconds; each one
        // refreshes the blue dot, but only the first moves the map.
        option.setScanSpan(5000);
        mLocClient.setLocOption(option);
        mLocClient.start();// 开启定位
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        tv_title.setText("新增门店");
        // The radius choices are fixed here; index 2, "500m" with code "500", is the default
        // picked after the first fix.
        radiusInfo = new ArrayList<>();
        radiusInfo.add(new Info2("100m", "100"));
        radiusInfo.add(new Info2("300m", "300"));
        radiusInfo.add(new Info2("500m", "500"));
        radiusInfo.add(new Info2("1000m", "1000"));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_normal:// 普通地图
                mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                break;
            case R.id.rb_satellite:// 卫星地图
                mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two popup lists share this listener and are told apart by the ids given in
        // optionType() and optionRadius().
        switch (parent.getId()) {
            case R.id.lv_content://门店类型
                tv_type.setText(typeInfos.get(position).getText());
                type = typeInfos.get(position).getValue();
                optionType.dismiss();
                break;
            case R.id.lv_aera:// 周边范围
                tv_radius.setText(radiusInfo.get(position).getText());
                radius = radiusInfo.get(position).getValue();
                optionRadius.dismiss();
                break;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only search-result markers carry an "info" bundle, so tapping the user's own pin shows
        // nothing; returning false leaves the map's default handling in place.
        Bundle extraInfo = marker.getExtraInfo();
        if (extraInfo != null) {
            AgentPositionInfo info = extraInfo.getParcelable("info");
            new AlertDialog.Builder(this).setMessage("门店名称：" + info.getName() + "\r\n" + "\r\n" + "地址：" + info.getAddress()).create().show();
            // 置于顶层
            marker.setToTop();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the startActivityForResult call in addAgent().
        if (requestCode == 0 && resultCode == RESULT_OK) {// 提交成功后关闭当前页面
            finish();
        }
    }

    /**
     * 地图点击定位到自己的位置
     */
    private void location() {
        // Before the first fix there is no location data to read, so the button is ignored.
        if (isOnce) {// 显示自己的位置
            // 获取当前定位数据
            MyLocationData locationData = mBaiduMap.getLocationData();
            double latitude = locationData.latitude;
            double longitude = locationData.longitude;
            LatLng ll = new LatLng(latitude, longitude);
            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(ll);
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        }
    }

    @Event({R.id.back/*返回*/, R.id.tv_type/*门店类型*/, R.id.tv_radius/*周边范围*/, R.id.tv_query/*查询*/, R.id.iv_position/*地图定位*/, R.id.bt_add/*添加新门店*/})
    private void click(View v) {
        switch (v.getId()) {
            case R.id.tv_type:
                showTypeList();
                break;
            case R.id.tv_radius:
                // Built lazily so tv_type has been laid out and has a real width when the popup
                // takes it.
                if (optionRadius == null) {
                    optionRadius();
                }
                optionRadius.showAsDropDown(tv_radius, 0, 0);
                break;
            case R.id.tv_query:
                query();
                break;
            case R.id.iv_position:
                location();
                break;
            case R.id.bt_add:
                addAgent();
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * 添加新代理
     */
    private void addAgent() {
        // A point must be marked first; type and radius are not needed to add a store, only to
        // search.
        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
            new AlertDialog.Builder(this).setMessage("您确认新增的门店没有与其他门店重复吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getApplicationContext(), SubmitAddAgentTaskActivity.class);
                    // The whole type list goes along as JSON text; if loading failed it is the
                    // initial empty list.
                    intent.putExtra("typeInfo", JSON.toJSONString(typeInfos));
                    intent.putExtra("lat", lat);
                    intent.putExtra("lng", lng);
                    startActivityForResult(intent, 0);
                }
            }).setNegativeButton("取消", null).create().show();
        } else {
            ToastUtil.showToast(getApplicationContext(), "请先在地图上标注门店位置!", Gravity.CENTER);
        }
    }

    /**
     * 查询门店
     */
    private void query() {
        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
            // Checks run in order: point, then type, then radius, and only the first missing one
            // is reported.
            if (TextUtils.isEmpty(type)) {
                ToastUtil.showToast(getApplicationContext(), "请选择门店类型！", Gravity.CENTER);
            } else if (TextUtils.isEmpty(radius)) {
                ToastUtil.showToast(getApplicationContext(), "请选择周边范围！", Gravity.CENTER);
            } else {// 查询
                progressDialog.show();
                HttpUtil.http().searchBrokerage(getApplicationContext(), radius, type, lat, lng, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        JSONObject object = JSON.parseObject(result);
                        boolean success = object.getBooleanValue("Success");
                        if (success) {
                            // clear() removes every overlay, the pin included, which is why marker
                            // is reset to null below before the pin is drawn again.
                            mBaiduMap.clear();
                            List<AgentPositionInfo> infos = JSON.parseArray(object.getString("Data"), AgentPositionInfo.class);
                            for (AgentPositionInfo info : infos) {
                                String lat = info.getLat();
                                String lng = info.getLng();
                                // Results without both coordinates are skipped; non-empty values
                                // must parse as doubles or parseDouble throws.
                                if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
                                    // 构建Marker图标
                                    BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_markb);
                                    // 构建MarkerOption，用于在地图上添加Marker
                                    OverlayOptions option = new MarkerOptions().position(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng))).icon(bitmap);
                                    // 在地图上添加Marker，并显示
                                    Marker marker = (Marker) mBaiduMap.addOverlay(option);
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("info", info);
                                    // The bundle under key "info" is what onMarkerClick reads back
                                    // to show name and address.
                                    marker.setExtraInfo(bundle);
                                }
                            }
                            // The old Marker was removed by clear(), so dropping the reference
                            // makes setMarkerPosition add a new one instead of moving a detached
                            // overlay.
                            marker = null;
                            // Uses the activity's fields through the outer this, since the loop
                            // locals lat and lng shadow them inside this callback.
                            setMarkerPosition(new LatLng(Double.parseDouble(AddAgentTaskActivity.this.lat), Double.parseDouble(AddAgentTaskActivity.this.lng)));
                        }
                        // The server message is shown whether Success was true or false.
                        ToastUtil.showToast(getApplicationContext(), object.getString("Message"), Gravity.CENTER);
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Errors and cancellations leave the previous markers on the map because
                        // clear() only runs on success.
                        DialogUtil.alertDialogOne(AddAgentTaskActivity.this, "数据加载失败");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        DialogUtil.alertDialogOne(AddAgentTaskActivity.this, "数据加载失败");
                    }

                    @Override
                    public void onFinished() {
                        progressDialog.dismiss();
                    }
                });
            }
        } else {
            ToastUtil.showToast(getApplicationContext(), "请先在地图上标注门店位置！", Gravity.CENTER);
        }
    }

    /**
     * 选择门店类型
     */
    private void showTypeList() {
        if (optionType == null) {
            optionType();
        }
        optionType.showAsDropDown(tv_type, 0, 0);
    }

    /**
     * 门店类型
     */
    private void optionType() {
        ListView convertView = new ListView(getApplicationContext());
        convertView.setId(R.id.lv_content);
        convertView.setOnItemClickListener(this);
        convertView.setAdapter(new TypeListAdapter(typeInfos));
        // Width matches the type field, height is a third of the screen; focusable lets a tap
        // outside dismiss it.
        optionType = new PopupWindow(convertView, tv_type.getWidth(), ScreenUtil.getInstance().screenHeight(this) / 3);
        optionType.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_bg_1));
        optionType.setFocusable(true);
    }

    /**
     * 周边范围
     */
    private void optionRadius() {
        ListView convertView = new ListView(getApplicationContext());
        convertView.setId(R.id.lv_aera);
        convertView.setOnItemClickListener(this);
        convertView.setAdapter(new TypeListAdapter(radiusInfo));
        // Also sized from tv_type so both drop-downs have the same width.
        optionRadius = new PopupWindow(convertView, tv_type.getWidth(), ScreenUtil.getInstance().screenHeight(this) / 3);
        optionRadius.setBackgroundDrawable(getResources().getDrawable(R.drawable.et_bg_1));
        optionRadius.setFocusable(true);
    }

    /**
     * 加载门店类型
     */
    private void loadTypeData() {
        if (progressDialog == null) {
            progressDialog = DialogUtil.getProgressDialog(this, "数据加载中，请稍后...");
        }
        progressDialog.show();
        HttpUtil.http().getBrokerageType(getApplicationContext(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject object = JSON.parseObject(result);
                boolean success = object.getBooleanValue("Success");
                if (success) {
                    // Replaces the empty initial list with the server's types; the first entry
                    // becomes the default type after the first fix.
                    typeInfos = JSON.parseArray(object.getString("Data"), Info2.class);
                    // Registered only here, so if type loading fails no fix is ever handled: the
                    // map is not centred and no automatic search runs.
                    mLocClient.registerLocationListener(new MyLocationListener());// 注册监听函数
                } else {
                    DialogUtil.alertDialogTwo(AddAgentTaskActivity.this, object.getString("Message"));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                DialogUtil.alertDialogTwo(AddAgentTaskActivity.this, "数据加载失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                DialogUtil.alertDialogTwo(AddAgentTaskActivity.this, "数据加载失败");
            }

            @Override
            public void onFinished() {
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // mv is set to null after the view is destroyed; the location listener checks it to drop
        // fixes that arrive later.
        mv.onDestroy();
        mLocClient.stop();
        mBaiduMap.setMyLocationEnabled(false);// 关闭定位图层
        mv = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mv.onResume();// 在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
    }

    @Override
    protected void onPause() {
        super.onPause();
        mv.onPause();// 在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
    }

    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // map view 销毁后不在处理新接收的位置
            if (location == null || mv == null) {
                return;
            }
            // Every fix updates the my-location layer, including the accuracy radius from the fix.
            MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
                    .latitude(location.getLatitude()).longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);// 设置定位数据
            // Only the first fix after registration does the centring and default setup.
            if (!isOnce) {
                isOnce = true;
                // If the user tapped a point before the first fix arrived, that choice is kept and
                // no automatic search runs.
                if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng)) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    LatLng ll = new LatLng(latitude, longitude);
                    MapStatus.Builder builder = new MapStatus.Builder();
                    // Zoom 18 is applied only here; the position button later recentres without
                    // changing zoom.
                    builder.target(ll).zoom(18.0f);// 设置地图中心点以及缩放级别
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                    setMarkerPosition(ll);
                    // Stored as strings by concatenation, for example 31.2304 becomes "31.2304",
                    // the form query() and the submit screen use.
                    lat = "" + latitude;
                    lng = "" + longitude;
                    // 门店类型
                    tv_type.setText(typeInfos.get(0).getText());
                    type = typeInfos.get(0).getValue();
                    // 周边范围（默认500米）
                    tv_radius.setText(radiusInfo.get(2).getText());
                    radius = radiusInfo.get(2).getValue();
                    // With point, type and radius now set, the search passes all three checks and
                    // runs at once.
                    query();// 查询
                }
            }
        }
    }

    private class MapClickListener implements BaiduMap.OnMapClickListener {

        @Override
        public void onMapClick(LatLng latLng) {
            // Tapping empty map moves the pin and the stored point but does not search again; the
            // user must press query.
            lat = "" + latLng.latitude;
            lng = "" + latLng.longitude;
            setMarkerPosition(latLng);
        }

        @Override
        public boolean onMapPoiClick(MapPoi mapPoi) {
            // A tap on a map POI is handled the same way, using the POI's position; returning
            // false leaves the map's own POI handling in place.
            lat = "" + mapPoi.getPosition().latitude;
            lng = "" + mapPoi.getPosition().longitude;
            setMarkerPosition(mapPoi.getPosition());
            return false;
        }
    }

    /**
     * 设置标注点位置
     *
     * @param latLng
     */
    private void setMarkerPosition(LatLng latLng) {
        // Reusing the existing Marker keeps a single pin on the map instead of adding one per tap.
        if (marker != null) {
            marker.setPosition(latLng);
        } else {
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_label);
            OverlayOptions option = new MarkerOptions().position(latLng).icon(bitmap);
            marker = (Marker) mBaiduMap.addOverlay(option);
        }
    }

    /**
     * 下拉列表适配器
     */
    private class TypeListAdapter extends BaseAdapter {
        private List<Info2> infos;

        public TypeListAdapter(List<Info2> infos) {
            this.infos = infos;
        }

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
            // Item ids are not used by the click handler, which works by position, so 0 is
            // returned for all.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_drop_tv, null);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The TextView is looked up again on every call even when the holder is reused, so the
            // holder only carries the last lookup.
            holder.tv_text = (TextView) convertView.findViewById(R.id.tv_text);
            holder.tv_text.setText(infos.get(position).getText());
            return convertView;
        }
    }

    private class ViewHolder {
        TextView tv_text;
    }
}
