/*
 * Runs the main map screen: an osmdroid MapView with offline or online tiles, the device's
 * position and compass arrow, saved places and tracks from Realm, a track being recorded or drawn
 * by hand, and group teammates with push-to-talk audio. Start-up runs onCreate, then the privacy
 * screen or init, then map() once location permission is granted. The bound ServiceBackground
 * sends positions, teammate lists and audio events as local broadcasts that LocalBroadcastReceiver
 * routes into this class, and it is called back for group and audio actions. Data is stored in
 * WGS84 and converted for display while isMarsCoordinate is set, and layerTypeClick re-projects
 * every overlay when that flag flips.
 */
package red.lilu.outmap;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.common.collect.Sets;
import com.google.common.collect.Sets.SetView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.joda.time.LocalDateTime;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;

/**
 * Takes compass readings as a SensorEventListener and dialog button presses as a
 * BsdfInfo.Listener; each dialog is created with one of the REQUEST_CODE_INFO_* values, which
 * comes back as the buttonId in onDialogFragmentTipButtonClick.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener, BsdfInfo.Listener {
    /**
     * Name of the SharedPreferences file opened in onCreate; every P_* key below lives in that
     * file, and the map values among them (zoom, centre, layer id, coordinate flag) are written as
     * strings and parsed back with Double.valueOf, Integer.valueOf or Boolean.valueOf.
     */
    public static final String P = "P";
    // 地图图层Id偏好设置
    public static final String P_MAP_LAYER_ID = "P_MAP_LAYER_ID";
    // 是否为火星坐标偏好设置
    public static final String P_MAP_IS_MARS_COORDINATE = "P_MAP_IS_MARS_COORDINATE";
    // 地图缩放级别偏好设置
    public static final String P_MAP_ZOOM = "P_MAP_ZOOM";
    // 地图中心经度偏好设置
    public static final String P_MAP_LON = "P_MAP_LON";
    // 地图中心纬度偏好设置
    public static final String P_MAP_LAT = "P_MAP_LAT";
    // 地图瓦片缩放倍率偏好设置
    public static final String P_MAP_SCALE = "P_MAP_SCALE";
    // 正在记录的轨迹Id偏好设置
    public static final String P_TRACK_UUID = "P_TRACK_UUID";
    // 是否显示隐私政策偏好设置
    public static final String P_SHOW_PRIVACY_POLICY = "P_SHOW_PRIVACY_POLICY";
    // 通行伙伴后台根地址偏好设置
    public static final String P_API_URL = "P_API_URL";
    // 版本代码偏好设置
    public static final String P_VERSION_CODE = "P_VERSION_CODE";
    // 新版本安装包地址偏好设置
    public static final String P_APK_URL = "P_APK_URL";
    // 用户Id偏好设置
    public static final String P_USER_ID = "P_USER_ID";
    // 组Id偏好设置
    public static final String P_GROUP_ID = "P_GROUP_ID";
    // 用户名称偏好设置
    public static final String P_USER_NAME = "P_USER_NAME";
    // 调试用Tag
    private static final String T = "调试";
    // 权限请求码==================================================================================
    // 定位权限请求码
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 1;
    // 录音权限请求码
    private static final int REQUEST_CODE_PERMISSION_RECORD_AUDIO = 2;
    // 弹窗请求码===================================================================================
    private static final int REQUEST_CODE_INFO_LOCATION_EXPLANATION = 11;
    /**
     * Dialog ids 11 to 15 are handed to BsdfInfo.newInstance and return only through
     * onDialogFragmentTipButtonClick; the 20s codes go to startActivityForResult and return
     * through onActivityResult, and codes 1 and 2 return through onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_INFO_LOCATION_DENIED = 12;
    private static final int REQUEST_CODE_INFO_BATTERY_OPTIMIZATIONS = 13;
    private static final int REQUEST_CODE_INFO_RECORD_AUDIO_EXPLANATION = 14;
    private static final int REQUEST_CODE_INFO_RECORD_AUDIO_DENIED = 15;
    // 电池优化设置请求码
    private static final int REQUEST_CODE_ACTIVITY_BATTERY_OPTIMIZATIONS = 20;
    // 地点修改请求码
    private static final int REQUEST_CODE_ACTIVITY_PLACE_REPLACE = 21;
    // 轨迹修改请求码
    private static final int REQUEST_CODE_ACTIVITY_TRACK_REPLACE = 22;
    // 列表请求码
    public static final int REQUEST_CODE_ACTIVITY_LIST = 23;
    // 显示隐私政策请求码
    public static final int REQUEST_CODE_ACTIVITY_PRIVACY_POLICY = 24;
    // 显示通行伙伴加入请求码
    public static final int REQUEST_CODE_ACTIVITY_GROUP_JOIN = 25;
    // 显示通行伙伴信息请求码
    public static final int REQUEST_CODE_ACTIVITY_GROUP_INFO = 26;
    // 显示版本更新信息请求码
    public static final int REQUEST_CODE_ACTIVITY_UPDATE_INFO = 27;
    // 缩放最大级别
    public static final int MAX_ZOOM_LEVEL = 18;
    // 缩放最小级别
    public static final int MIN_ZOOM_LEVEL = 4;
    // 设备状态栏高度(单位:像素)
    private int statusBarHeight;
    // View========================================================================================
    // 根布局,改变屏幕方向的时候要重设置各个View的位置
    private ConstraintLayout layout_root;
    // 地图
    private MapView mapView;
    // 在线图源,如Google在线或者高德在线地图
    private TilesOverlay onlineLayer;
    // 当前图层是否使用GCJ-02(火星)坐标,需要进行坐标转换
    private Boolean isMarsCoordinate = false;
    // 我的位置标记
    private Marker myLocationMarker = null;
    // 方向指示
    private ImageView image_orientation;
    // 当前位置的经纬度
    private TextView text_lonlat;
    // 当前的海拔高度和误差
    private TextView text_height;
    // 图层选择按钮
    private FloatingActionButton fab_layer;
    // 跟随我的位置按钮,可以长按编辑偏移
    private FloatingActionButton fab_my_location;
    // 跟随队友位置按钮
    private FloatingActionButton fab_group_location;
    // 地图图层选择组
    private LinearLayout layout_layer;
    // 地图图层选择三角形
    private ImageView image_layer_triangle;
    // 地图视角是否跟随我的位置
    private Boolean followMyLocation = false;
    // 跟随我的位置时地图中心相对我的位置的经度偏移量
    private Double followMyLocationOffsetLon = 0.0;
    // 跟随我的位置纬度偏移量
    private Double followMyLocationOffsetLat = 0.0;
    // 跟随队友的位置
    private Boolean followGroupLocation = false;
    // 浮动列表按钮
    private ExtendedFloatingActionButton efab_list;
    // 浮动下载离线地图按钮
    private ExtendedFloatingActionButton efab_offline_map;
    // 浮动应用信息按钮
    private ExtendedFloatingActionButton efab_app_info;
    // 浮动菜单按钮
    private FloatingActionButton fab_menu;
    // 轨迹记录开关
    private SwitchMaterial switch_track;
    // 下载离线地图布局(点击浮动下载离线地图按钮实现)
    private LinearLayout layout_offline;
    // 线段新建编辑布局
    private LinearLayout layout_track_edit;
    // 通行伙伴按钮
    private FloatingActionButton fab_group;
    // 私有变量划分==============================================================================
    // 微信式对讲按钮,不在队伍中时隐藏
    private ImageView image_microphone;
    // 对讲按钮晃动动画
    private ValueAnimator microphoneRockAnimator;
    // 偏好设置
    private SharedPreferences preferences;
    // Realm数据库
    private Realm realm;
    // 本地通知管理对象
    private LocalBroadcastManager broadcastManager;
    // 本地通知接收器
    private LocalBroadcastReceiver localBroadcastReceiver;
    // 后台服务Intent
    private Intent serviceIntent;
    // 后台服务类
    private ServiceBackground service;
    // 震动(录音反馈震动)
    private Vibrator vibrator;
    // 方向传感器
    private SensorManager sensorManager;
    // 设备方向监听
    private OrientationEventListener orientationEventListener;
    // 录音MediaRecorder
    private MediaRecorder audioMediaRecorder;
    // 录音文件
    private File audioRecordFile;
    // 录音时间开始
    private long audioMediaRecorderTimeBegin;
    // 底部控件可能会被导航栏遮挡,要根据导航栏高度调整底部控件位置
    private int navigationBarHeight;
    // 是否处于竖屏头朝下状态
    private Boolean isRotation180 = false;
    // 正在记录的轨迹UUID
    private String recordTrackUuid = "";
    // 只能同一时间编辑某个线段,编辑完成后,移除标记及线段
    private ArrayList<Marker> editTrackMarkerList;
    // 编辑中的标记连线
    private Polyline editTrackPolyline;
    // 正在记录的轨迹线段,记录完成后移除
    private Polyline recordTrackPolyline;
    // 地点-标记映射
    private HashMap<String, Marker> placeMarkerMap = new HashMap<>();
    // 轨迹-线段映射
    private HashMap<String, Polyline> trackPolylineMap = new HashMap<>();
    // 轨迹-标记映射
    private HashMap<String, Marker> trackMarkerMap = new HashMap<>();
    // 后台服务连接
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs once the bind from onStart succeeds; until then service is null, which is why the
        // my-location buttons and the update-info result check it before use.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(T, "服务已经绑定");
            // The cast to LocalBinder holds only because ServiceBackground runs in this process
            // and hands back its own binder, which gives direct access to the service object.
            ServiceBackground.LocalBinder localBinder = (ServiceBackground.LocalBinder) binder;
            service = localBinder.getService();
            // 获得定位信息
            Location location = service.getLocation();
            // The service may have no position yet, so null leaves the display alone. A stored
            // position is passed with isCurrent false, so the height line asks the user to move
            // and the point is not appended to a recording track.
            if (location != null) {
                updateLocation(location, false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(T, "服务解除绑定");
            // Cleared on loss of the connection so the null checks on service see that it is gone.
            service = null;
        }
    };
    // 方向传感器变量
    private float[] accelerometerValues = new float[3];
    /**
     * Latest raw accelerometer and magnetometer samples; onSensorChanged overwrites whichever
     * arrived and recomputes with both, so until each sensor has reported once the other array is
     * still all zeros. rotationMatrixR and orientationValues are output buffers reused on every
     * event.
     */
    private float[] magneticValues = new float[3];
    private float[] rotationMatrixR = new float[9];
    private float[] orientationValues = new float[3];
    // 通行伙伴相关信息==========================================================================
    private Gson gson = new Gson();
    /**
     * Hands out a colour when a teammate is first drawn; updateTeammate keeps it in groupColorMap
     * so the badge and trail of that uuid keep the same colour until the teammate is removed.
     */
    private ColorRandom colorRandom = new ColorRandom();
    // 队友映射
    private HashMap<String, ServiceBackground.GroupUserInfo> groupTeammateMap = new HashMap<>();
    // 队友颜色映射
    private HashMap<String, Integer> groupColorMap = new HashMap<>();
    // 队友标记映射
    private HashMap<String, Marker> groupMarkerMap = new HashMap<>();
    // 队友移动轨迹
    private HashMap<String, Polyline> groupPolylineMap = new HashMap<>();

    /**
     * Joins the tag names in order with single spaces: tags A and B give "A B", and an empty list
     * gives an empty string.
     */
    public static String tagsToText(RealmList<DbTag> tags) {
        ArrayList<String> textList = new ArrayList<>();
        for (DbTag tag : tags) {
            textList.add(tag.getName());
        }
        return TextUtils.join(" ", textList);
    }

    /**
     * 获取状态栏目高度
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        // Looks up the platform's own status_bar_height dimension by name; a result of 0 means the
        // resource is absent, and the height then stays 0 pixels.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * 获取导航栏目的高度
     */
    private int getNavigationBarHeight() {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(getApplicationContext());
        // A device with a hardware menu key is treated as having no on-screen navigation bar, so
        // the height stays 0 even when the dimension resource exists.
        boolean hasPermanentMenuKey = viewConfiguration.hasPermanentMenuKey();
        int navigationBarHeight = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0 && !hasPermanentMenuKey) {
            navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return navigationBarHeight;
    }

    /**
     * Converts dp to pixels and truncates: with density 2.75, getDp(8) is 22 and getDp(6) is 16.5
     * cut down to 16.
     */
    private int getDp(int value) {
        return (int) (getResources().getDisplayMetrics().density * value);
    }

    /**
     * 屏幕方向改变时调整各控件位置
     */
    private void screenOrientationUpdate(int rotation) {
        Log.d(T, "屏幕Surface角度:" + rotation);
        // The width is read at call time, so the 40% panel widths below follow the width of the
        // orientation being laid out.
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        Boolean isLandscape = false;
        // 角度90度(逆时针),手机头在左侧
        Boolean isRotation90 = false;
        // Only ROTATION_90 and ROTATION_270 count as landscape; ROTATION_0 and ROTATION_180 both
        // take the portrait branch.
        if (rotation == Surface.ROTATION_90) { // 横屏头在左
            isLandscape = true;
            isRotation90 = true;
            Log.d(T, "横屏头在左");
        } else if (rotation == Surface.ROTATION_270) { // 横屏头在右
            isLandscape = true;
            isRotation90 = false;
            Log.d(T, "横屏头在右");
        }

        // The set is cloned from the live layout, and every margin either branch changes is set
        // again on each call, so switching back and forth never stacks margins from an earlier
        // orientation.
        ConstraintSet cs = new ConstraintSet();
        cs.clone(layout_root);
        cs.setMargin(R.id.text_name, ConstraintSet.TOP, statusBarHeight + getDp(8));
        cs.setMargin(R.id.text_name, ConstraintSet.START, getDp(8));
        cs.setMargin(R.id.text_lonlat, ConstraintSet.END, getDp(8));
        if (isLandscape) {
            // 避开侧边的导航栏
            if (isRotation90) {
                // For ROTATION_90 the navigation-bar height goes into the end margin of the
                // coordinates text, for ROTATION_270 into the start margin of the name text,
                // keeping whichever side the bar occupies clear.
                cs.setMargin(R.id.text_lonlat, ConstraintSet.END, navigationBarHeight + getDp(8));
            } else {
                cs.setMargin(R.id.text_name, ConstraintSet.START, navigationBarHeight + getDp(8));
            }
            // 海拔高度显示到经纬度左侧
            cs.setMargin(R.id.text_height, ConstraintSet.TOP, 0);
            cs.setMargin(R.id.text_height, ConstraintSet.END, getDp(16));
            // START is cleared so the height text is tied only to the top and start edge of the
            // coordinates text; the portrait branch does the mirror image by clearing END.
            cs.clear(R.id.text_height, ConstraintSet.START);
            cs.connect(R.id.text_height, ConstraintSet.TOP, R.id.text_lonlat, ConstraintSet.TOP);
            cs.connect(R.id.text_height, ConstraintSet.END, R.id.text_lonlat, ConstraintSet.START);

            // 横屏时导航栏在侧边,底部只留小边距
            cs.setMargin(R.id.fab_menu, ConstraintSet.BOTTOM, getDp(8));
            // 离线下载布局占宽度的40%
            cs.constrainWidth(R.id.layout_offline, (int) (widthPixels * 0.4));
            // Example: on a 2000-pixel-wide landscape screen both bottom panels get a fixed
            // 800-pixel width, and clearing their END constraint stops the parent's end edge from
            // also pulling on them.
            cs.setMargin(R.id.layout_offline, ConstraintSet.BOTTOM, getDp(8));
            cs.clear(R.id.layout_offline, ConstraintSet.END); // 取消结束约束
            // 轨迹编辑按钮组占宽度的40%
            cs.constrainWidth(R.id.layout_track_edit, (int) (widthPixels * 0.4));
            cs.setMargin(R.id.layout_track_edit, ConstraintSet.BOTTOM, getDp(8));
            cs.clear(R.id.layout_track_edit, ConstraintSet.END); // 取消结束约束
            // 对讲按钮左侧对齐,垂直居中
            cs.connect(R.id.image_microphone, ConstraintSet.START, R.id.text_name, ConstraintSet.START);
            // With END cleared and both TOP and BOTTOM tied to the parent, the talk button is
            // centred vertically along the start side.
            cs.clear(R.id.image_microphone, ConstraintSet.END); // 取消结束约束
            cs.connect(R.id.image_microphone, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            cs.connect(R.id.image_microphone, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        } else {
            cs.setMargin(R.id.text_height, ConstraintSet.TOP, getDp(8));
            cs.setMargin(R.id.text_height, ConstraintSet.END, 0);
            // After its margin is zeroed END is cleared, leaving the height text tied below and
            // start-aligned with the coordinates, so in portrait it sits underneath them.
            cs.clear(R.id.text_height, ConstraintSet.END);
            cs.connect(R.id.text_height, ConstraintSet.TOP, R.id.text_lonlat, ConstraintSet.BOTTOM);
            cs.connect(R.id.text_height, ConstraintSet.START, R.id.text_lonlat, ConstraintSet.START);

            // 底部按钮避开导航栏
            cs.setMargin(R.id.fab_menu, ConstraintSet.BOTTOM, navigationBarHeight + getDp(8));
            // 全宽度
            cs.constrainWidth(R.id.layout_offline, 0);
            // Width 0 is ConstraintLayout's match-constraint, so with the END connection to the
            // parent the panel stretches between its horizontal constraints minus margins.
            cs.setMargin(R.id.layout_offline, ConstraintSet.BOTTOM, navigationBarHeight + getDp(8));
            cs.connect(R.id.layout_offline, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            cs.setMargin(R.id.layout_offline, ConstraintSet.END, getDp(8));
            // 全宽度
            cs.constrainWidth(R.id.layout_track_edit, 0);
            cs.setMargin(R.id.layout_track_edit, ConstraintSet.BOTTOM, navigationBarHeight + getDp(8));
            cs.connect(R.id.layout_track_edit, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            cs.setMargin(R.id.layout_track_edit, ConstraintSet.END, getDp(8));
            // 对讲按钮水平居中,与图层按钮顶部对齐
            cs.connect(R.id.image_microphone, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            cs.connect(R.id.image_microphone, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            cs.connect(R.id.image_microphone, ConstraintSet.TOP, R.id.fab_layer, ConstraintSet.TOP);
            cs.clear(R.id.image_microphone, ConstraintSet.BOTTOM);
        }
        // Nothing moves until applyTo; onResume, onConfigurationChanged and the upside-down
        // listener in onCreate all lay out through this method.
        cs.applyTo(layout_root);
    }

    /**
     * Builds an online overlay for one lyrs variant; the source name includes lyrs so the terrain
     * and satellite variants carry distinct names. Zoom limits match the map's and tiles are 256
     * pixels.
     */
    private TilesOverlay initGoogleCnLayer(final String lyrs) {
        OnlineTileSourceBase tileSource = new OnlineTileSourceBase("GoogleCn-" + lyrs,
                MIN_ZOOM_LEVEL,
                MAX_ZOOM_LEVEL,
                256,
                ".jpg",
                new String[]{
                        "https://mt0.google.cn/vt/lyrs=" + lyrs,
                        "https://mt1.google.cn/vt/lyrs=" + lyrs,
                        "https://mt2.google.cn/vt/lyrs=" + lyrs,
                        "https://mt3.google.cn/vt/lyrs=" + lyrs
                }
        ) {
            @Override
            public String getTileURLString(long itemIndex) {
                // Appends zoom and tile indices to one of the four mirror base URLs returned by
                // getBaseUrl: zoom 10, x 843, y 388 gives the base followed by &z=10&x=843&y=388.
                return getBaseUrl() + "&z=" + MapTileIndex.getZoom(itemIndex) + "&x=" + MapTileIndex.getX(itemIndex) + "&y=" + MapTileIndex.getY(itemIndex);
            }
        };
        // This provider is separate from the MapView's own, so setUseDataConnection(false) in
        // map() is applied to the MapView's provider and not to this overlay's.
        MapTileProviderBasic googleCnMapTileProviderBasic = new MapTileProviderBasic(getApplicationContext());
        googleCnMapTileProviderBasic.setTileSource(tileSource);
        // Registering the MapView's completion handler makes the map redraw when a tile of this
        // overlay finishes loading; without it new tiles would only show on the next unrelated
        // redraw.
        googleCnMapTileProviderBasic.getTileRequestCompleteHandlers().add(mapView.getTileRequestCompleteHandler());
        TilesOverlay googleCnLayer = new TilesOverlay(googleCnMapTileProviderBasic, this.getBaseContext());
        // A transparent loading background lets the MapView's own tiles show through wherever this
        // overlay has no tile yet.
        googleCnLayer.setLoadingBackgroundColor(Color.TRANSPARENT);
        return googleCnLayer;
    }

    private TilesOverlay initOpenStreetMapLayer() {
        OnlineTileSourceBase tileSource = new OnlineTileSourceBase(
                "OpenStreetMap",
                MIN_ZOOM_LEVEL,
                MAX_ZOOM_LEVEL,
                256,
                ".png",
                new String[]{
                        "https://tile.openstreetmap.org",
                }
        ) {
            @Override
            public String getTileURLString(long itemIndex) {
                // Builds base/zoom/x/y.png: zoom 10, x 843, y 388 gives base/10/843/388.png.
                return String.format("%s/%s/%s/%s.png",
                        getBaseUrl(),
                        MapTileIndex.getZoom(itemIndex),
                        MapTileIndex.getX(itemIndex),
                        MapTileIndex.getY(itemIndex));
            }
        };
        MapTileProviderBasic tileProvider = new MapTileProviderBasic(getApplicationContext());
        tileProvider.setTileSource(tileSource);
        tileProvider.getTileRequestCompleteHandlers().add(mapView.getTileRequestCompleteHandler());
        TilesOverlay onlineLayer = new TilesOverlay(tileProvider, this.getBaseContext());
        onlineLayer.setLoadingBackgroundColor(Color.TRANSPARENT);
        return onlineLayer;
    }

    /**
     * Same pattern as the other online layers, with ltype added to the request; layerTypeClick
     * passes only "15".
     */
    private TilesOverlay initAmapLayer(final String ltype) {
        OnlineTileSourceBase tileSource = new OnlineTileSourceBase("Amap",
                MIN_ZOOM_LEVEL,
                MAX_ZOOM_LEVEL,
                256,
                ".png",
                new String[]{
                        "https://wprd01.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scl=1&style=7",
                }
        ) {
            @Override
            public String getTileURLString(long itemIndex) {
                // The base already carries a query string, so every extra parameter, ltype
                // included, is joined with an ampersand.
                return getBaseUrl() + "&ltype=" + ltype + "&z=" + MapTileIndex.getZoom(itemIndex) + "&x=" + MapTileIndex.getX(itemIndex) + "&y=" + MapTileIndex.getY(itemIndex);
            }
        };
        MapTileProviderBasic tileProvider = new MapTileProviderBasic(getApplicationContext());
        tileProvider.setTileSource(tileSource);
        tileProvider.getTileRequestCompleteHandlers().add(mapView.getTileRequestCompleteHandler());
        TilesOverlay onlineLayer = new TilesOverlay(tileProvider, this.getBaseContext());
        onlineLayer.setLoadingBackgroundColor(Color.TRANSPARENT);
        return onlineLayer;
    }

    /**
     * 标准WGS84坐标转换为当前地图类型的坐标
     */
    private GeoPoint normalMatchMapType(GeoPoint point) {
        // Writes the converted values into the given point and returns that same object, so a
        // caller that keeps the argument also holds the converted value; pass a fresh GeoPoint
        // when the original must survive. With the flag off the point comes back unchanged.
        if (isMarsCoordinate) {
            double[] location = ChinaCoordinateTransformUtil.wgs84ToGcj02(point.getLongitude(), point.getLatitude());
            // Index 0 of the returned array is longitude and index 1 latitude, as the writes here
            // show.
            point.setLongitude(location[0]);
            point.setLatitude(location[1]);
        }
        return point;
    }

    /**
     * 切换地图坐标类型后,把旧坐标系下的经纬度转换为新坐标系下的经纬度
     *
     * @param point 旧坐标系下的经纬度
     * @return 当前地图坐标系下的经纬度
     */
    private GeoPoint switchBetweenNormalAndMars(IGeoPoint point) {
        // Unlike the two neighbouring helpers it never changes its argument and always converts.
        // It must run after isMarsCoordinate is switched, since the flag then names the target
        // system: true converts WGS84 to GCJ-02, false converts back.
        double[] position;
        if (isMarsCoordinate) {
            position = ChinaCoordinateTransformUtil.wgs84ToGcj02(point.getLongitude(), point.getLatitude());
        } else {
            position = ChinaCoordinateTransformUtil.gcj02ToWgs84(point.getLongitude(), point.getLatitude());
        }
        // GeoPoint takes latitude first, so the two array elements are swapped here.
        return new GeoPoint(position[1], position[0]);
    }

    /**
     * 地图类型坐标映射到通用型WGS84坐标系
     */
    private GeoPoint mapTypeToNormal(GeoPoint point) {
        // Inverse of normalMatchMapType and likewise writes into the given point; it runs before a
        // map position is stored or handed to another screen, so saved data stays in WGS84.
        if (isMarsCoordinate) {
            double[] location = ChinaCoordinateTransformUtil.gcj02ToWgs84(point.getLongitude(), point.getLatitude());
            point.setLongitude(location[0]);
            point.setLatitude(location[1]);
        }
        return point;
    }

    /**
     * 按对角线距离的比例扩大区域
     */
    private void boundingBoxIncreaseSpacing(BoundingBox boundingBox, double spacing) {
        // Measures the north-west to south-east diagonal in metres and widens every side by
        // spacing times that length, at 111000 metres per degree. Example: a 10000 m diagonal with
        // spacing 0.4 adds 4000/111000, about 0.036 degrees, to each side, longitude included.
        Location start = new Location("start");
        start.setLatitude(boundingBox.getLatNorth());
        start.setLongitude(boundingBox.getLonWest());

        Location end = new Location("end");
        end.setLatitude(boundingBox.getLatSouth());
        end.setLongitude(boundingBox.getLonEast());

        float distance = start.distanceTo(end);
        double increaseDegree = distance * spacing / 111000;
        // BoundingBox.set takes north, east, south, west, so north and east grow while south and
        // west shrink.
        boundingBox.set(
                boundingBox.getLatNorth() + increaseDegree,
                boundingBox.getLonEast() + increaseDegree,
                boundingBox.getLatSouth() - increaseDegree,
                boundingBox.getLonWest() - increaseDegree
        );
    }

    /**
     * 地图图层点击事件处理
     */
    public void layerTypeClick(View view) {
        // Takes the tapped layer entry; map() also calls it once with the saved or default entry.
        // The view's id picks the source, and its text is only logged.
        TextView radioButton = (TextView) view;
        Log.d(T, "地图图层选择:" + radioButton.getText());
        // 隐藏地图图层选择,并设置地图图层相应内容
        fab_layer.setImageDrawable(getDrawable(R.drawable.ic_layers));
        // Every child of layout_layer is cast to TextView and reset to white before the chosen one
        // is coloured, so that layout must hold only TextViews.
        for (int i = 0; i < layout_layer.getChildCount(); i++) {
            TextView textView = (TextView) layout_layer.getChildAt(i);
            textView.setTextColor(Color.WHITE);
        }
        radioButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
        // 设置图源
        if (onlineLayer != null) {
            mapView.getOverlayManager().remove(onlineLayer);
            onlineLayer = null;
        }
        // isMars starts true and only the cases that set it false count as WGS84; offline terrain,
        // online terrain and the initAmapLayer layer keep true and are treated as GCJ-02.
        boolean isMars = true; // 火星坐标
        int id = radioButton.getId();
        switch (id) {
            case R.id.layer_offline_osm:
                // OSM离线图源
                mapView.setTileSource(new XYTileSource("layer_offline_osm", MIN_ZOOM_LEVEL, MAX_ZOOM_LEVEL, 256, ".png", new String[]{""}));
                isMars = false;
                break;
            case R.id.layer_offline_terrain:
                // 地形离线图源
                mapView.setTileSource(new XYTileSource("layer_offline_terrain", MIN_ZOOM_LEVEL, MAX_ZOOM_LEVEL, 256, ".jpg", new String[]{""}));
                break;
            case R.id.layer_offline_satellite:
                // 卫星离线图源
                mapView.setTileSource(new XYTileSource("layer_offline_satellite", MIN_ZOOM_LEVEL, MAX_ZOOM_LEVEL, 256, ".jpg", new String[]{""}));
                isMars = false;
                break;
            case R.id.layer_online_osm:
                // OSM在线地图
                onlineLayer = initOpenStreetMapLayer();
                isMars = false;
                break;
            case R.id.layer_online_terrain:
                // 谷歌在线地形图
                onlineLayer = initGoogleCnLayer("p");
                break;
            case R.id.layer_online_satellite:
                // 谷歌在线卫星图
                onlineLayer = initGoogleCnLayer("s");
                isMars = false;
                break;
            case R.id.layer_online_amap:
                // 高德在线地图
                onlineLayer = initAmapLayer("15");
                break;
            default:
                isMars = false;
                break;
        }

        if (onlineLayer != null) {
            // Inserted at index 0 so the online tiles are drawn first, beneath the markers and
            // lines added later.
            mapView.getOverlayManager().add(0, onlineLayer);
        }

        // 是否和之前为火星坐标一致,如果不一致,说明要进行标准坐标和火星坐标的切换
        if (isMars != isMarsCoordinate) {
            // Re-projection runs only when the coordinate system really changes; choosing another
            // layer in the same system leaves every overlay as it is. The flag is set first
            // because switchBetweenNormalAndMars reads it as the target.
            Log.i(T, "进行标准坐标和火星坐标的切换,火星:" + isMars);
            isMarsCoordinate = isMars;
            // The old centre is read before setCenter so the follow offset below can be rebuilt
            // from it.
            IGeoPoint mapCenterPoint = mapView.getMapCenter();
            // 切换地图中心
            mapView.getController().setCenter(switchBetweenNormalAndMars(mapCenterPoint));

            // 切换跟随我和地图中心的坐标偏移
            if (followMyLocation) {
                // The user's position is recovered as old centre minus old offset and converted,
                // and the new offset is new centre minus that position, so the same on-screen
                // shift survives the switch.
                GeoPoint myLocationPoint = switchBetweenNormalAndMars(new GeoPoint(mapCenterPoint.getLatitude() - followMyLocationOffsetLat, mapCenterPoint.getLongitude() - followMyLocationOffsetLon));
                IGeoPoint newMapCenterPoint = mapView.getMapCenter();
                followMyLocationOffsetLon = newMapCenterPoint.getLongitude() - myLocationPoint.getLongitude();
                followMyLocationOffsetLat = newMapCenterPoint.getLatitude() - myLocationPoint.getLatitude();
            }

            // 切换地点标记坐标
            for (Marker marker : placeMarkerMap.values()) {
                marker.setPosition(switchBetweenNormalAndMars(marker.getPosition()));
            }

            // 切换我的位置标记坐标
            if (myLocationMarker != null) {
                myLocationMarker.setPosition(switchBetweenNormalAndMars(myLocationMarker.getPosition()));
            }

            // 切换移动轨迹的经纬度
            for (Polyline polyline : trackPolylineMap.values()) {
                // Each line gets a new list of converted points in the same order, passed through
                // setPoints so the polyline takes up the new geometry.
                ArrayList<GeoPoint> pointArrayList = new ArrayList<>();
                for (GeoPoint geoPoint : polyline.getPoints()) {
                    pointArrayList.add(switchBetweenNormalAndMars(geoPoint));
                }
                polyline.setPoints(pointArrayList);
            }

            // 切换移动轨迹的标记
            for (Marker marker : trackMarkerMap.values()) {
                marker.setPosition(switchBetweenNormalAndMars(marker.getPosition()));
            }

            // 切换正在记录的轨迹
            if (recordTrackPolyline != null) {
                ArrayList<GeoPoint> pointArrayList = new ArrayList<>();
                for (GeoPoint geoPoint : recordTrackPolyline.getPoints()) {
                    pointArrayList.add(switchBetweenNormalAndMars(geoPoint));
                }
                recordTrackPolyline.setPoints(pointArrayList);
            }

            // 切换编辑中的轨迹标记
            if (editTrackMarkerList != null) {
                for (Marker marker : editTrackMarkerList) {
                    marker.setPosition(switchBetweenNormalAndMars(marker.getPosition()));
                }
            }

            // 切换编辑中的轨迹
            if (editTrackPolyline != null) {
                ArrayList<GeoPoint> pointArrayList = new ArrayList<>();
                for (GeoPoint geoPoint : editTrackPolyline.getPoints()) {
                    pointArrayList.add(switchBetweenNormalAndMars(geoPoint));
                }
                editTrackPolyline.setPoints(pointArrayList);
            }

            // 切换队友的标记
            for (Marker marker : groupMarkerMap.values()) {
                marker.setPosition(switchBetweenNormalAndMars(marker.getPosition()));
            }

            // 切换队友的移动轨迹
            for (Polyline polyline : groupPolylineMap.values()) {
                ArrayList<GeoPoint> pointArrayList = new ArrayList<>();
                for (GeoPoint geoPoint : polyline.getPoints()) {
                    pointArrayList.add(switchBetweenNormalAndMars(geoPoint));
                }
                polyline.setPoints(pointArrayList);
            }
        }

        // Redraws, closes the picker and saves the choice; the id is stored as a string and read
        // back with Integer.valueOf in map().
        mapView.invalidate();
        layout_layer.setVisibility(View.GONE);
        image_layer_triangle.setVisibility(View.GONE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(P_MAP_LAYER_ID, String.valueOf(radioButton.getId()));
        // The flag is saved with the layer so map() can restore it before replaying this method,
        // which then sees no change of system and does not convert the restored centre a second
        // time.
        editor.putString(P_MAP_IS_MARS_COORDINATE, String.valueOf(isMarsCoordinate));
        editor.apply();
    }

    /**
     * 更新我的位置跟随状态,在跟随状态拖动地图就取消跟随,跟随时长按可以设定偏移
     */
    private void updateMyLocationFollow(Boolean follow) {
        // Only one follow mode is on at a time: changing either first switches the other off.
        // Since a map drag calls updateMyLocationFollow(false), a drag also ends group following.
        if (followGroupLocation) {
            updateGroupLocationFollow(false);
        }
        followMyLocation = follow;
        if (follow) {
            int resId;
            // A non-zero offset in either axis picks the offset icon, so the button shows whether
            // the view sits on the user or is shifted.
            if (followMyLocationOffsetLon != 0 || followMyLocationOffsetLat != 0) {
                resId = R.drawable.ve_my_location_follow_offset;
            } else {
                resId = R.drawable.ve_my_location_follow;
            }
            fab_my_location.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), resId));
        } else {
            fab_my_location.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ve_my_location));
        }
    }

    /**
     * 更新队友位置跟随状态
     */
    private void updateGroupLocationFollow(Boolean follow) {
        if (followMyLocation) {
            updateMyLocationFollow(false);
        }
        followGroupLocation = follow;
        if (follow) {
            fab_group_location.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ve_group_location_follow));
            // Switching group follow on frames the teammates at once; while the flag stays set,
            // updateLocation and updateTeammate frame them again on each update.
            mapShowTeammate();
        } else {
            fab_group_location.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ve_group_location));
        }
    }

    /**
     * Redraws one place from its database row; any marker already drawn for that uuid is removed
     * first, so new and edited places both end with one marker per uuid. The marker id is the
     * uuid, which the info window uses for edit and delete.
     */
    private void updatePlaceMarker(DbPlace dbPlace) {
        Log.d(T, "更新地点标记:" + dbPlace.getName());
        // 移除旧的标记
        if (placeMarkerMap.containsKey(dbPlace.getUuid())) {
            mapView.getOverlayManager().remove(placeMarkerMap.get(dbPlace.getUuid()));
            placeMarkerMap.remove(dbPlace.getUuid());
        }
        // 显示带名字的标记
        Marker newMarker = new Marker(mapView);
        // A new GeoPoint is built from the row because normalMatchMapType writes into its
        // argument.
        GeoPoint geoPoint = new GeoPoint(dbPlace.getLat(), dbPlace.getLon());
        newMarker.setPosition(normalMatchMapType(geoPoint));
        // 标记背景和文字颜色
        newMarker.setTextLabelBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.placeLabelBackground));
        newMarker.setTextLabelForegroundColor(ContextCompat.getColor(getApplicationContext(), R.color.placeLabel));
        newMarker.setTextLabelFontSize(36);
        newMarker.setId(dbPlace.getUuid());
        // 标记名称
        newMarker.setTextIcon(dbPlace.getName());
        newMarker.setTitle(dbPlace.getText());
        // 设置自定义信息窗口
        newMarker.setInfoWindow(new PlaceMarkerInfoWindow(R.layout.map_window_place, mapView));
        // Anchor 0.5, 0 puts the top centre of the label on the place's position.
        newMarker.setAnchor(0.5f, 0);
        mapView.getOverlayManager().add(newMarker);
        mapView.invalidate();
        placeMarkerMap.put(dbPlace.getUuid(), newMarker);
    }

    /**
     * 根据uuid删除地点
     */
    private void deletePlaces(ArrayList<String> placeUuidList) {
        // All deletions share one Realm transaction, so the rows go together at commit; a uuid
        // with no stored row is passed over.
        Log.d(T, "删除地点数量:" + placeUuidList.size());
        realm.beginTransaction();
        for (String uuid : placeUuidList) {
            mapView.getOverlayManager().remove(placeMarkerMap.get(uuid));
            placeMarkerMap.remove(uuid);
            DbPlace dbPlace = realm.where(DbPlace.class).equalTo("uuid", uuid).findFirst();
            if (dbPlace != null) {
                dbPlace.deleteFromRealm();
            }
        }
        realm.commitTransaction();
        mapView.invalidate();
    }

    /**
     * Rebuilds the line and label of one track from its stored points and replaces any pair
     * already drawn for that uuid; both maps are written together here and emptied together in
     * deleteTracks.
     */
    private void updateTrack(DbTrack dbTrack) {
        Log.d(T, "更新轨迹线段:" + dbTrack.getUuid());
        // 移除原有轨迹和标记
        if (trackPolylineMap.containsKey(dbTrack.getUuid())) {
            mapView.getOverlayManager().remove(trackPolylineMap.get(dbTrack.getUuid()));
            mapView.getOverlayManager().remove(trackMarkerMap.get(dbTrack.getUuid()));
        }
        // distance sums the metres between consecutive points. Because normalMatchMapType converts
        // each point in place, both points are already in map coordinates when measured. Example:
        // three points 300 m and 400 m apart give 700, shown as 0.7 km by the info window.
        double distance = 0;
        GeoPoint geoPoint = null;
        GeoPoint previousGeoPoint = null;
        Polyline polyline = new Polyline();
        for (DbTrackPoint dbTrackPoint : dbTrack.getPoints()) {
            geoPoint = new GeoPoint(dbTrackPoint.getLat(), dbTrackPoint.getLon());
            polyline.addPoint(normalMatchMapType(geoPoint));
            if (previousGeoPoint != null) {
                distance += geoPoint.distanceToAsDouble(previousGeoPoint);
            }
            previousGeoPoint = geoPoint;
        }
        polyline.getOutlinePaint().setColor(ContextCompat.getColor(getApplicationContext(), R.color.trackPolyline));
        polyline.getOutlinePaint().setStrokeWidth(16);

        // 标记放在轨迹中间的点
        int polylinePointIndex = polyline.getPoints().size() / 2;
        // The label sits on the middle point by index: 5 points give index 2, and 4 points also
        // give index 2. The length is fixed into the info window here, so it changes only when
        // updateTrack runs again.
        Marker newTrackMarker = new Marker(mapView);
        newTrackMarker.setPosition(polyline.getPoints().get(polylinePointIndex));
        // 标记背景和文字颜色
        newTrackMarker.setTextLabelBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.trackLabelBackground));
        newTrackMarker.setTextLabelForegroundColor(ContextCompat.getColor(getApplicationContext(), R.color.trackLabel));
        newTrackMarker.setTextLabelFontSize(36);
        newTrackMarker.setId(dbTrack.getUuid());
        // 标记名称
        newTrackMarker.setTextIcon(dbTrack.getName());
        newTrackMarker.setTitle(dbTrack.getText());
        // 设置自定义信息窗口
        newTrackMarker.setInfoWindow(new TrackMarkerInfoWindow(R.layout.map_window_track, mapView, distance));

        // Both overlays are put in the maps as they are added, so layerTypeClick can re-project
        // them and deleteTracks can find them.
        trackPolylineMap.put(dbTrack.getUuid(), polyline);
        trackMarkerMap.put(dbTrack.getUuid(), newTrackMarker);
        mapView.getOverlayManager().add(polyline);
        mapView.getOverlayManager().add(newTrackMarker);
        mapView.invalidate();
    }

    private void deleteTracks(ArrayList<String> trackUuidList) {
        Log.d(T, "删除轨迹数量:" + trackUuidList.size());
        realm.beginTransaction();
        for (String uuid : trackUuidList) {
            mapView.getOverlayManager().remove(trackPolylineMap.get(uuid));
            trackPolylineMap.remove(uuid);
            mapView.getOverlayManager().remove(trackMarkerMap.get(uuid));
            trackMarkerMap.remove(uuid);
            DbTrack dbTrack = realm.where(DbTrack.class).equalTo("uuid", uuid).findFirst();
            if (dbTrack != null) {
                // The track's point rows are deleted along with the track itself, inside the same
                // transaction.
                dbTrack.getPoints().deleteAllFromRealm();
                dbTrack.deleteFromRealm();
            }
        }
        realm.commitTransaction();
        mapView.invalidate();
    }

    /**
     * Creates the recording line on first use and afterwards only swaps its points, so there is at
     * most one recording overlay, thinner than finished tracks and in its own colour. Each call
     * replaces every in-memory point with the stored ones, converted for the current map.
     */
    private void replaceRecordTrack(DbTrack dbTrack) {
        if (recordTrackPolyline == null) {
            recordTrackPolyline = new Polyline();
            recordTrackPolyline.getOutlinePaint().setColor(ContextCompat.getColor(getApplicationContext(), R.color.trackPolylineRecord));
            recordTrackPolyline.getOutlinePaint().setStrokeWidth(14);
            mapView.getOverlayManager().add(recordTrackPolyline);
        }
        ArrayList<GeoPoint> points = new ArrayList<>();
        for (DbTrackPoint dbTrackPoint : dbTrack.getPoints()) {
            GeoPoint point = new GeoPoint(dbTrackPoint.getLat(), dbTrackPoint.getLon());
            points.add(normalMatchMapType(point));
        }
        recordTrackPolyline.setPoints(points);
        mapView.invalidate();
    }

    /**
     * 当前位置发生变化(后台位置传播改变)
     *
     * @param location  后台发来的位置信息
     * @param isCurrent 是否为最新的定位消息
     */
    private void updateLocation(Location location, Boolean isCurrent) {
        // 显示经纬度
        text_lonlat.setText(String.format("经度：%s，纬度：%s", Promise.LATLON_FORMAT.format(location.getLongitude()), Promise.LATLON_FORMAT.format(location.getLatitude())));
        // 海拔高度，误差
        if (isCurrent) {
            // Altitude and accuracy show only for a current position; a remembered one shows the
            // prompt to move instead.
            text_height.setText(String.format("海拔：%s米，误差：%s米", Promise.INT_FORMAT.format(location.getAltitude()), Promise.INT_FORMAT.format(location.getAccuracy())));
        } else {
            text_height.setText("请移动以获取最新位置！");
        }

        // 标记移动
        GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
        // normalMatchMapType converts geoPoint in place, so geoPointConvert is that same object.
        GeoPoint geoPointConvert = normalMatchMapType(geoPoint);
        // The marker is created on the first position; before that nothing marks the user and
        // mapShowTeammate leaves the user out of the frame.
        if (myLocationMarker == null) {
            myLocationMarker = new Marker(mapView);
            myLocationMarker.setAnchor(0.5F, 0.5F);// 图标中心对准位置,便于按方向旋转
            myLocationMarker.setIcon(getDrawable(R.drawable.ve_direction));
            myLocationMarker.setPosition(geoPointConvert);
            myLocationMarker.setInfoWindow(null);
            mapView.getOverlayManager().add(myLocationMarker);
        }

        myLocationMarker.setPosition(geoPointConvert);
        // The bearing becomes the marker's rotation through Promise.bearingToOsmdroidRotation; the
        // centred anchor set above makes the icon turn about the position itself.
        myLocationMarker.setRotation(Promise.bearingToOsmdroidRotation(location.getBearing()));

        if (followMyLocation) {
            // The offsets are added in map coordinates, so the view keeps the shift from the user
            // that a long press on the my-location button set.
            mapView.getController().animateTo(new GeoPoint(geoPointConvert.getLatitude() + followMyLocationOffsetLat, geoPointConvert.getLongitude() + followMyLocationOffsetLon));
        }

        if (followGroupLocation) {
            mapShowTeammate();
        }
        // 我的位置变化时记录移动轨迹
        if (!recordTrackUuid.isEmpty() && recordTrackPolyline != null && isCurrent) {
            // A point is appended only while recording, when the recording line exists and the
            // position is current, so the remembered position sent on binding is never added.
            // replaceRecordTrack later replaces these in-memory points with the stored ones.
            ArrayList<GeoPoint> points = recordTrackPolyline.getPoints();
            points.add(geoPointConvert);
            recordTrackPolyline.setPoints(points);
        }
        mapView.invalidate();
    }

    /**
     * 更新地图方向
     */
    private void updateMapOrientation(float value) {
        // A negative value is the signal from onSensorChanged that the phone is tilted too far and
        // hides the arrow; any value from 0 to 360 rotates it.
        if (value < 0) {
            image_orientation.setVisibility(View.GONE);
        } else {
            if (image_orientation.getVisibility() != View.VISIBLE) {
                image_orientation.setVisibility(View.VISIBLE);
            }
            image_orientation.setRotation(value);
        }
    }

    /**
     * 用户姓名位图
     */
    private BitmapDrawable getTeammateNameBitmapDrawable(String name, int color, Boolean isTimeout) {
        // A teammate whose data is older than a minute is drawn grey whatever colour was assigned.
        if (isTimeout) {
            color = Color.GRAY;
        }
        Drawable drawable = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ve_group_label);
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, color);
        // The bitmap takes the label drawable's intrinsic size, so every badge has that size
        // whatever the name's length.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        // 名字
        Paint nameTextPaint = new Paint();
        nameTextPaint.setStyle(Paint.Style.FILL);
        nameTextPaint.setColor(Color.WHITE);
        nameTextPaint.setTextSize(getDp(22));
        Rect textBounds = new Rect();
        nameTextPaint.getTextBounds(name, 0, name.length(), textBounds);
        // The name is centred horizontally with integer maths and its baseline placed at half the
        // height: a 200-pixel-wide badge and an 80-pixel-wide name put x at 60.
        canvas.drawText(name, bitmap.getWidth() / 2 - textBounds.width() / 2, bitmap.getHeight() / 2, nameTextPaint);
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * 地图移动跟随队友,并调整好视野范围
     */
    private void mapShowTeammate() {
        // Teammates at exactly 0,0 are treated as having no position. The frame uses the converted
        // teammate points plus the user's marker, which is already in map coordinates.
        List<GeoPoint> points = new ArrayList<>();
        for (ServiceBackground.GroupUserInfo gui : groupTeammateMap.values()) {
            // 没有位置信息的队友不参与视野计算
            if (gui.lon == 0 && gui.lat == 0) {
                continue;
            }
            GeoPoint geoPoint = new GeoPoint(gui.lat, gui.lon);
            points.add(normalMatchMapType(geoPoint));
        }
        // 添加当前用户以便调整视野
        if (myLocationMarker != null) {
            points.add(myLocationMarker.getPosition());
        }
        // One point is only centred and the zoom is kept; two or more are framed by their bounding
        // box widened by 0.4 of its diagonal, without animation; with no points the view is left
        // alone.
        if (points.size() == 1) {
            mapView.getController().setCenter(points.get(0));
        } else if (points.size() > 1) {
            BoundingBox boundingBox = BoundingBox.fromGeoPoints(points);
            boundingBoxIncreaseSpacing(boundingBox, 0.4);
            mapView.zoomToBoundingBox(boundingBox, false);
        }
    }

    /**
     * Merges the latest teammate list from the service into the four group maps: every teammate's
     * info is stored, those with a position get a badge and a trail, and a uuid that has a badge
     * but is missing from the list loses its badge, trail, colour and info.
     */
    private void updateTeammate(ArrayList<ServiceBackground.GroupUserInfo> guiList) {
        HashSet<String> newTeammateUUIDSet = new HashSet<>();
        long now = System.currentTimeMillis();
        for (ServiceBackground.GroupUserInfo gui : guiList) {
            newTeammateUUIDSet.add(gui.uuid);
            // 上一次的队友信息,用于判断是否需要更新名称徽章
            ServiceBackground.GroupUserInfo preGui = groupTeammateMap.get(gui.uuid);
            // preGui is read before the put so the comparison below sees the previous report.
            groupTeammateMap.put(gui.uuid, gui);
            // Info without a position is still stored, so the group info screen lists the name,
            // but no badge or trail is created or moved.
            if (gui.lon == 0 && gui.lat == 0) {
                Log.d(T, "队友没有位置信息:" + gui.name);
                continue;
            }
            GeoPoint geoPoint = new GeoPoint(gui.lat, gui.lon);
            GeoPoint geoPointConvert = normalMatchMapType(geoPoint);
            Boolean isTimeout = false;
            // ts is compared with the device clock in milliseconds; data more than 60000 ms old
            // counts as stale.
            if (now - gui.ts > 1000 * 60) { // 队友位置超过1分钟未更新则变灰
                isTimeout = true;
            }

            // 组队友随机分配颜色
            // 名称徽章
            // 移动轨迹
            Integer color = groupColorMap.get(gui.uuid);
            Marker marker = groupMarkerMap.get(gui.uuid);
            Polyline polyline = groupPolylineMap.get(gui.uuid);
            // A missing colour means the teammate has not been drawn yet. Colour, badge and trail
            // are created together here and removed together below, so when a colour exists the
            // marker and polyline do too.
            if (color == null) { // 首次
                color = colorRandom.getColor();
                // 添加队友颜色
                groupColorMap.put(gui.uuid, color);

                // 添加队友名称徽章
                marker = new Marker(mapView);
                // Anchor 0.5, 1 puts the bottom centre of the badge on the position; the grey
                // state is kept as the marker's related object for the comparison on later
                // updates.
                marker.setAnchor(0.5f, 1f);
                marker.setIcon(getTeammateNameBitmapDrawable(gui.name, color, isTimeout));
                marker.setRelatedObject(isTimeout);
                marker.setPosition(geoPointConvert);
                marker.setInfoWindow(null);
                mapView.getOverlayManager().add(marker);
                // 添加到映射
                groupMarkerMap.put(gui.uuid, marker);

                // 添加移动轨迹
                polyline = new Polyline();
                polyline.getOutlinePaint().setColor(color);
                polyline.getOutlinePaint().setStrokeWidth(14);
                mapView.getOverlayManager().add(polyline);

                // The trail starts empty and grows only on later updates, so the first reported
                // position is not part of it.
                groupPolylineMap.put(gui.uuid, polyline);
            } else { // 更新位置,如果名字或时间发生变化换新的名称徽章
                // The badge bitmap is rebuilt only when the name, timestamp or grey state changed,
                // because each rebuild allocates a new bitmap. The marker keeps the grey state it
                // was drawn with, so an unchanged timestamp still turns grey after a minute.
                if (preGui == null || !preGui.name.equals(gui.name) || !preGui.ts.equals(gui.ts) || !isTimeout.equals(marker.getRelatedObject())) {
                    marker.setIcon(getTeammateNameBitmapDrawable(gui.name, color, isTimeout));
                    marker.setRelatedObject(isTimeout);
                }
                // 名称徽章位置变化
                marker.setPosition(geoPointConvert);

                // 移动轨迹添加新的位置
                ArrayList<GeoPoint> points = polyline.getPoints();
                points.add(geoPointConvert);
                polyline.setPoints(points);
            }
        }

        // 需要移除的队友
        SetView<String> differenceView = Sets.difference(groupMarkerMap.keySet(), newTeammateUUIDSet);
        for (String uuid : differenceView.immutableCopy()) {
            Log.d(T, "移除队友:" + uuid);
            groupTeammateMap.remove(uuid);

            groupColorMap.remove(uuid);

            mapView.getOverlayManager().remove(groupMarkerMap.get(uuid));
            groupMarkerMap.remove(uuid);

            mapView.getOverlayManager().remove(groupPolylineMap.get(uuid));
            groupPolylineMap.remove(uuid);
        }
        mapView.invalidate();

        // Framing runs after the maps are updated, so removed teammates no longer count and moved
        // ones count at their new positions.
        if (followGroupLocation) {
            mapShowTeammate();
        }
    }

    /**
     * Clears all teammate state when the user leaves the group and hides the talk button; badges
     * and trails are taken off the map before their maps are emptied, since afterwards nothing
     * would reach them.
     */
    private void destroyTeammate() {
        // The teammates, their badges and lines are removed.
        image_microphone.setVisibility(View.GONE);

        groupTeammateMap.clear();

        groupColorMap.clear();

        for (Marker marker : groupMarkerMap.values()) {
            mapView.getOverlayManager().remove(marker);
        }
        groupMarkerMap.clear();

        for (Polyline polyline : groupPolylineMap.values()) {
            mapView.getOverlayManager().remove(polyline);
        }
        groupPolylineMap.clear();

        mapView.invalidate();
    }

    private void startAudioRecord() {
        // Every clip goes to the same file in the external cache. If that file still exists it is
        // taken as a clip not yet sent and nothing is recorded; audioMediaRecorderTimeBegin then
        // stays 0, so the matching stopGroupAudio returns at once.
        audioRecordFile = new File(getExternalCacheDir(), "record.3gp");
        if (audioRecordFile.exists()) {
            Toast.makeText(getApplicationContext(), "对讲尚未发送", Toast.LENGTH_SHORT).show();
            return;
        }
        // A 100 ms buzz marks the start; VibrationEffect is used from API 26 and the older call
        // below that.
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(100);
            }
        }
        // Source, format, encoder and output file are set in the order MediaRecorder requires
        // before prepare.
        audioMediaRecorder = new MediaRecorder();
        audioMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        audioMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        audioMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        audioMediaRecorder.setOutputFile(audioRecordFile.getAbsolutePath());
        // The start time is set only after start succeeds; on failure the recorder is released,
        // the partial file removed and the time left at 0, so stopGroupAudio does not touch the
        // released recorder.
        try {
            audioMediaRecorder.prepare();
            audioMediaRecorder.start();
            audioMediaRecorderTimeBegin = System.currentTimeMillis();
        } catch (Exception e) {
            Log.w(T, e);
            audioMediaRecorder.release();
            audioRecordFile.delete();
        }
    }

    /**
     * Runs on every press of the talk button. Without the permission a non-cancellable explanation
     * is shown whose button leads to the system request; that press records nothing, and after a
     * grant the user is asked to press again.
     */
    private void startGroupAudio() {
        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        // The permission itself is requested only after the explanation dialog's button is
        // pressed.
        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            BsdfInfo newFragment = BsdfInfo.newInstance(
                    REQUEST_CODE_INFO_RECORD_AUDIO_EXPLANATION,
                    getString(R.string.permission_record_audio_title),
                    getString(R.string.permission_record_audio_description),
                    getString(R.string.action_know));
            newFragment.setCancelable(false);
            newFragment.show(getSupportFragmentManager(), "info");
        } else {
            startAudioRecord();
        }
    }

    private void stopGroupAudio() {
        // 0 means no recording is running: the permission dialog was shown, the old clip was still
        // there, or start failed.
        if (audioMediaRecorderTimeBegin == 0) {
            return;
        }
        // Clips longer than one second go to the service and are confirmed with a 160 ms buzz;
        // shorter ones are deleted and signalled with the pattern 0, 80, 60, 80, meaning no delay,
        // 80 ms on, 60 ms off, 80 ms on, with -1 for no repeat.
        try {
            audioMediaRecorder.stop();
            audioMediaRecorder.reset();
            audioMediaRecorder.release();
            if (System.currentTimeMillis() - audioMediaRecorderTimeBegin > 1000) {
                Log.d(T, "录音合适,发送");
                service.sendGroupAudio(audioRecordFile);
                if (vibrator.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(160, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(160);
                    }
                }
            } else {
                Log.d(T, "录音太短,取消");
                audioRecordFile.delete();
                if (vibrator.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 80, 60, 80}, -1));
                    } else {
                        long[] pattern = {0, 80, 60, 80};
                        vibrator.vibrate(pattern, -1);
                    }
                }
            }
        } catch (Exception e) {
            // If stop throws, which MediaRecorder does when too little was captured, the clip is
            // deleted; finally resets the start time in every case, so the next release does
            // nothing until a new recording starts.
            Log.d(T, "录音失败(取消):" + e.getMessage());
            audioRecordFile.delete();
        } finally {
            audioMediaRecorderTimeBegin = 0;
        }
    }

    /**
     * The group buttons show only once a backend root address is stored; this runs again on
     * BROADCAST_API_UPDATE, and nothing here hides them again.
     */
    private void showGroupButtons() {
        if (!preferences.getString(P_API_URL, "").isEmpty()) {
            fab_group_location.setVisibility(View.VISIBLE);
            fab_group.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts from transparent and fades in over 20 ms, passing the listener on so callers can
     * chain the next view.
     */
    private void menuAnimateShow(View view, Animator.AnimatorListener listener) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(20).setListener(listener);
    }

    private void switchMenuListVisibility(Boolean show) {
        if (show) {
            fab_menu.setImageDrawable(getDrawable(R.drawable.an_fab_menu));
            ((AnimationDrawable) fab_menu.getDrawable()).start();
            // The three menu entries appear one after another, each started from the end of the
            // previous fade; the last listener does nothing.
            menuAnimateShow(efab_list, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    menuAnimateShow(efab_offline_map, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            menuAnimateShow(efab_app_info, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                        }
                    });
                }
            });
        } else {
            // Hiding is immediate, without animation.
            efab_list.setVisibility(View.GONE);
            efab_offline_map.setVisibility(View.GONE);
            efab_app_info.setVisibility(View.GONE);
            fab_menu.setImageDrawable(getDrawable(R.drawable.ic_menu));
        }
    }

    /**
     * INVISIBLE rather than GONE keeps these views' space in the ConstraintLayout, so views
     * constrained to them do not move while a bottom panel is open.
     */
    private void switchBottomButtonVisibility(Boolean show) {
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        fab_menu.setVisibility(visibility);
        switch_track.setVisibility(visibility);
        findViewById(R.id.fab_place).setVisibility(visibility);
        findViewById(R.id.fab_track).setVisibility(visibility);
        findViewById(R.id.fab_group).setVisibility(visibility);
    }

    /**
     * 请求后台运行权限,禁用电池优化
     */
    private void requestBackgroundRun() {
        // The battery-optimisation exemption exists from API 23, and below that nothing is asked.
        // When not exempt, the dialog's button opens the system request, whose result arrives as
        // REQUEST_CODE_ACTIVITY_BATTERY_OPTIMIZATIONS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName());
            Log.i(T, "是否停止优化电池使用量:" + hasIgnored);
            if (!hasIgnored) {
                BsdfInfo newFragment = BsdfInfo.newInstance(
                        REQUEST_CODE_INFO_BATTERY_OPTIMIZATIONS,
                        getString(R.string.battery_optimizations_title),
                        getString(R.string.battery_optimizations_description),
                        getString(R.string.action_know));
                newFragment.setCancelable(false);
                newFragment.show(getSupportFragmentManager(), "dialog_battery_optimizations");
            }
        }
    }

    /**
     * 地图初始化
     */
    private void map() {
        // Runs only after location permission: it starts the background service as a foreground
        // service, then builds the map. mapView is first assigned here, so code that may run
        // earlier, such as onResume and onPause, checks it for null.
        ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
        mapView = findViewById(R.id.mapView);
        // 关闭地图数据连接
        mapView.setUseDataConnection(false);
        // 关闭原始的缩放图标
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        // The map's zoom limits match MIN_ZOOM_LEVEL and MAX_ZOOM_LEVEL used by every tile source.
        mapView.setMinZoomLevel((double) MIN_ZOOM_LEVEL);
        mapView.setMaxZoomLevel((double) MAX_ZOOM_LEVEL);
        mapView.setMultiTouchControls(true);

        // A stored scale of 0, the default, leaves tile scaling off; any other value is used plus
        // 0.3, so 1.0 gives a factor of 1.3.
        float scale = preferences.getFloat(P_MAP_SCALE, 0.0f);
        if (scale != 0) {
            mapView.setTilesScaledToDpi(true);
            mapView.setTilesScaleFactor(scale + 0.3f);
        }

        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any drag stops following the user; returning false lets the map still handle the
                // gesture.
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    updateMyLocationFollow(false);
                }
                return false;
            }
        });

        // Zoom and centre come back as the strings written in onPause, in the coordinate system
        // active then; the defaults are zoom 4 and a fixed centre.
        mapView.getController().setZoom(Double.valueOf(preferences.getString(P_MAP_ZOOM, "4")));
        mapView.getController().setCenter(new GeoPoint(
                Double.valueOf(preferences.getString(P_MAP_LAT, "34.161818")),
                Double.valueOf(preferences.getString(P_MAP_LON, "106.699218"))));

        // The flag is restored before layerTypeClick replays the saved layer, so the replay finds
        // no change of system and leaves the restored centre alone. An id that no longer resolves
        // to a view falls back to the online satellite entry.
        isMarsCoordinate = Boolean.valueOf(preferences.getString(P_MAP_IS_MARS_COORDINATE, "false"));
        View v = findViewById(Integer.valueOf(preferences.getString(P_MAP_LAYER_ID, String.valueOf(R.id.layer_online_satellite))));
        if (v == null) {
            v = findViewById(R.id.layer_online_satellite);
        }
        layerTypeClick(v);

        fab_layer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker toggles on each tap, with the icon switching between close and
                // layers.
                if (layout_layer.getVisibility() == View.GONE) {
                    fab_layer.setImageDrawable(getDrawable(R.drawable.ic_close));
                    layout_layer.setVisibility(View.VISIBLE);
                    image_layer_triangle.setVisibility(View.VISIBLE);
                } else {
                    fab_layer.setImageDrawable(getDrawable(R.drawable.ic_layers));
                    layout_layer.setVisibility(View.GONE);
                    image_layer_triangle.setVisibility(View.GONE);
                }
            }
        });

        findViewById(R.id.fab_zoom_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.getController().zoomIn();
            }
        });

        findViewById(R.id.fab_zoom_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.getController().zoomOut();
            }
        });

        // 我的位置点击
        fab_my_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap clears any offset and follows the user exactly, centring at once instead
                // of waiting for the next position.
                if (service != null && service.getLocation() != null) {
                    followMyLocationOffsetLon = 0.0;
                    followMyLocationOffsetLat = 0.0;
                    updateMyLocationFollow(true);
                    Location location = service.getLocation();
                    mapView.getController().setCenter(normalMatchMapType(new GeoPoint(location.getLatitude(), location.getLongitude())));
                } else {
                    Toast.makeText(getApplicationContext(), "还不知道你的位置", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 我的位置长按,记录地图视图偏移位置
        fab_my_location.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Log.d(T, "偏移跟随");
                if (service != null && service.getLocation() != null) {
                    Location location = service.getLocation();
                    // A long press keeps the current view relative to the user: the offset is map
                    // centre minus the user's converted position. Example: centre at latitude
                    // 30.01 and user at 30.00 gives a latitude offset of 0.01, so later positions
                    // keep the user 0.01 degrees south of centre.
                    GeoPoint locationPoint = normalMatchMapType(new GeoPoint(location.getLatitude(), location.getLongitude()));
                    IGeoPoint mapCenterPoint = mapView.getMapCenter();
                    followMyLocationOffsetLon = mapCenterPoint.getLongitude() - locationPoint.getLongitude();
                    followMyLocationOffsetLat = mapCenterPoint.getLatitude() - locationPoint.getLatitude();
                    updateMyLocationFollow(true);
                } else {
                    Toast.makeText(getApplicationContext(), "还不知道你的位置", Toast.LENGTH_SHORT).show();
                }
                // Returning true consumes the long press, so the click handler, which would reset
                // the offset, does not also run.
                return true;
            }
        });

        // 开始菜单
        fab_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMenuListVisibility(efab_list.getVisibility() != View.VISIBLE);
            }
        });
        // 轨迹开关
        recordTrackUuid = preferences.getString(P_TRACK_UUID, "");
        // The switch is set from the saved uuid before its listener is attached, so restoring it
        // does not start a new recording.
        switch_track.setChecked(!recordTrackUuid.isEmpty());
        switch_track.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String uuid = "";
                // Switching on creates an empty track row with a timestamped name, draws it as the
                // recording line and saves its uuid, so a restart resumes the same recording.
                if (isChecked) { // 轨迹选中
                    requestBackgroundRun();
                    uuid = UUID.randomUUID().toString();
                    LocalDateTime now = LocalDateTime.now();
                    DbTrack dbTrack = new DbTrack(uuid, String.format("记录-%s", now.toString("yyyyMMdd-HHmmss")));
                    realm.beginTransaction();
                    dbTrack = realm.copyToRealm(dbTrack);
                    realm.commitTransaction();
                    replaceRecordTrack(dbTrack);
                    preferences.edit().putString(P_TRACK_UUID, uuid).apply();
                } else { // 轨迹没选中
                    // Switching off first clears the saved uuid, then deletes the row if it has
                    // fewer than two points or redraws it as an ordinary track.
                    preferences.edit().remove(P_TRACK_UUID).apply();
                    DbTrack dbTrack = realm.where(DbTrack.class).equalTo("uuid", recordTrackUuid).findFirst();
                    if (dbTrack != null) {
                        try {
                            // isValid checks that the row has not been removed meanwhile; errors
                            // are logged and the recording line is taken off the map in every
                            // case.
                            if (dbTrack.isValid()) {
                                // 记录少于两个点的轨迹直接删除
                                if (dbTrack.getPoints().size() < 2) {
                                    realm.beginTransaction();
                                    dbTrack.getPoints().deleteAllFromRealm();
                                    dbTrack.deleteFromRealm();
                                    realm.commitTransaction();
                                    Toast.makeText(getApplicationContext(), "这个轨迹没有记录任何位置!", Toast.LENGTH_SHORT).show();
                                } else {
                                    updateTrack(dbTrack);
                                }
                            }
                        } catch (Exception e) {
                            Log.w(T, e);
                        } finally {
                            mapView.getOverlayManager().remove(recordTrackPolyline);
                            recordTrackPolyline = null;
                        }
                    }
                    mapView.getOverlayManager().remove(recordTrackPolyline);
                    recordTrackPolyline = null;
                }
                // The new uuid, or an empty string when stopping, is kept here and broadcast to
                // the service; updateLocation appends points only while it is non-empty.
                recordTrackUuid = uuid;
                // 通过广播通知后台
                Intent intent = new Intent("BROADCAST_TRACK_UUID");
                intent.putExtra(P_TRACK_UUID, uuid);
                broadcastManager.sendBroadcast(intent);
            }
        });
        // 地点按钮
        findViewById(R.id.fab_place).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new place defaults to the map centre, converted to WGS84 before it goes to the
                // form.
                IGeoPoint geoPoint = mapView.getMapCenter();
                GeoPoint pointConvert = mapTypeToNormal(new GeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude()));
                Intent intent = new Intent(getApplicationContext(), ActivityPlaceForm.class);
                intent.putExtra("lon", pointConvert.getLongitude());
                intent.putExtra("lat", pointConvert.getLatitude());
                startActivityForResult(intent, REQUEST_CODE_ACTIVITY_PLACE_REPLACE);
            }
        });
        // 线段按钮
        findViewById(R.id.fab_track).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enters drawing mode with a fresh marker list and line and hides the bottom
                // buttons; the four button listeners are attached anew on each entry, replacing
                // the previous ones.
                editTrackMarkerList = new ArrayList<>();
                editTrackPolyline = new Polyline();
                editTrackPolyline.getOutlinePaint().setColor(ContextCompat.getColor(getApplicationContext(), R.color.trackPolylineEdit));
                editTrackPolyline.getOutlinePaint().setStrokeWidth(12);
                mapView.getOverlayManager().add(editTrackPolyline);

                switchMenuListVisibility(false);
                switchBottomButtonVisibility(false);
                layout_track_edit.setVisibility(View.VISIBLE);

                layout_track_edit.findViewById(R.id.button_track_edit_del).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo removes the last marker and the last line point together, keeping
                        // list and line the same length; with no markers it does nothing.
                        if (editTrackMarkerList.size() == 0) {
                            return;
                        }
                        Marker marker = editTrackMarkerList.get(editTrackMarkerList.size() - 1);
                        mapView.getOverlayManager().remove(marker);
                        editTrackMarkerList.remove(marker);
                        ArrayList<GeoPoint> points = editTrackPolyline.getPoints();
                        points.remove(points.size() - 1);
                        editTrackPolyline.setPoints(points);
                        mapView.invalidate();
                    }
                });
                layout_track_edit.findViewById(R.id.button_track_edit_add).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each added vertex is the current map centre in map coordinates, so the
                        // user pans the map to place it.
                        IGeoPoint geoPoint = mapView.getMapCenter();
                        GeoPoint nowPoint = new GeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude());

                        Marker marker = new Marker(mapView);
                        marker.setAnchor(0.5F, 0.5F);// 图标中心对准位置
                        marker.setPosition(nowPoint);
                        marker.setIcon(getDrawable(R.drawable.ic_circle_red));
                        marker.setInfoWindow(null);
                        mapView.getOverlayManager().add(marker);
                        editTrackMarkerList.add(marker);

                        ArrayList<GeoPoint> points = editTrackPolyline.getPoints();
                        points.add(nowPoint);
                        editTrackPolyline.setPoints(points);

                        mapView.invalidate();
                    }
                });
                MaterialButton button_track_edit_cancel = layout_track_edit.findViewById(R.id.button_track_edit_cancel);
                button_track_edit_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel tears drawing down: markers and line leave the map and both
                        // fields go back to null, which also keeps layerTypeClick from touching
                        // them.
                        layout_track_edit.setVisibility(View.GONE);
                        switchBottomButtonVisibility(true);
                        for (Marker marker : editTrackMarkerList) {
                            mapView.getOverlayManager().remove(marker);
                        }
                        mapView.getOverlayManager().remove(editTrackPolyline);
                        mapView.invalidate();
                        editTrackMarkerList = null;
                        editTrackPolyline = null;
                    }
                });
                layout_track_edit.findViewById(R.id.button_track_edit_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // At least two vertices are needed; they are converted to WGS84 and stored
                        // with a new track in one transaction, drawn, and the track form opens for
                        // naming. With fewer nothing is saved, and in both cases the cancel
                        // handler ends drawing mode.
                        if (editTrackMarkerList.size() > 1) {
                            String uuid = UUID.randomUUID().toString();
                            LocalDateTime now = LocalDateTime.now();
                            DbTrack dbTrack = new DbTrack(uuid, String.format("规划-%s", now.toString("yyyyMMdd-HHmmss")));
                            realm.beginTransaction();
                            dbTrack = realm.copyToRealm(dbTrack);
                            for (GeoPoint geoPoint : editTrackPolyline.getPoints()) {
                                GeoPoint pointConvert = mapTypeToNormal(geoPoint);
                                // Every vertex gets the save time as its timestamp and 0.0 as the
                                // last constructor argument.
                                DbTrackPoint dbTrackPoint = new DbTrackPoint(System.currentTimeMillis(), pointConvert.getLongitude(), pointConvert.getLatitude(), 0.0);
                                realm.insert(dbTrackPoint);
                                dbTrack.getPoints().add(dbTrackPoint);
                            }
                            realm.commitTransaction();

                            updateTrack(dbTrack);
                            Intent intent = new Intent(getApplicationContext(), ActivityTrackForm.class);
                            intent.putExtra("uuid", uuid);
                            startActivityForResult(intent, REQUEST_CODE_ACTIVITY_TRACK_REPLACE);
                        }
                        button_track_edit_cancel.callOnClick();
                    }
                });
            }
        });
        // 队友定位
        fab_group_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Following the group needs a stored group id; without one the user is told they
                // are not in a group.
                String groupName = preferences.getString(P_GROUP_ID, "");
                if (groupName.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "你不在队伍中", Toast.LENGTH_SHORT).show();
                } else {
                    updateGroupLocationFollow(true);
                }
            }
        });
        // 通行伙伴按钮点击
        fab_group = findViewById(R.id.fab_group);
        fab_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a group id the info screen opens with the user name, group id and current
                // teammate names; otherwise the join form opens. Both results come back through
                // onActivityResult.
                String groupId = preferences.getString(P_GROUP_ID, "");
                if (!groupId.isEmpty()) {
                    ArrayList<String> groupTeammateNameList = new ArrayList<>();
                    for (ServiceBackground.GroupUserInfo gui : groupTeammateMap.values()) {
                        groupTeammateNameList.add(gui.name);
                    }

                    Intent intent = new Intent(getApplicationContext(), ActivityGroupInfo.class);
                    intent.putExtra("user_name", preferences.getString(P_USER_NAME, ""));
                    intent.putExtra("group_name", preferences.getString(P_GROUP_ID, ""));
                    intent.putStringArrayListExtra("teammateNames", groupTeammateNameList);

                    startActivityForResult(intent, REQUEST_CODE_ACTIVITY_GROUP_INFO);
                } else {
                    Intent intent = new Intent(getApplicationContext(), ActivityGroupJoinForm.class);
                    intent.putExtra("user_name", preferences.getString(P_USER_NAME, ""));
                    startActivityForResult(intent, REQUEST_CODE_ACTIVITY_GROUP_JOIN);
                }
            }
        });
        // 对讲按钮
        image_microphone = findViewById(R.id.image_microphone);

        // The talk button rocks downward by up to 6 dp every 100 ms, repeated 10000 times so it
        // runs until cancelled; it is used both while recording and while a received clip plays.
        microphoneRockAnimator = ValueAnimator.ofFloat(0, getDp(6));
        microphoneRockAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float y = (float) animation.getAnimatedValue();
                image_microphone.setTranslationY(y);
            }
        });
        microphoneRockAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Start raises the button to 0.8 alpha and cancel drops it back to 0.3 and clears
                // the offset; the end and repeat callbacks do nothing.
                image_microphone.setAlpha(0.8f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                image_microphone.setAlpha(0.3f);
                image_microphone.setTranslationY(0f);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        microphoneRockAnimator.setDuration(100); // 100毫秒
        microphoneRockAnimator.setRepeatCount(10000);
        image_microphone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 按下
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d(T, "按下");
                    // A press while the animation runs, as during playback, is refused by
                    // returning false, so this listener gets no ACTION_UP for that gesture and the
                    // playback rocking is left running.
                    if (microphoneRockAnimator.isRunning()) {
                        return false;
                    }
                    startGroupAudio();
                    microphoneRockAnimator.start();
                }
                // 松开
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Release ends the recording, sending or discarding it, then stops the
                    // rocking.
                    Log.d(T, "松开");
                    stopGroupAudio();
                    microphoneRockAnimator.cancel();
                }
                return true;
            }
        });
        // 通过存储的组Id检查是否在某个组,有的话显示微信式对讲按钮
        if (!preferences.getString(P_GROUP_ID, "").isEmpty()) {
            // The talk button shows whenever a group id is stored, so it is back after a restart
            // while still in a group.
            image_microphone.setVisibility(View.VISIBLE);
        }
        showGroupButtons();

        // 列表按钮事件
        efab_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ActivityList.class);
                startActivityForResult(intent, REQUEST_CODE_ACTIVITY_LIST);
                // Each menu entry closes the menu through the menu button's own click handler
                // after acting.
                fab_menu.callOnClick();
            }
        });
        // 离线地图下载按钮
        efab_offline_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBottomButtonVisibility(false);
                layout_offline.setVisibility(View.VISIBLE);

                MaterialButton button_offline_cancel = layout_offline.findViewById(R.id.button_offline_cancel);
                button_offline_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layout_offline.setVisibility(View.GONE);
                        switchBottomButtonVisibility(true);
                    }
                });
                layout_offline.findViewById(R.id.button_offline_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The visible area is in map coordinates, so its north-west and south-east
                        // corners are converted to WGS84 before the box goes to the download
                        // screen.
                        BoundingBox boundingBox = mapView.getBoundingBox();
                        Log.d(T, String.format("图层坐标区域: %s", boundingBox.toString()));
                        GeoPoint northWestGeoPoint = new GeoPoint(boundingBox.getLatNorth(), boundingBox.getLonWest());
                        GeoPoint normalNorthWestGeoPoint = mapTypeToNormal(northWestGeoPoint);
                        boundingBox.setLatNorth(normalNorthWestGeoPoint.getLatitude());
                        boundingBox.setLonWest(normalNorthWestGeoPoint.getLongitude());

                        GeoPoint southEastGeoPoint = new GeoPoint(boundingBox.getLatSouth(), boundingBox.getLonEast());
                        GeoPoint normalSouthEastGeoPoint = mapTypeToNormal(southEastGeoPoint);
                        boundingBox.setLatSouth(normalSouthEastGeoPoint.getLatitude());
                        boundingBox.setLonEast(normalSouthEastGeoPoint.getLongitude());
                        Log.d(T, String.format("标准坐标区域: %s", boundingBox.toString()));

                        Intent intent = new Intent(getApplicationContext(), ActivityOffline.class);
                        intent.putExtra("boundingBox", (Parcelable) boundingBox);
                        startActivity(intent);
                        button_offline_cancel.callOnClick();
                    }
                });
                fab_menu.callOnClick();
            }
        });
        // 应用信息按钮
        efab_app_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ActivityAppInfo.class));
                fab_menu.callOnClick();
            }
        });

        // 加载本地的地点信息
        for (final DbPlace dbPlace : realm.where(DbPlace.class).findAll()) {
            // Stored places and tracks are drawn once the map exists; the track whose uuid matches
            // the saved recording is drawn as the recording line instead.
            updatePlaceMarker(dbPlace);
        }
        // 显示曾经的线段
        for (DbTrack dbTrack : realm.where(DbTrack.class).findAll()) {
            if (dbTrack.getUuid().equals(recordTrackUuid)) {
                replaceRecordTrack(dbTrack);
            } else {
                updateTrack(dbTrack);
            }
        }
    }

    /**
     * With location permission already granted the map is built at once; otherwise a
     * non-cancellable explanation is shown, its button leads to the system request, and that
     * result calls map() or shows a closing dialog.
     */
    private void init() {
        // 申请定位权限
        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            BsdfInfo newFragment = BsdfInfo.newInstance(
                    REQUEST_CODE_INFO_LOCATION_EXPLANATION,
                    getString(R.string.permission_location_title),
                    getString(R.string.permission_location_description),
                    getString(R.string.action_know));
            newFragment.setCancelable(false);
            newFragment.show(getSupportFragmentManager(), "info");
        } else {
            map();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_ACTIVITY_BATTERY_OPTIMIZATIONS:
                // Only a refused battery exemption is reported, with a long warning.
                if (resultCode == RESULT_OK) {
                    // 已关闭电池优化,不显示警告
                } else {
                    Toast.makeText(getApplicationContext(), "你仍然开启了电池优化，一旦锁屏或切换到其它应用，定位功能就会失效！", Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_CODE_ACTIVITY_PLACE_REPLACE:
                if (resultCode == RESULT_OK && data != null) {
                    String uuid = data.getStringExtra("uuid");
                    // The form returns the uuid of the place it saved, which is reloaded and
                    // redrawn.
                    updatePlaceMarker(realm.where(DbPlace.class).equalTo("uuid", uuid).findFirst());
                }
                break;
            case REQUEST_CODE_ACTIVITY_TRACK_REPLACE:
                if (resultCode == RESULT_OK && data != null) {
                    String uuid = data.getStringExtra("uuid");
                    updateTrack(realm.where(DbTrack.class).equalTo("uuid", uuid).findFirst());
                }
                break;
            case REQUEST_CODE_ACTIVITY_LIST:
                if (resultCode == RESULT_OK && data != null) {
                    // The list screen returns deletions, edits and an optional target, and
                    // deletions are applied before edits. A non-empty lineTo wins over placeTo:
                    // the track is drawn if missing and framed with 0.4 spacing, animated, while a
                    // place target is shown at zoom 12; both turn following off.
                    deleteTracks(data.getStringArrayListExtra("lineDeleteList"));
                    deletePlaces(data.getStringArrayListExtra("placeDeleteList"));

                    for (String uuid : data.getStringArrayListExtra("lineEditList")) {
                        updateTrack(realm.where(DbTrack.class).equalTo("uuid", uuid).findFirst());
                    }
                    for (String uuid : data.getStringArrayListExtra("placeEditList")) {
                        updatePlaceMarker(realm.where(DbPlace.class).equalTo("uuid", uuid).findFirst());
                    }

                    String lineTo = data.getStringExtra("lineTo");
                    if (!lineTo.isEmpty()) {
                        updateMyLocationFollow(false);
                        // 地图上还没有这条线段时先加载
                        if (!trackPolylineMap.containsKey(lineTo)) {
                            updateTrack(realm.where(DbTrack.class).equalTo("uuid", lineTo).findFirst());
                        }
                        // 缩放地图显示整条线段
                        BoundingBox trackBoundingBox = BoundingBox.fromGeoPoints(trackPolylineMap.get(lineTo).getPoints());
                        boundingBoxIncreaseSpacing(trackBoundingBox, 0.4);
                        mapView.zoomToBoundingBox(trackBoundingBox, true);
                    } else {
                        String placeTo = data.getStringExtra("placeTo");
                        if (!placeTo.isEmpty()) {
                            updateMyLocationFollow(false);
                            mapView.getController().setZoom(12.0);
                            mapView.getController().setCenter(placeMarkerMap.get(placeTo).getPosition());
                        }
                    }
                }
                break;
            case REQUEST_CODE_ACTIVITY_PRIVACY_POLICY:
                // Accepting the policy continues to the permission check; declining closes the
                // activity.
                if (resultCode == RESULT_OK) {
                    init();
                } else {
                    finish();
                }
                break;
            case REQUEST_CODE_ACTIVITY_GROUP_JOIN:
                if (resultCode == RESULT_OK && data != null) {
                    // After joining, name and group go to the service, group following is switched
                    // on through its own button, the talk button appears and the battery exemption
                    // is asked for.
                    service.updateUserName(data.getStringExtra("user_name"));
                    service.joinGroup(data.getStringExtra("group_name"));
                    fab_group_location.callOnClick();
                    image_microphone.setVisibility(View.VISIBLE);
                    requestBackgroundRun();
                }
                break;
            case REQUEST_CODE_ACTIVITY_GROUP_INFO:
                if (resultCode == RESULT_OK && data != null) {
                    // An exit result leaves the group and clears all teammate drawings; otherwise
                    // only a changed user name is passed on.
                    if (data.hasExtra("exit")) {
                        service.exitGroup();
                        destroyTeammate();
                    } else if (data.hasExtra("user_name")) {
                        service.updateUserName(data.getStringExtra("user_name"));
                    }
                }
                break;
            case REQUEST_CODE_ACTIVITY_UPDATE_INFO:
                if (resultCode == RESULT_OK) {
                    // Without a bound service the result is dropped.
                    if (service != null) {
                        service.updateVersion();
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_LOCATION:
                // An empty grantResults, as a cancelled request gives, counts as denied; denial
                // shows a dialog whose only button finishes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // 申请定位成功
                    map(); // 初始化地图
                } else {
                    BsdfInfo newFragment = BsdfInfo.newInstance(
                            REQUEST_CODE_INFO_LOCATION_DENIED,
                            "你不让我获取位置信息",
                            "你是拿我当纸质地图的吗？哪我还能干嘛……我好难啊",
                            "关掉得了");
                    newFragment.setCancelable(false);
                    newFragment.show(getSupportFragmentManager(), "info");
                }
                break;
            case REQUEST_CODE_PERMISSION_RECORD_AUDIO:
                // A grant does not start recording; the user is told to press the button again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // 申请录音成功
                    Toast.makeText(getApplicationContext(), "再次按住话筒开始对讲", Toast.LENGTH_SHORT).show();
                } else {
                    BsdfInfo newFragment = BsdfInfo.newInstance(
                            REQUEST_CODE_INFO_RECORD_AUDIO_DENIED,
                            "你不让我录音",
                            "那就别按对讲按钮了!",
                            getString(R.string.action_know));
                    newFragment.setCancelable(false);
                    newFragment.show(getSupportFragmentManager(), "info");
                }
                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues = event.values.clone();
        }
        // The latest samples of both sensors give the rotation matrix, and getOrientation fills
        // azimuth, pitch and roll in radians, turned into degrees below.
        SensorManager.getRotationMatrix(rotationMatrixR, null, accelerometerValues, magneticValues);
        SensorManager.getOrientation(rotationMatrixR, orientationValues);
        float degree = (float) Math.toDegrees(orientationValues[0]);
        float degreeY = (float) Math.toDegrees(orientationValues[1]);
        float degreeZ = (float) Math.toDegrees(orientationValues[2]);

        // 手机倾斜过大时隐藏方向指针
        if (Math.abs(degreeY) > 50 || Math.abs(degreeZ) > 30) {
            // Pitch beyond 50 degrees or roll beyond 30 hides the arrow through -1. Otherwise
            // azimuth in -180 to 180 is moved into 0 to 360: -90 becomes 270.
            updateMapOrientation(-1);
        } else {
            if (degree < 0) {
                degree += 360;
            }
            updateMapOrientation(degree);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onDialogFragmentTipButtonClick(int buttonId) {
        switch (buttonId) {
            case REQUEST_CODE_INFO_LOCATION_EXPLANATION:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSION_LOCATION);
                break;
            case REQUEST_CODE_INFO_LOCATION_DENIED:
                finish();
                break;
            case REQUEST_CODE_INFO_BATTERY_OPTIMIZATIONS:
                // The exemption request names this package through a package: URI, and its result
                // is checked under REQUEST_CODE_ACTIVITY_BATTERY_OPTIMIZATIONS.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                startActivityForResult(intent, REQUEST_CODE_ACTIVITY_BATTERY_OPTIMIZATIONS);
                break;
            case REQUEST_CODE_INFO_RECORD_AUDIO_EXPLANATION:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_PERMISSION_RECORD_AUDIO);
                break;
            // The recording-denied dialog just closes.
            case REQUEST_CODE_INFO_RECORD_AUDIO_DENIED:
                break;
        }
    }

    /**
     * 方向改变
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lays out for the display's current rotation; the upside-down portrait case is handled by
        // the listener in onCreate.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        screenOrientationUpdate(rotation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // osmdroid's configuration and its cache and base paths are set before setContentView,
        // because the MapView in the layout reads that configuration when inflated.
        org.osmdroid.config.Configuration.getInstance().load(getApplicationContext(), getPreferences(MODE_PRIVATE));
        org.osmdroid.config.Configuration.getInstance().setOsmdroidTileCache(getExternalCacheDir());
        org.osmdroid.config.Configuration.getInstance().setOsmdroidBasePath(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
        setContentView(R.layout.activity_main);

        // 获取状态栏目的高度
        statusBarHeight = getStatusBarHeight();
        Log.i(T, "状态栏高度:" + statusBarHeight);
        navigationBarHeight = getNavigationBarHeight();
        Log.i(T, "导航栏高度:" + navigationBarHeight);
        // 绑定控件
        layout_root = findViewById(R.id.layout_root);
        image_orientation = findViewById(R.id.image_orientation);
        text_lonlat = findViewById(R.id.text_lonlat);
        text_height = findViewById(R.id.text_height);
        fab_layer = findViewById(R.id.fab_layer);
        fab_my_location = findViewById(R.id.fab_my_location);
        fab_group_location = findViewById(R.id.fab_group_location);
        layout_layer = findViewById(R.id.layout_layer);
        image_layer_triangle = findViewById(R.id.image_layer_triangle);
        efab_list = findViewById(R.id.efab_list);
        efab_offline_map = findViewById(R.id.efab_offline_map);
        efab_app_info = findViewById(R.id.efab_app_info);
        fab_menu = findViewById(R.id.fab_menu);
        switch_track = findViewById(R.id.switch_track);
        layout_offline = findViewById(R.id.layout_offline);
        layout_track_edit = findViewById(R.id.layout_track_edit);

        // The preferences file and Realm instance opened here are used by every later method;
        // Realm is closed in onDestroy.
        preferences = getSharedPreferences(P, MODE_PRIVATE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastReceiver = new LocalBroadcastReceiver();

        serviceIntent = new Intent(getApplicationContext(), ServiceBackground.class);
        realm = Realm.getDefaultInstance();

        // 方向传感器初始化
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Both sensors feed onSensorChanged at the normal rate and are unregistered in onDestroy.
        if (sensorManager != null) {
            Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            Log.i(T, "设备没有方位传感器!");
        }

        // 监听设备方向,判断是否进入或离开竖屏头朝下
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int rotation) {
                // Ignored unless system auto-rotate is on. Angles strictly between 135 and 225
                // mean upside-down portrait; leaving that band above 225 lays out as ROTATION_90,
                // below 135 as ROTATION_270, and exactly 135 or 225 changes nothing.
                if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
                    return;
                }
                if (!isRotation180 && rotation < 225 && rotation > 135) {
                    isRotation180 = true;
                    Log.d(T, "进入竖屏头朝下");
                } else if (isRotation180 && (rotation > 225 || rotation < 135)) {
                    isRotation180 = false;
                    Log.d(T, "离开竖屏头朝下");
                    if (rotation > 225) {
                        screenOrientationUpdate(Surface.ROTATION_90);
                    } else {
                        screenOrientationUpdate(Surface.ROTATION_270);
                    }
                }
            }
        };
        orientationEventListener.enable();

        // A random user id is created once and kept from then on.
        String userId = preferences.getString(P_USER_ID, "");
        if (userId.isEmpty()) {
            preferences.edit().putString(P_USER_ID, UUID.randomUUID().toString()).apply();
        }

        // 显示隐私政策
        if (preferences.getBoolean(P_SHOW_PRIVACY_POLICY, true)) {
            // The policy flag defaults to true, so a first launch goes through the policy screen,
            // whose result leads to init.
            Intent intent = new Intent(getApplicationContext(), ActivityPrivacyPolicy.class);
            startActivityForResult(intent, REQUEST_CODE_ACTIVITY_PRIVACY_POLICY);
        } else {
            init();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound on every start and unbound in onStop, so the connection follows visibility;
        // BIND_IMPORTANT raises the service's priority while bound.
        bindService(serviceIntent, serviceConnection, BIND_IMPORTANT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // Layout is refreshed on every resume in case the rotation changed meanwhile.
        screenOrientationUpdate(rotation);

        if (mapView != null) {
            mapView.onResume();
        }

        // The recording line is rebuilt from the stored points, replacing the points
        // updateLocation added in memory.
        if (!recordTrackUuid.isEmpty()) {
            DbTrack dbTrack = realm.where(DbTrack.class).equalTo("uuid", recordTrackUuid).findFirst();
            if (dbTrack != null) {
                replaceRecordTrack(dbTrack);
            }
        }
        // 接收后台服务的本地广播
        IntentFilter intentFilter = new IntentFilter();
        // The receiver is registered only while resumed, so broadcasts sent while paused are not
        // handled here.
        intentFilter.addAction("BROADCAST_TOAST");
        intentFilter.addAction("BROADCAST_LOCATION");
        intentFilter.addAction("BROADCAST_VERSION_UPDATE");
        intentFilter.addAction("BROADCAST_API_UPDATE");
        intentFilter.addAction("BROADCAST_GROUP_LOCATION");
        intentFilter.addAction("BROADCAST_GROUP_AUDIO_PLAY");
        intentFilter.addAction("BROADCAST_GROUP_AUDIO_OVER");
        broadcastManager.registerReceiver(localBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Zoom and centre are saved as strings in the current map coordinates, matching how map()
        // restores them with the saved coordinate flag; skipped when the map was never built.
        broadcastManager.unregisterReceiver(localBroadcastReceiver);
        if (mapView != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(P_MAP_ZOOM, String.valueOf(mapView.getZoomLevelDouble()));
            IGeoPoint geoPoint = mapView.getMapCenter();
            editor.putString(P_MAP_LON, String.valueOf(geoPoint.getLongitude()));
            editor.putString(P_MAP_LAT, String.valueOf(geoPoint.getLatitude()));
            editor.apply();

            mapView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart binds every time, so the binding is undone here even when the service has not
        // connected yet. Unbind errors are logged, not thrown.
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
            Log.w(T, e);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        orientationEventListener.disable();
        realm.close();
        // 没有记录轨迹也不在队伍中时停止后台服务
        if (preferences.getString(P_TRACK_UUID, "").isEmpty() && preferences.getString(P_GROUP_ID, "").isEmpty()) {
            // The service keeps running after the activity is gone only while a recording or a
            // group is active.
            this.stopService(serviceIntent);
        }
    }

    /**
     * Info window for place markers with delete and edit actions; the marker it belongs to is held
     * only while the window is open.
     */
    public class PlaceMarkerInfoWindow extends BasicInfoWindow {
        protected Marker mMarkerRef;

        public PlaceMarkerInfoWindow(int layoutResId, MapView mapView) {
            super(layoutResId, mapView);
        }

        public Marker getMarkerReference() {
            return mMarkerRef;
        }

        @Override
        public void onOpen(Object item) {
            super.onOpen(item);
            // The marker reference is set on open and cleared on close, so the handlers below read
            // the id before calling close.
            mMarkerRef = (Marker) item;
            if (mView == null) {
                Log.w("OsmDroid", "Error trapped, MarkerInfoWindow.open, mView is null!");
                return;
            }
            TextView titleText = mView.findViewById(R.id.bubble_title);
            // An empty title line is hidden instead of showing as blank space.
            if (titleText.getText().length() == 0) {
                titleText.setVisibility(View.GONE);
            }
            // 删除
            mView.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is copied first because close() leads to onClose, which clears
                    // mMarkerRef. Deletion happens only if the snackbar action is tapped while it
                    // shows.
                    final String uuid = mMarkerRef.getId();
                    Log.d(T, "删除:" + uuid);
                    close();
                    Snackbar.make(fab_menu, R.string.delete_confirm, Snackbar.LENGTH_LONG).setAction(R.string.action_delete, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<String> uuidList = new ArrayList<>();
                            uuidList.add(uuid);
                            deletePlaces(uuidList);
                        }
                    }).show();
                }
            });
            // 修改
            mView.findViewById(R.id.button_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(T, "修改:" + mMarkerRef.getId());

                    // Edit opens the place form with the uuid; its result comes back under
                    // REQUEST_CODE_ACTIVITY_PLACE_REPLACE, which redraws the marker.
                    Intent intent = new Intent(getApplicationContext(), ActivityPlaceForm.class);
                    intent.putExtra("uuid", mMarkerRef.getId());
                    startActivityForResult(intent, REQUEST_CODE_ACTIVITY_PLACE_REPLACE);
                    close();
                }
            });
        }

        @Override
        public void onClose() {
            super.onClose();
            mMarkerRef = null;
        }
    }

    /**
     * Info window for track labels; besides edit, delete and close it shows the length in metres
     * handed over by updateTrack.
     */
    public class TrackMarkerInfoWindow extends BasicInfoWindow {
        protected Marker mMarkerRef;
        private double distance;

        public TrackMarkerInfoWindow(int layoutResId, MapView mapView, double distance) {
            super(layoutResId, mapView);
            this.distance = distance;
        }

        public Marker getMarkerReference() {
            return mMarkerRef;
        }

        @Override
        public void onOpen(Object item) {
            super.onOpen(item);
            mMarkerRef = (Marker) item;
            if (mView == null) {
                Log.w("OsmDroid", "Error trapped, MarkerInfoWindow.open, mView is null!");
                return;
            }
            TextView titleText = mView.findViewById(R.id.bubble_title);
            if (titleText.getText().length() == 0) {
                titleText.setVisibility(View.GONE);
            }
            TextView textDistance = mView.findViewById(R.id.text_distance);
            // Metres are shown as kilometres with one decimal: 12345 becomes 12.3.
            textDistance.setText(String.format("长度：%.1f公里", distance / 1000));
            // 删除
            mView.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String uuid = mMarkerRef.getId();
                    Log.d(T, "删除:" + uuid);
                    close();

                    Snackbar.make(fab_menu, R.string.delete_confirm, Snackbar.LENGTH_LONG).setAction(R.string.action_delete, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<String> uuidList = new ArrayList<>();
                            uuidList.add(uuid);
                            deleteTracks(uuidList);
                        }
                    }).show();
                }
            });
            // 修改
            mView.findViewById(R.id.button_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(T, "修改:" + mMarkerRef.getId());

                    Intent intent = new Intent(getApplicationContext(), ActivityTrackForm.class);
                    intent.putExtra("uuid", mMarkerRef.getId());
                    startActivityForResult(intent, REQUEST_CODE_ACTIVITY_TRACK_REPLACE);
                    close();
                }
            });

            // 关闭
            mView.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }

        @Override
        public void onClose() {
            super.onClose();
            mMarkerRef = null;
        }
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action is logged and dropped before the switch, since
            // switching on a null string would throw.
            if (intent.getAction() == null) {
                Log.w(T, "没有设置Action!");
                return;
            }
            switch (intent.getAction()) {
                case "BROADCAST_TOAST":
                    Toast.makeText(getApplicationContext(), intent.getStringExtra("text"), Toast.LENGTH_SHORT).show();
                    break;
                case "BROADCAST_LOCATION":
                    // Positions from the service are current, so they pass isCurrent true and can
                    // extend a recording.
                    Location location = intent.getParcelableExtra("location");
                    updateLocation(location, true);
                    break;
                case "BROADCAST_VERSION_UPDATE":
                    Intent updateIntent = new Intent(getApplicationContext(), ActivityUpdateInfo.class);
                    startActivityForResult(updateIntent, REQUEST_CODE_ACTIVITY_UPDATE_INFO);
                    break;
                case "BROADCAST_GROUP_LOCATION":
                    String json = intent.getStringExtra("json");
                    // The teammate list arrives as JSON; the TypeToken keeps the element type so
                    // Gson builds GroupUserInfo objects for updateTeammate.
                    ArrayList<ServiceBackground.GroupUserInfo> guiList = gson.fromJson(json, new TypeToken<ArrayList<ServiceBackground.GroupUserInfo>>() {
                    }.getType());
                    updateTeammate(guiList);
                    break;
                case "BROADCAST_GROUP_AUDIO_PLAY":
                    // Incoming audio swaps the button to the horn icon and rocks it; OVER stops
                    // the rocking and restores the microphone icon.
                    image_microphone.setImageDrawable(getDrawable(R.drawable.ve_horn));
                    microphoneRockAnimator.start();
                    break;
                case "BROADCAST_GROUP_AUDIO_OVER":
                    microphoneRockAnimator.cancel();
                    image_microphone.setImageDrawable(getDrawable(R.drawable.ve_microphone));
                    break;
                case "BROADCAST_API_UPDATE":
                    showGroupButtons();
                    break;
                default:
                    Log.w(T, "没有处理Action:" + intent.getAction());
            }
        }
    }
}
