package com.dravotec.petnfans.activity.community;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.util.PetUtils;
import com.dravotec.petnfans.util.StringUtils;
import com.dravotec.petnfans.util.ToastUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyFriendActivity extends BaseActivity implements OnMapReadyCallback {

    private static final int FRIEND_ZOOM = 11;

    private GoogleMap map;
    private final ArrayList<MarkerInfo> friendMarkers = new ArrayList<>();

    public NearbyFriendActivity() {
        super(R.string.activity_community_friend_nearby);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_friend);
        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.rootView));
        map = null;
        friendMarkers.clear();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                for (MarkerInfo info : friendMarkers) {
                    if (info.getSubtitle().equals(marker.getId())) {
                        Intent intent = new Intent(context, CommunityUserProfile.class);
                        intent.putExtra("json", info.getJson().toString());
                        startActivity(intent);
                        return;
                    }
                }
            }
        });
        loadFriends();
    }

    private void loadFriends() {
        RequestParams params = new RequestParams();
        params.put("user_id", UserPreferences.getUserId(context));
        params.put("mode", "get_friend_list");
        params.put("app_id", "2");
        new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onResult(JSONObject obj) {
                if (destroyed || map == null) {
                    return;
                }
                try {
                    showFriends(obj.getJSONArray("content"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String errorMsg) {
                if (!destroyed) {
                    ToastUtil.showToast(context, R.string.warning_no_record);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!destroyed) {
                    ToastUtil.showToast(context, R.string.warning_network_problem);
                }
            }
        }).post(params);
    }

    private void showFriends(JSONArray friends) throws JSONException {
        LatLng first = null;
        for (int i = 0; i < friends.length(); i++) {
            JSONObject friend = friends.getJSONObject(i);
            Location location;
            try {
                location = PetUtils.getRegionLocation(Integer.parseInt(friend.optString("location").trim()), context);
            } catch (NumberFormatException e) {
                continue;
            }
            if (location == null) {
                continue;
            }
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            Marker marker = map.addMarker(new MarkerOptions().position(position)
                    .title(StringUtils.decode(friend.getString("nickname"))));
            friendMarkers.add(new MarkerInfo(marker, friend.getString("user_id"), friend, marker.getId()));
            if (first == null) {
                first = position;
            }
        }
        if (first == null) {
            ToastUtil.showToast(context, R.string.warning_no_record);
            return;
        }
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(first, FRIEND_ZOOM));
    }
}
