/*
 * Baidu map screen for marking one position. The intent may carry lat and lng strings, which place
 * a marker and zoom to it, and a flag. Flag 1 also loads building markers by eid and bid; flag 2
 * turns off map taps, so the marker cannot be moved. Tapping the map or a point of interest moves
 * the single marker and overwrites lat and lng. Pressing the back arrow or the back key returns
 * these values with result code 1. A location client refreshes the user's position every five
 * seconds, and the first fix centers the map when no starting position was given.
 */
package com.elletix.funsoso.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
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
import com.elletix.funsoso.bean.BuildingMapInfo;
import com.elletix.funsoso.utils.DialogUtil;
import com.elletix.funsoso.utils.HttpUtil;

import java.util.List;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_map)
public class MapActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {


    @ViewInject(R.id.rg_map)
    private RadioGroup rg_map;
    @ViewInject(R.id.tv_title)
    private TextView tv_title;
    @ViewInject(R.id.mv)
    private MapView mv;

    /**
     * Taken from mv in initMap. It must exist before getPutData, which adds the marker and
     * overlays to it.
     */
    private BaiduMap mBaiduMap;
    private LocationClient mLocClient;
    /**
     * The single movable position marker, created on first use by setMarkerPosition.
     */
    private Marker marker;
    /**
     * Stays false until the first location fix arrives; location() does nothing before then.
     */
    private boolean isLocationSuccess;
    /**
     * lat and lng start from the intent and are replaced by map taps. They are returned as they
     * are, so they can be null if nothing was given or tapped.
     */
    private String lat;
    private String lng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * initMap runs first because getPutData and initEvent both use mBaiduMap.
     */
    private void init() {
        initTitle();
        initMap();
        getPutData();
        initEvent();
    }

    private void initMap() {
        mBaiduMap = mv.getMap();
        //开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        //定位初始化
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(new MyLocationListener());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);//打开gps
        // bd09ll is Baidu's latitude/longitude system, the same one the map uses, so fixes and
        // markers line up.
        option.setCoorType("bd09ll");//设置坐标类型
        // Requests a new fix every 5000 ms instead of once.
        option.setScanSpan(5000);

        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch(checkedId){
            case R.id.rb_normal:
                mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                break;
            case R.id.rb_satellite:
                mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                break;
        }
    }

    /**
     * 设置标注点位置
     * @param latLng
     */
    private void setMarkerPosition(LatLng latLng){
        // Reusing the existing marker keeps exactly one position marker on the map.
        if(marker != null){
            marker.setPosition(latLng);
        }
        else{
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_label);
            OverlayOptions option = new MarkerOptions().position(latLng).icon(bitmap);
            marker = (Marker) mBaiduMap.addOverlay(option);

            // Keeps the position marker drawn above any building markers.
            marker.setToTop();
        }
    }

    private void initEvent() {
        rg_map.setOnCheckedChangeListener(this);
        //只有flag不为2时，才设置地图点击事件
        if(getIntent().getIntExtra("flag",-1) != 2) {
            mBaiduMap.setOnMapClickListener(new MapClickListener());
        }
    }

    @Event({R.id.iv_position,R.id.back})
    private void click(View v){
        switch (v.getId()){
            case R.id.iv_position:
                location();
                break;
            case R.id.back:
                setResultData();
               finish();
                break;
        }
    }

    /**
     * 定位
     */
    private void location(){
        // Moves the map center to the latest fix without changing the zoom level.
        if(isLocationSuccess) {
            MyLocationData myLocationData = mBaiduMap.getLocationData();
            double latitude = myLocationData.latitude;
            double longitude = myLocationData.longitude;
            LatLng ll = new LatLng(latitude, longitude);
            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(ll);
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        }

    }

    /**
     * 返回结果数据
     */
    private void setResultData(){
        Intent intent = new Intent();
            intent.putExtra("lat",lat);
            intent.putExtra("lng",lng);
        // Result code 1 carries whatever lat and lng hold at the moment of leaving.
        setResult(1,intent);
    }

    /**
     * 获取自己需要的数据
     */
    private void getPutData() {
        Intent intent = getIntent();
        lat = intent.getStringExtra("lat");
        lng = intent.getStringExtra("lng");
        // Both values must be non-empty and numeric, because parseDouble is applied to each.
        if(!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)){
           LatLng latLng = new LatLng(Double.parseDouble(lat),Double.parseDouble(lng));
           setMarkerPosition(latLng);

            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(latLng);
            //设置zoom
            builder.zoom(18.0f);

            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        }

        int flag = intent.getIntExtra("flag",-1);
        // Building markers are fetched only for flag 1; the eid and bid extras may be null if not
        // passed.
        if(flag == 1){
            String eid = intent.getStringExtra("eid");
            String bid = intent.getStringExtra("bid");
            //获取数据 显示标注
            getBuilding(eid,bid);
        }

    }

    /**
     * 获取楼栋数据
     * @param eid
     * @param bid
     */
    private void getBuilding(String eid, String bid) {
        // The dialog is held locally and closed in onFinished, whatever the outcome.
        final ProgressDialog progressDialog = DialogUtil.getProgressDialog(this,"数据加载中，请稍后...");
        progressDialog.show();
        HttpUtil.http().getBuildMap(getApplicationContext(), bid, eid, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject object = JSON.parseObject(result);
                boolean success = object.getBooleanValue("Success");
                String message = object.getString("Message");
                if(success){
                    List<BuildingMapInfo> data = JSON.parseArray(object.getString("Data"), BuildingMapInfo.class);
                    showBuildingMark(data);
                }
                else {
                    DialogUtil.alertDialogTwo(MapActivity.this,message);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                DialogUtil.alertDialogTwo(MapActivity.this,"数据加载失败！");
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

    /**
     * 显示标注信息
     */
    private void showBuildingMark(List<BuildingMapInfo> data){
        if(data != null && data.size() > 0){

            // A single bitmap descriptor is shared by all building markers.
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_markb);
            for(BuildingMapInfo info : data){
                String lat = info.getLat();
                String lng = info.getLng();

                int type = info.getType();

                if(!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)){
                    // Entries of type 1 and entries missing a coordinate are skipped. These
                    // markers are not tracked, so map taps never move them.
                    if(type != 1){
                       OverlayOptions option = new MarkerOptions().position(new LatLng(Double.parseDouble(lat),
                               Double.parseDouble(lng))).icon(bitmap);
                        mBaiduMap.addOverlay(option);
                    }
                }
            }
        }
    }

    /**
     * 初始化头部标题
     */
    private void initTitle() {
        tv_title.setText("查勘标点");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key other than back keeps its default handling. Back returns the result the same way
        // the back arrow does.
        if(keyCode != KeyEvent.KEYCODE_BACK){
            return super.onKeyDown(keyCode, event);
        }
        setResultData();
        finish();
        return false;
    }
    /**
     * 地图点击设置进件位置
     */
    private class MapClickListener implements BaiduMap.OnMapClickListener {

        @Override
        public void onMapClick(LatLng latLng) {
            //移动标注
            lat = "" + latLng.latitude;
            lng = "" + latLng.longitude;
            setMarkerPosition(latLng);
        }

        @Override
        public boolean onMapPoiClick(MapPoi mapPoi) {
            //移动标注
           lat = "" + mapPoi.getPosition().latitude;
            lng = "" + mapPoi.getPosition().longitude;
            setMarkerPosition(mapPoi.getPosition());
            return false;
        }
    }

    /**
     * 定位监听
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // map view 销毁后不在处理新接收的位置
            if (location == null || mv == null)
                return;
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);

            // Acts only on the first fix. It centers on the user when no starting position was
            // given; otherwise the view stays on the marker.
            if(!isLocationSuccess){
                isLocationSuccess = true;

                if(TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng)){
                    location();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The map view is destroyed and location updates stopped before mv is cleared, which the
        // location listener then checks.
        mv.onDestroy();
        mLocClient.stop();
        mBaiduMap.setMyLocationEnabled(false);
        mv = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs the activity's resume and pause calls forwarded to it.
        mv.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mv.onPause();
    }
}
