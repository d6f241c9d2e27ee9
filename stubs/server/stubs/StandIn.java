// Stand-in for the servers the app reaches and that can't be had here: the map tile servers
// (tile.openstreetmap.org, mt0..mt3.google.cn, wprd01.is.autonavi.com), the app's website
// (https://app.example: update.json and the APK) and the team server (WebSocket at <api>/websocket).
// Runs in the app's JVM. The fixed https hosts are reached through the JVM's own settings
// (https.proxyHost/Port at a tunnel proxy, its certificate in javax.net.ssl.trustStore); the team
// server is plain http on 127.0.0.1, the address the website's update.json names as "api".
package stubs;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.ByteString;

/**
 * Serves the app's fixed https hosts and its team WebSocket from two MockWebServers on 127.0.0.1.
 * start() creates one certificate covering every listed host, or reloads it, and points the JVM's
 * https proxy and trust store at it. The https dispatcher then answers each request by its Host
 * header. The real tile servers return map imagery that differs by tile, but here every tile is
 * one flat 256x256 colour chosen only by host and layer, so the zoom and coordinates in the path
 * are ignored.
 */
public class StandIn {
    //证书覆盖的主机
    private static final String[] HOSTS = {"tile.openstreetmap.org", "mt0.google.cn", "mt1.google.cn",
            "mt2.google.cn", "mt3.google.cn", "wprd01.is.autonavi.com", "app.example"};
    private static final String STORE_PROPERTY = "stubs.standin.store";
    private static final char[] PASSWORD = "standin".toCharArray();
    //静音每个请求的日志(强引用保住级别)
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final Gson gson = new Gson();
    private final File websiteRoot;
    private final MockWebServer httpsServer = new MockWebServer();
    private final MockWebServer teamServer = new MockWebServer();
    private final Map<Integer, byte[]> tileCache = new HashMap<>();
    //队伍 -> 成员
    private final Map<String, List<Member>> groups = new HashMap<>();
    private byte[] lastClip;
    //不为0时瓦片服务都以这个错误状态回答
    private volatile int tileError = 0;

    /**
     * Team member info, as the app's GroupUserInfo puts it on the wire. Missing lon, lat, dir
     * and ts stay 0, which the app reads as "no position".
     */
    public static class Info {
        public String uuid, name, group;
        public double lon, lat;
        public float dir;
        public long ts;
    }

    private static class Message {
        String type;
        Info user_info;
    }

    private StandIn(File websiteRoot) {
        this.websiteRoot = websiteRoot;
    }

    /**
     * Starts the https tunnel proxy/origin and the team server on 127.0.0.1 and points the JVM's
     * proxy and trust settings at them. Call it before anything in the JVM uses SSL.
     */
    public static StandIn start(File websiteRoot) throws Exception {
        MOCK_LOG.setLevel(Level.WARNING);
        StandIn standIn = new StandIn(websiteRoot);
        HeldCertificate certificate = installJvmSettings();
        HandshakeCertificates server = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();
        standIn.httpsServer.useHttps(server.sslSocketFactory(), true);
        //只用HTTP/1.1,请求带Host头
        standIn.httpsServer.setProtocolNegotiationEnabled(false);
        standIn.httpsServer.setDispatcher(standIn.new HttpsDispatcher());
        standIn.httpsServer.start(InetAddress.getByName("127.0.0.1"), 0);
        standIn.teamServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/websocket")) {
                    return new MockResponse().withWebSocketUpgrade(standIn.new Member());
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        standIn.teamServer.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(standIn.httpsServer.getPort()));
        return standIn;
    }

    /**
     * Writes the certificate for the app's https hosts (with its key) into a PKCS12 file named
     * by javax.net.ssl.trustStore, once per JVM: the JVM keeps its default SSL context, so later
     * starts (also from other class loaders, as under Robolectric) reuse the same certificate.
     */
    private static HeldCertificate installJvmSettings() throws Exception {
        String path = System.getProperty(STORE_PROPERTY);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        HeldCertificate certificate;
        if (path != null && new File(path).exists()) {
            try (InputStream in = new FileInputStream(path)) {
                keyStore.load(in, PASSWORD);
            }
            X509Certificate x509 = (X509Certificate) keyStore.getCertificate("server");
            PrivateKey key = (PrivateKey) keyStore.getKey("server", PASSWORD);
            certificate = new HeldCertificate(new KeyPair(x509.getPublicKey(), key), x509);
        } else {
            HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName("stand-in")
                    .duration(365, TimeUnit.DAYS);
            for (String host : HOSTS) {
                builder.addSubjectAlternativeName(host);
            }
            certificate = builder.build();
            keyStore.load(null, PASSWORD);
            keyStore.setKeyEntry("server", certificate.keyPair().getPrivate(), PASSWORD,
                    new Certificate[]{certificate.certificate()});
            keyStore.setCertificateEntry("trusted", certificate.certificate());
            File file = File.createTempFile("standin-", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                keyStore.store(out, PASSWORD);
            }
            path = file.getAbsolutePath();
            System.setProperty(STORE_PROPERTY, path);
        }
        System.setProperty("javax.net.ssl.trustStore", path);
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        //本机http直连
        System.setProperty("http.nonProxyHosts", "127.0.0.1|localhost");
        return certificate;
    }

    //队伍服务地址,即update.json里的api
    public String apiUrl() {
        return "http://127.0.0.1:" + teamServer.getPort();
    }

    //队伍当前成员
    public synchronized List<Info> members(String group) {
        List<Info> list = new ArrayList<>();
        for (Member member : groups.getOrDefault(group, new ArrayList<>())) {
            list.add(member.info);
        }
        return list;
    }

    //最后收到的语音
    public synchronized byte[] lastClip() {
        return lastClip;
    }

    //瓦片服务之后都以这个错误状态回答(如429请求过多)，0恢复正常
    public void failTiles(int code) {
        tileError = code;
    }

    public void close() throws IOException {
        httpsServer.shutdown();
        teamServer.shutdown();
    }

    /**
     * Tunnel proxy and origin in one: CONNECT turns the socket into TLS, then each request is
     * answered by its Host header.
     */
    private class HttpsDispatcher extends Dispatcher {
        private final Pattern lyrs = Pattern.compile("lyrs=(\\w+)");

        @Override
        public MockResponse peek() {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            if (request.getMethod().equals("CONNECT")) {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
            String host = request.getHeader("Host").replaceFirst(":\\d+$", "");
            String path = request.getPath();
            try {
                if (host.equals("app.example")) {
                    // Website files are read from the local websiteRoot folder with any query
                    // string dropped, so a file missing there gives 404 whatever the real site
                    // holds.
                    File file = new File(websiteRoot, path.replaceFirst("\\?.*", ""));
                    if (!file.isFile()) {
                        return new MockResponse().setResponseCode(404);
                    }
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                }
                // Once failTiles sets a non-zero code, every tile host answers all requests with
                // that status, which the real tile servers do not do on demand.
                if (tileError != 0) {
                    return new MockResponse().setResponseCode(tileError).setBody("error " + tileError);
                }
                if (host.equals("tile.openstreetmap.org")) {
                    return tile(0xA8D5A2); //浅绿
                }
                if (host.endsWith(".google.cn")) {
                    Matcher matcher = lyrs.matcher(path);
                    String layer = matcher.find() ? matcher.group(1) : "";
                    //卫星深蓝,地形土黄,其他灰
                    return tile(layer.equals("s") ? 0x34487A : layer.equals("p") ? 0xD9B97A : 0x9E9E9E);
                }
                if (host.equals("wprd01.is.autonavi.com")) {
                    return tile(0xE89AC0); //粉
                }
            } catch (IOException e) {
                return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
            }
            return new MockResponse().setResponseCode(404);
        }
    }

    //256x256单色PNG瓦片
    private MockResponse tile(int rgb) throws IOException {
        byte[] png;
        synchronized (tileCache) {
            png = tileCache.get(rgb);
            if (png == null) {
                System.setProperty("java.awt.headless", "true");
                BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D graphics = image.createGraphics();
                graphics.setColor(new Color(rgb));
                graphics.fillRect(0, 0, 256, 256);
                graphics.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                png = out.toByteArray();
                tileCache.put(rgb, png);
            }
        }
        return new MockResponse()
                .setHeader("Content-Type", "image/png")
                .setBody(new Buffer().write(png));
    }

    /**
     * One connected team member. Its INFO_UPDATE puts it into its team; after any change each
     * member of that team gets the list of the others.
     */
    private class Member extends WebSocketListener {
        WebSocket webSocket;
        Info info;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            this.webSocket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Message message = gson.fromJson(text, Message.class);
            synchronized (StandIn.this) {
                if (info != null && !info.group.equals(message.user_info.group)) {
                    leave();
                }
                if (message.type.equals("EXIT")) {
                    leave();
                    return;
                }
                if (info == null) {
                    groups.computeIfAbsent(message.user_info.group, k -> new ArrayList<>()).add(this);
                }
                info = message.user_info;
                sendLists(info.group);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            synchronized (StandIn.this) {
                lastClip = bytes.toByteArray();
                if (info == null) {
                    return;
                }
                for (Member member : groups.get(info.group)) {
                    if (member != this) {
                        member.webSocket.send(bytes);
                    }
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            synchronized (StandIn.this) {
                leave();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            synchronized (StandIn.this) {
                leave();
            }
        }

        //离开队伍,其余成员收到新名单
        private void leave() {
            if (info == null) {
                return;
            }
            String group = info.group;
            List<Member> members = groups.get(group);
            members.remove(this);
            if (members.isEmpty()) {
                groups.remove(group);
            }
            info = null;
            sendLists(group);
        }
    }

    //每个成员收到同队其他人的信息
    private void sendLists(String group) {
        List<Member> members = groups.getOrDefault(group, new ArrayList<>());
        for (Member member : members) {
            List<Info> others = new ArrayList<>();
            for (Member other : members) {
                if (!other.info.uuid.equals(member.info.uuid)) {
                    others.add(other.info);
                }
            }
            member.webSocket.send(gson.toJson(others));
        }
    }
}
