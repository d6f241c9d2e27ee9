package red.lilu.outmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import stubs.StandIn;

/**
 * Team sharing and push-to-talk against the stand-in's team server: the
 * app joins through its form, the second member of team t1 is a plain WebSocket client.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeamTest {
    private StandIn standIn;
    private Member m2;
    private MainActivity main;
    private ServiceBackground service;
    private ShadowActivity.IntentForResult started;

    /** The second member, speaking the app's protocol. */
    private static class Member extends WebSocketListener {
        final OkHttpClient client = new OkHttpClient();
        final LinkedBlockingQueue<String> lists = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<ByteString> clips = new LinkedBlockingQueue<>();
        final WebSocket ws;

        Member(String api) {
            ws = client.newWebSocket(new Request.Builder().url(api + "/websocket").build(), this);
        }

        void info(double lon, double lat, long ts) {
            ws.send(String.format("{\"type\":\"INFO_UPDATE\",\"user_info\":{\"uuid\":\"m2\",\"name\":\"乙\",\"group\":\"t1\",\"lon\":%s,\"lat\":%s,\"dir\":0,\"ts\":%d}}", lon, lat, ts));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            lists.add(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            clips.add(bytes);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    private static SharedPreferences preferences() {
        return AppHost.app().getSharedPreferences(MainActivity.P, 0);
    }

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start(Files.createTempDirectory("web").toFile());
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The user id was made on the first start (AppHost creates the service before MainActivity would make it)
        preferences().edit().putString(MainActivity.P_API_URL, standIn.apiUrl()).putString(MainActivity.P_USER_ID, "m1").commit();
        main = AppHost.startMap().get();
        service = get(main, "service");
        fix(10.0, 50.0);
    }

    @After
    public void tearDown() throws Exception {
        service.exitGroup();
        if (m2 != null) {
            m2.ws.cancel();
            m2.client.dispatcher().executorService().shutdown();
        }
        standIn.close();
    }

    // A GPS fix through the location manager, after what the main looper holds
    static void fix(double lon, double lat) {
        shadowOf(Looper.getMainLooper()).idle();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private android.app.Activity clickGroup(Class<? extends android.app.Activity> form) {
        main.findViewById(R.id.fab_group).performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(form.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(form, started.intent).setup().get();
    }

    private void result(android.app.Activity form) {
        assertTrue(form.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    private static EditText field(android.app.Activity form, int id) {
        return ((TextInputLayout) form.findViewById(id)).getEditText();
    }

    // Fills the join form and hands its result to the map
    private void fill(android.app.Activity form, String group, String name) {
        field(form, R.id.input_layout_group_name).setText(group);
        field(form, R.id.input_layout_user_name).setText(name);
        form.findViewById(R.id.button_ok).performClick();
        result(form);
    }

    // Join t1 through the form; done when the stand-in has this member with its fix; then the second member connects
    private void join(android.app.Activity form, String name) throws Exception {
        fill(form, "t1", name);
        AppHost.waitFor(() -> standIn.members("t1").size() == 1 && standIn.members("t1").get(0).lon == 10.0);
        m2 = new Member(standIn.apiUrl());
    }

    private void joinWithTeammate() throws Exception {
        join(clickGroup(ActivityGroupJoinForm.class), "甲");
        m2.info(10.01, 50.01, System.currentTimeMillis());
        AppHost.waitFor(() -> badge() != null);
    }

    private Marker badge() throws Exception {
        HashMap<String, Marker> markers = get(main, "groupMarkerMap");
        return markers.get("m2");
    }

    // A pixel of the badge's body, left of the name
    private static int badgeColor(Marker marker) {
        Bitmap bitmap = ((BitmapDrawable) marker.getIcon()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 12, bitmap.getHeight() * 2 / 5);
    }

    @Test
    public void joinShowsTeammate() throws Exception {
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_group).getVisibility());
        android.app.Activity form = clickGroup(ActivityGroupJoinForm.class);
        EditText group = field(form, R.id.input_layout_group_name);
        EditText user = field(form, R.id.input_layout_user_name);
        form.findViewById(R.id.button_ok).performClick();
        assertEquals("必须填写", String.valueOf(group.getError()));
        assertEquals("必须填写", String.valueOf(user.getError()));
        group.setText("t1");
        user.setText("12345");
        form.findViewById(R.id.button_ok).performClick();
        assertEquals("不要超过4个字", String.valueOf(user.getError()));
        assertFalse(form.isFinishing());
        join(form, "甲乙");
        StandIn.Info me = standIn.members("t1").get(0);
        assertEquals("m1", me.uuid);
        assertEquals("甲乙", me.name);
        assertEquals(50.0, me.lat, 0);

        // The teammate shows: badge and trail in one colour of its own
        MapView mapView = get(main, "mapView");
        long now = System.currentTimeMillis();
        m2.info(10.01, 50.01, now);
        AppHost.waitFor(() -> badge() != null);
        HashMap<String, Polyline> trails = get(main, "groupPolylineMap");
        Polyline trail = trails.get("m2");
        assertTrue(mapView.getOverlays().contains(badge()));
        assertTrue(mapView.getOverlays().contains(trail));
        assertEquals(10.01, badge().getPosition().getLongitude(), 0);
        assertEquals(trail.getOutlinePaint().getColor(), badgeColor(badge()));
        assertNotEquals(Color.GRAY, badgeColor(badge()));
        // It moves with its positions
        m2.info(10.02, 50.02, now + 3000);
        AppHost.waitFor(() -> badge().getPosition().getLongitude() == 10.02);
        List<GeoPoint> points = trail.getPoints();
        assertEquals(50.02, points.get(points.size() - 1).getLatitude(), 0);
        // A time that stops changing turns it grey once it is over a minute old
        long old = System.currentTimeMillis() - 58000;
        m2.info(10.025, 50.025, old);
        AppHost.waitFor(() -> badge().getPosition().getLongitude() == 10.025);
        assertNotEquals(Color.GRAY, badgeColor(badge()));
        Thread.sleep(Math.max(0, old + 60500 - System.currentTimeMillis()));
        m2.info(10.026, 50.026, old);
        AppHost.waitFor(() -> badge().getPosition().getLongitude() == 10.026);
        assertEquals(Color.GRAY, badgeColor(badge()));
        // A position over a minute old turns it grey
        m2.info(10.03, 50.03, now - 61000);
        AppHost.waitFor(() -> badge().getPosition().getLongitude() == 10.03);
        assertEquals(Color.GRAY, badgeColor(badge()));

        // Team info: count, name, invite text
        android.app.Activity info = clickGroup(ActivityGroupInfo.class);
        assertEquals("队友：1个", ((TextView) info.findViewById(R.id.text_teammate_count)).getText().toString());
        ChipGroup chips = info.findViewById(R.id.chip_group_teammate_name);
        assertEquals("乙", ((TextView) chips.getChildAt(0)).getText().toString());
        info.findViewById(R.id.button_copy).performClick();
        String invite = ((ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(invite, invite.contains("“t1”") && invite.contains("/?group=t1"));
    }

    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    // Holds the microphone. Robolectric's MediaRecorder writes no file, so the test writes what it would have
    // recorded. The app times the hold with System.currentTimeMillis, the real clock here, so the hold is slept;
    // the main looper is not run meanwhile (one idle would run the 1000 s rock animation through).
    private void talk(byte[] clip, long millis) throws Exception {
        View mic = main.findViewById(R.id.image_microphone);
        touch(mic, MotionEvent.ACTION_DOWN);
        FileUtils.writeByteArrayToFile(new File(main.getExternalCacheDir(), "record.3gp"), clip);
        Thread.sleep(millis);
        touch(mic, MotionEvent.ACTION_UP);
    }

    // One second of AMR-NB 12.2k frames
    private static byte[] amr() {
        byte[] clip = new byte[6 + 50 * 32];
        System.arraycopy("#!AMR\n".getBytes(), 0, clip, 0, 6);
        for (int i = 0; i < 50; i++) {
            clip[6 + i * 32] = 0x3C;
        }
        return clip;
    }

    @Test
    public void clipsEachWay() throws Exception {
        joinWithTeammate();
        View mic = main.findViewById(R.id.image_microphone);
        assertEquals(View.VISIBLE, mic.getVisibility());

        // Held over 1 s: the clip reaches the teammate
        byte[] mine = amr();
        mine[100] = 1;
        talk(mine, 1100);
        assertArrayEquals(mine, m2.clips.poll(10, TimeUnit.SECONDS).toByteArray());
        File record = new File(main.getExternalCacheDir(), "record.3gp");
        assertFalse(record.exists());
        // Shorter: discarded; after this member's next position the teammate still has no second clip
        talk(amr(), 0);
        assertFalse(record.exists());
        m2.lists.clear();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        m2.lists.poll(10, TimeUnit.SECONDS);
        assertNull(m2.clips.poll());

        // The teammate's clip: written to a file, played, the microphone turns into the rocking horn.
        // Robolectric has no decoder: one for AMR-NB is registered, giving 20 ms of silence a frame.
        MediaFormat amrFormat = MediaFormat.createAudioFormat("audio/3gpp", 8000, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("amrnb")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(amrFormat).build()).build());
        ShadowMediaCodec.addDecoder("amrnb", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(new byte[320])));
        ValueAnimator animator = get(main, "microphoneRockAnimator");
        Drawable[] shown = new Drawable[1];
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                shown[0] = ((ImageView) mic).getDrawable();
            }
        });
        byte[] theirs = amr();
        m2.ws.send(ByteString.of(theirs));
        AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            return shown[0] != null;
        });
        assertEquals(R.drawable.ve_horn, shadowOf(shown[0]).getCreatedFromResId());
        Collection<File> files = FileUtils.listFiles(main.getExternalCacheDir(), new String[]{"3gp"}, false);
        assertEquals(1, files.size());
        assertArrayEquals(theirs, FileUtils.readFileToByteArray(files.iterator().next()));
    }

    @Test
    public void exitGroup() throws Exception {
        joinWithTeammate();
        Marker marker = badge();
        MapView mapView = get(main, "mapView");

        android.app.Activity info = clickGroup(ActivityGroupInfo.class);
        info.findViewById(R.id.button_cancel).performClick();
        result(info);
        AppHost.waitFor(() -> standIn.members("t1").size() == 1 && standIn.members("t1").get(0).uuid.equals("m2"));
        assertFalse(mapView.getOverlays().contains(marker));
        assertNull(badge());
        assertFalse(preferences().contains(MainActivity.P_GROUP_ID));
        assertEquals(View.GONE, main.findViewById(R.id.image_microphone).getVisibility());

        // Another team: none of the old teammates in its info
        fill(clickGroup(ActivityGroupJoinForm.class), "t2", "甲");
        AppHost.waitFor(() -> standIn.members("t2").size() == 1);
        info = clickGroup(ActivityGroupInfo.class);
        assertEquals(0, ((ChipGroup) info.findViewById(R.id.chip_group_teammate_name)).getChildCount());
    }

    @Test
    public void droppedSocketReconnectsWithOneLoop_destroyedServiceLeaves() throws Exception {
        joinWithTeammate();
        // The connection drops as when the network goes: the service opens a new one after 6 s
        ((WebSocket) get(service, "groupWebSocket")).cancel();
        AppHost.waitFor(() -> standIn.members("t1").size() == 1);
        m2.lists.clear();
        AppHost.waitFor(() -> m2.lists.stream().anyMatch(list -> list.contains("\"m1\"")));
        // One position every 3 s, not one per connection
        m2.lists.clear();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertNotNull(m2.lists.poll(10, TimeUnit.SECONDS));
        assertNull(m2.lists.poll(1, TimeUnit.SECONDS));

        // The service ends: its socket is closed and the team server lets it go
        service.onDestroy();
        AppHost.waitFor(() -> standIn.members("t1").size() == 1);
    }
}
