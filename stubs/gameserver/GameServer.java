// Stand-in for the game's server: a small local HTTP server answering the client's BusinessServlet requests.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.*;

/** Replies are DataOutputStream fields in the order the client screens read them. */
public final class GameServer implements HttpHandler {
    private static final String PATH = "/gamesrv_rc/servlet/BusinessServlet";
    private final HttpServer http;
    private final SecureRandom rnd = new SecureRandom();
    private final List<String> ids = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, byte[]> backups = new HashMap<>(), uploads = new HashMap<>();
    private final Map<String, Integer> downloadsLeft = new HashMap<>(), sales = new HashMap<>();
    private final List<String[]> dirs = new ArrayList<>();
    /** directory id -> goods {goods id, item block} */
    private final Map<String, List<Object[]>> goods = new HashMap<>();
    private final Set<String> goodsIds = new HashSet<>();

    private GameServer(int port) throws IOException {
        loadShop();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Member ids issued by register, in order. */
    public synchronized List<String> issuedIds() {
        return new ArrayList<>(ids);
    }

    /** Units sold per goods id. */
    public synchronized Map<String, Integer> sales() {
        return new HashMap<>(sales);
    }

    public static void main(String[] args) throws Exception {
        GameServer s = start(Integer.getInteger("gameserver.port", 0));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.port()));
        System.out.println("GameServer on 127.0.0.1:" + s.port());
        if (args.length > 0) {
            Class.forName("org.microemu.app.Main").getMethod("main", String[].class).invoke(null, (Object) args);
        }
    }

    private void loadShop() throws IOException {
        InputStream in = GameServer.class.getResourceAsStream("/gameserver/shop.txt");
        if (in == null) throw new FileNotFoundException("/gameserver/shop.txt");
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line; (line = r.readLine()) != null; ) {
            String[] f = line.trim().split("\\|");
            if (f[0].equals("D")) {
                dirs.add(f);
            } else if (f[0].equals("G")) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(b);
                o.writeInt(Integer.parseInt(f[3]));
                o.writeByte(Integer.parseInt(f[4]));
                string(o, f[5]);
                string(o, f[6]);
                o.writeShort(Integer.parseInt(f[7]));
                string(o, f[8] + ";");
                string(o, f[9] + ";");
                goods.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new Object[]{f[2], b.toByteArray()});
                goodsIds.add(f[2]);
            }
        }
        r.close();
    }

    /** GameUtil.readString layout: length byte, or 255 and a little-endian 16-bit length; UTF-8 bytes. */
    private static void string(DataOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        if (b.length < 255) {
            o.writeByte(b.length);
        } else {
            o.writeByte(255);
            o.writeByte(b.length);
            o.writeByte(b.length >> 8);
        }
        o.write(b);
    }

    private static Map<String, String> params(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String p : s.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    public synchronized void handle(HttpExchange x) throws IOException {
        try {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = x.getRequestBody().read(buf)) > 0; ) in.write(buf, 0, n);
            byte[] body = in.toByteArray();
            Map<String, String> q = params(x.getRequestURI().getRawQuery());
            String sid = null, c = x.getRequestHeaders().getFirst("Cookie");
            if (c != null && c.contains("sid=")) sid = c.substring(c.indexOf("sid=") + 4).split(";")[0].trim();
            String m = sid == null ? null : sessions.get(sid);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            String a = PATH.equals(x.getRequestURI().getPath()) ? q.get("action") : null;
            byte[] b;
            switch (a == null ? "" : a) {
                case "connect":
                    o.writeBoolean(true);
                    o.writeUTF("◆网络商店◆|欢迎光临！这里出售各种稀有的药品和装备。");
                    break;
                case "register":
                    String id = "1000000000000000" + (ids.size() + 1);
                    ids.add(id);
                    o.writeBoolean(true);
                    o.writeUTF(id);
                    o.writeUTF("1065800000"); // recover: SMS number
                    o.writeUTF("");
                    o.writeInt(0);
                    o.writeUTF("ZH ");        // recover: SMS content
                    o.writeUTF("1065800001"); // register: SMS address
                    o.writeUTF("1");          // register: price per SMS
                    o.writeInt(2);            // register: SMS count
                    o.writeUTF("ZC ");        // register: SMS prefix
                    break;
                case "login":
                    id = params(new String(body, "UTF-8")).get("member_id");
                    boolean ok = id != null && ids.contains(id);
                    if (ok) {
                        sid = Long.toHexString(rnd.nextLong() & Long.MAX_VALUE);
                        sessions.put(sid, id);
                        x.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
                    }
                    o.writeBoolean(ok);
                    break;
                case "verify":
                    o.writeBoolean(false);
                    break;
                case "backup":
                    ok = m != null && body.length >= 8;
                    if (ok) backups.put(m, body);
                    o.writeBoolean(ok);
                    break;
                case "restore":
                    b = m == null ? null : backups.get(m);
                    o.writeBoolean(b != null);
                    if (b != null) {
                        int n = b.length - 8;
                        o.writeInt(n + 4);
                        o.write(b, 0, n);
                        o.writeInt((int) ByteBuffer.wrap(b, n, 8).getLong());
                    }
                    break;
                case "upload":
                    if (m != null) uploads.put(m, body);
                    o.writeBoolean(m != null);
                    break;
                case "download":
                    b = m == null ? null : uploads.get(m);
                    int left = m == null ? 0 : downloadsLeft.getOrDefault(m, 3);
                    o.writeBoolean(b != null && left > 0);
                    if (b != null && left > 0) {
                        downloadsLeft.put(m, --left);
                        o.writeInt(left);
                        o.write(b);
                    }
                    break;
                case "list":
                    o.writeBoolean(m != null);
                    if (m == null) break;
                    if ("directory".equals(q.get("mode"))) {
                        o.writeInt(dirs.size());
                        for (String[] d : dirs) {
                            o.writeUTF(d[1]);
                            o.writeUTF(d[2]);
                            o.writeUTF(d[3]);
                        }
                    } else {
                        List<Object[]> g = goods.getOrDefault(q.get("directory_id"), Collections.<Object[]>emptyList());
                        o.writeInt(g.size());
                        for (Object[] e : g) {
                            o.writeUTF((String) e[0]);
                            o.writeInt(((byte[]) e[1]).length);
                            o.write((byte[]) e[1]);
                        }
                    }
                    break;
                case "buy":
                    id = q.get("goods_id");
                    ok = m != null && goodsIds.contains(id);
                    if (ok) sales.merge(id, 1, Integer::sum);
                    o.writeBoolean(ok);
                    break;
                default:
                    x.sendResponseHeaders(404, -1);
                    return;
            }
            b = bo.toByteArray();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
        } finally {
            x.close();
        }
    }
}
