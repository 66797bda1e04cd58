/*
 * Tests the map screen used to set a position, both for an estate from the task's info tab and for
 * a building from its detail screen, where the other buildings are shown as well. Each test opens
 * the map, moves the marker with a map tap or a point-of-interest tap, and leaves. It then hands
 * the result back with handBack and checks that the caller's confirm button passes the new
 * latitude and longitude to the submit screen. The last test checks that when loading the other
 * buildings is refused or fails, only the building's own marker remains.
 */
package com.elletix.funsoso;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.elletix.funsoso.activity.BuildingDetailActivity;
import com.elletix.funsoso.activity.MapActivity;
import com.elletix.funsoso.activity.MyTaskDetailActivity;
import com.elletix.funsoso.activity.ProjectSubmitActivity;
import com.elletix.funsoso.fragment.ProjectInfoFragment;

import org.junit.Test;

import java.util.List;

/** Mark the estate's or a building's position on the map. */
public class MapTest extends SurveyTestBase {

    @Test
    public void estatePointTappedOnTheMapGoesToTheSubmit() {
        MyTaskDetailActivity task = openTask("e1");
        grantLocationPermissions();
        ProjectInfoFragment info = infoTab(task);
        find(info, R.id.bt_map).performClick();
        MapActivity activity = next(task, MapActivity.class);
        BaiduMap map = baiduMap(activity);
        // Exactly one marker, placed at the estate's stored point, with the map opened at zoom 18.
        assertEquals(1, map.getMarkers().size());
        assertMarkerAt(39.916, 116.406, map.getMarkers().get(0));
        assertEquals(18f, map.getMapStatus().zoom, 0);

        // A map tap moves the single marker instead of adding a second one, unlike the show-only
        // map in GetTaskTest.
        map.performMapClick(new LatLng(39.9171, 116.4077));
        assertEquals(1, map.getMarkers().size());
        assertMarkerAt(39.9171, 116.4077, map.getMarkers().get(0));
        activity.findViewById(R.id.back).performClick();
        // Leaving gives result code 1, with the coordinates as strings in the result intent.
        assertEquals(1, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("39.9171", result.getStringExtra("lat"));
        // The task screen receives the result before confirming, so the submit intent carries
        // 39.9171 and 116.4077 rather than the stored point.
        handBack(task, activity);

        find(info, R.id.bt_confirm).performClick();
        Intent submit = shadowOf(task).getNextStartedActivity();
        assertEquals(ProjectSubmitActivity.class.getName(), submit.getComponent().getClassName());
        assertEquals("39.9171", submit.getStringExtra("lat"));
        assertEquals("116.4077", submit.getStringExtra("lng"));
    }

    @Test
    public void buildingMapShowsTheOtherBuildingsAndAPoiMovesTheMarker() {
        BuildingDetailActivity building = openBuilding(openTask("e1"), 0).get();
        grantLocationPermissions();
        building.findViewById(R.id.bt_map).performClick();
        MapActivity activity = next(building, MapActivity.class);
        BaiduMap map = baiduMap(activity);
        // The other buildings arrive after the map opens, so the test waits until there is more
        // than the own marker.
        waitUntil(() -> map.getMarkers().size() > 1);
        List<Marker> markers = map.getMarkers();
        // b1 itself plus the 15 other buildings of e1
        assertEquals(16, markers.size());
        // The first marker is the building itself, drawn with icon_label; the others use
        // icon_markb.
        Marker own = markers.get(0);
        assertEquals(R.drawable.icon_label, own.getIcon().getResourceId());
        assertMarkerAt(39.915, 116.405, own);
        assertEquals(R.drawable.icon_markb, markers.get(1).getIcon().getResourceId());
        assertMarkerAt(39.915, 116.4055, markers.get(1));
        assertEquals(R.drawable.icon_markb, markers.get(15).getIcon().getResourceId());

        // A point-of-interest tap moves the own marker and adds none, so the count stays at 16.
        map.performMapPoiClick(new MapPoi(new LatLng(39.9152, 116.4052)));
        assertEquals(16, map.getMarkers().size());
        assertMarkerAt(39.9152, 116.4052, own);
        // The back key gives the same result code as the back button.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(activity).getResultCode());
        handBack(building, activity);

        building.findViewById(R.id.bt_confirm).performClick();
        Intent submit = shadowOf(building).getNextStartedActivity();
        assertEquals("39.9152", submit.getStringExtra("lat"));
        assertEquals("116.4052", submit.getStringExtra("lng"));
    }

    @Test
    public void buildingMarkersShowTheServerRefusalOrAFailedRequest() {
        BuildingDetailActivity building = openBuilding(openTask("e1"), 0).get();
        grantLocationPermissions();
        refuseRequests();
        building.findViewById(R.id.bt_map).performClick();
        MapActivity refused = next(building, MapActivity.class);
        awaitDialog("登录已失效，请重新登录！");
        // The alert is shown, and only the building's own marker stays on the map.
        assertEquals(1, baiduMap(refused).getMarkers().size());

        failRequests();
        building.findViewById(R.id.bt_map).performClick();
        MapActivity failed = next(building, MapActivity.class);
        awaitDialog("数据加载失败！");
        assertEquals(1, baiduMap(failed).getMarkers().size());
    }
}
