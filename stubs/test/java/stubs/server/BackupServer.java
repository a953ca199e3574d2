/* Stand-in for the vendor's backup server (accounts, contact/SMS/call-log backup strings, file storage,
 * version info; payment answers unpaid, SMS codes and WeChat union ids are plain stand-ins). JDK HttpServer on
 * loopback, a free port, all state in memory; test class path only. A POST is routed on its last path segment
 * NAME.do (the NNNNN.do codes and the file-server names), whatever the context path; GET <base>/files/<userId>/<name>
 * returns a stored file (a Range request gets its part, 206). */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BackupServer {

    /** The app's runtime package name: the login reply's AES key is derived from it (as SplashActivity does). */
    static final String APP_PACKAGE = "com.ralretor.ui.activity";
    static final String DOC_ROOT = "dj_doc_root";
    static final int PAGE_SIZE = 50;
    static final int FREE_GB = 1;
    static final long GB = 1024L * 1024 * 1024;
    /** The app's own version (the manifest's): what 10056/10088 offer until a run publishes a newer package. */
    static final int OWN_CODE = 1;
    static final String OWN_NAME = "1.0";
    /** The packages: capacities (GB) and their price a month. */
    static final int[] TIERS = {10, 30, 100, 300};
    static final int[] MONTHLY = {3, 5, 10, 20};

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final Pattern CODE = Pattern.compile("([^/]+)\\.do$");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[][] BACKUPS = {
            {"10074", "10073", "contactData"}, {"10076", "10075", "smsData"}, {"10078", "10077", "calllogData"}};

    private static HttpServer server;
    private static String base;
    private static int seq;
    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<String, String[]> smsCodes = new HashMap<>();   // phone -> {code, sendTime, verified}
    private static final Map<String, String> orders = new HashMap<>();       // orderId -> userId
    private static int newestCode = OWN_CODE;
    private static String newestName = OWN_NAME;
    private static byte[] newestPackage;

    static final class User {
        String id, phone, name, pwd, sk, unionId, activeTime, paidTime;
        int capacity;
        final Map<String, String> backups = new HashMap<>();
        final List<Item> items = new ArrayList<>();
        final TreeSet<String> folders = new TreeSet<>();
        final TreeSet<String> selectedApps = new TreeSet<>();
        final JSONArray paid = new JSONArray();
    }

    static final class Item {
        String type, enc, name, folder, lastModified, uploadTime, pkg, verName, appName;
        byte[] data, thumb;
        long duration;
        int width, height, verCode;
    }

    private static final class Fail extends Exception {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private BackupServer() {
    }

    /** Starts the server once and returns its base address, e.g. {@code http://127.0.0.1:40123} (no trailing slash). */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", BackupServer::exchange);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backup-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return base;
    }

    /** Registers an account directly (what the register call does after the SMS check); returns the user id. */
    public static synchronized String register(String phone, String password) {
        return newUser(phone, md5(password), null).id;
    }

    /** The test's own payment: marks the user paid for a year with the given capacity (and records the payment). */
    public static synchronized void markPaid(String userId, int capacityGb) {
        User u = users.get(userId);
        u.capacity = capacityGb;
        u.paidTime = now();
        u.activeTime = LocalDateTime.now().plusYears(1).format(TIME);
        try {
            u.paid.put(new JSONObject().put("userId", u.id).put("userName", u.name == null ? u.phone : u.name)
                    .put("paidTime", u.paidTime).put("paidMoney", (double) monthly(capacityGb) * 12));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A run's own release: 10056/10088 offer this version, and {@code <base>/files/newest.apk} serves these bytes. */
    public static synchronized void publishNewestPackage(int versionCode, String versionName, byte[] bytes) {
        newestCode = versionCode;
        newestName = versionName;
        newestPackage = bytes;
    }

    /** The SMS stand-in's inbox: the last code sent to the phone. */
    public static synchronized String smsCode(String phone) {
        String[] sent = smsCodes.get(phone);
        return sent == null ? null : sent[0];
    }

    // ---------------------------------------------------------------------------------------------

    private static void exchange(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "application/json;charset=UTF-8";
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            Matcher m = CODE.matcher(path);
            if (m.find()) {
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                Map<String, Part> parts = ct != null && ct.startsWith("multipart/") ? multipart(body, ct) : null;
                JSONObject req = parts != null ? new JSONObject()
                        : new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
                String reply = call(m.group(1), req, parts);
                out = reply.getBytes(StandardCharsets.UTF_8);
                if (m.group(1).equals("10054")) {
                    type = "text/plain;charset=UTF-8";
                }
            } else {
                out = download(path);
                type = "application/octet-stream";
                Matcher r = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
                if (out == null) {
                    status = 404;
                    out = new byte[0];
                } else if (r.matches() && !(r.group(1) + r.group(2)).isEmpty()) {
                    // bytes=first-[last] or bytes=-suffix, answered as an HTTP file server does
                    int total = out.length;
                    int first = r.group(1).isEmpty() ? Math.max(0, total - Integer.parseInt(r.group(2))) : Integer.parseInt(r.group(1));
                    int last = r.group(1).isEmpty() || r.group(2).isEmpty() ? total - 1
                            : Math.min(total - 1, Integer.parseInt(r.group(2)));
                    if (first > last) {
                        status = 416;
                        ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                        out = new byte[0];
                    } else {
                        status = 206;
                        ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + total);
                        out = Arrays.copyOfRange(out, first, last + 1);
                    }
                }
                ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static synchronized String call(String code, JSONObject req, Map<String, Part> parts) throws Exception {
        JSONObject r;
        try {
            r = parts != null ? upload(code, parts) : route(code, req);
            if (!r.has("retCode")) {
                r.put("retCode", 0).put("retMsg", "成功");
            }
        } catch (Fail f) {
            r = new JSONObject().put("retCode", f.code).put("retMsg", f.getMessage());
        }
        return code.equals("10054") ? encrypt(r.toString()) : r.toString();
    }

    private static JSONObject route(String code, JSONObject q) throws Exception {
        JSONObject r = new JSONObject();
        for (String[] b : BACKUPS) {
            if (code.equals(b[0]) || code.equals(b[1])) {
                User u = requirePaid(auth(q));
                if (code.equals(b[0])) {
                    return r.put("retCode", 0).put("retMsg", "成功").put("userId", u.id)
                            .put(b[2], u.backups.getOrDefault(b[2], ""));
                }
                String data = q.optString(b[2], "");
                if (data.isEmpty()) {
                    u.backups.remove(b[2]);
                } else {
                    u.backups.put(b[2], data);
                }
                return r;
            }
        }
        User u;
        switch (code) {
            case "10054": {   // log in with user name or phone and the signed password
                String account = q.optString("account");
                u = null;
                for (User c : users.values()) {
                    if (account.equals(c.phone) || account.equals(c.name)) {
                        u = c;
                    }
                }
                if (u == null || !u.pwd.equals(q.optString("userLoginPwd"))) {
                    throw new Fail(102, "账号或密码错误");
                }
                u.sk = hex(16);
                r.put("retCode", 0).put("retMsg", "成功").put("userId", u.id).put("phoneNum", u.phone)
                        .put("userName", u.name).put("sk", u.sk).put("isPayUser", u.paidTime != null ? 1 : 0)
                        .put("isInActiveTime", active(u) ? 1 : 0).put("activeTime", u.activeTime == null ? "" : u.activeTime)
                        .put("fileServerInterfaceAddr", base + "/FileServer/interface.do").put("fileServerDownloadAddr", base + "/files/")
                        .put("capacity", capacity(u)).put("isMaintenance", false)
                        .put("djFileServerInterfaceAddr", base + "/FileServer/interface.do").put("userLoginPwd", u.pwd)
                        .put("fileServerResp", usage(u, new JSONObject().put("retCode", 0).put("retMsg", "成功")));
                return r;
            }
            case "logout":   // log out
                auth(q).sk = null;
                return r;
            case "10044":   // SMS code (register, WeChat binding, password reset)
            case "10045": { // SMS code for a new bound phone
                String phone = phone(q);
                if (code.equals("10045") && byPhone(phone) != null) {
                    throw new Fail(104, "该手机号已注册");
                }
                String sendTime = now();
                String sms = String.format("%06d", RANDOM.nextInt(1000000));
                smsCodes.put(phone, new String[]{sms, sendTime, null});
                System.out.println("[BackupServer] SMS to " + phone + ": " + sms);
                return r.put("sendTime", sendTime).put("isPhoneNumReg", byPhone(phone) != null);
            }
            case "10046":   // verify the code for a phone not yet registered; register may follow
                checkCode(phone(q), q);
                if (byPhone(phone(q)) != null) {
                    throw new Fail(104, "该手机号已注册");
                }
                smsCodes.get(phone(q))[2] = "verified";
                return r;
            case "register": { // register a phone whose code 10046 verified
                String[] sent = smsCodes.get(phone(q));
                if (sent == null || sent[2] == null || !sent[1].equals(q.optString("sendTime"))) {
                    throw new Fail(103, "验证码错误");
                }
                if (byPhone(phone(q)) != null) {
                    throw new Fail(104, "该手机号已注册");
                }
                String pwd = pwd(q);
                smsCodes.remove(phone(q));
                return r.put("userId", newUser(phone(q), pwd, q.optString("unionId", null)).id);
            }
            case "10043":   // bind a WeChat union id to a registered phone
            case "resetPwd":   // reset the password
                checkCode(phone(q), q);
                u = byPhone(phone(q));
                if (u == null) {
                    throw new Fail(105, "该手机号未注册");
                }
                if (code.equals("10043")) {
                    u.unionId = q.optString("unionId");
                } else {
                    u.pwd = pwd(q);
                    u.sk = null;
                }
                return r;
            case "10048":   // change the bound phone
                u = auth(q);
                if (!u.pwd.equals(q.optString("userLoginPwd"))) {
                    throw new Fail(102, "密码错误");
                }
                if (!u.phone.equals(phone(q))) {
                    throw new Fail(106, "原手机号不正确");
                }
                String newPhone = q.optString("newPhoneNum");
                checkCode(newPhone, q);
                if (byPhone(newPhone) != null) {
                    throw new Fail(104, "该手机号已注册");
                }
                u.phone = newPhone;
                return r;
            case "10059":   // check the login password
                if (!auth(q).pwd.equals(q.optString("userLoginPwd"))) {
                    throw new Fail(102, "密码错误");
                }
                return r;
            case "10060":   // check the bound phone
                if (!phone(q).equals(auth(q).phone)) {
                    throw new Fail(106, "原手机号不正确");
                }
                return r;
            case "10052": { // set the user name
                u = auth(q);
                String name = q.optString("userName").trim();
                if (name.isEmpty()) {
                    throw new Fail(107, "用户名不能为空");
                }
                for (User c : users.values()) {
                    if (c != u && (name.equals(c.name) || name.equals(c.phone))) {
                        throw new Fail(107, "用户名已存在");
                    }
                }
                u.name = name;
                return r;
            }
            case "10056":
                return version(q);
            case "10088":
                return r.put("retCode", 0).put("retMsg", "成功").put("is_free_trial_version", false)
                        .put("trial_version_ad", "").put("app_version_info", version(q).toString());
            case "10071": { // package prices
                u = auth(q);
                r.put("retCode", 0).put("retMsg", "成功").put("serverTime", active(u) ? u.activeTime : now());
                if (u.paidTime != null) {
                    r.put("paidTime", u.paidTime).put("paidMoney", 0.0);
                }
                JSONArray prices = new JSONArray();
                long monthsLeft = active(u) ? ChronoUnit.MONTHS.between(LocalDateTime.now(),
                        LocalDateTime.parse(u.activeTime, TIME).plusMonths(1).minusSeconds(1)) : 0;
                for (int t = 0; t < TIERS.length; t++) {
                    for (int months : new int[]{1, 6, 12, 24, 36}) {
                        prices.put(TIERS[t] + "_" + months + "_" + MONTHLY[t] * months);
                    }
                    if (TIERS[t] >= 30) {   // more capacity, same end date: that capacity for the rest of the term
                        prices.put(TIERS[t] + "_0_" + MONTHLY[t] * monthsLeft);
                    }
                }
                JSONArray upgrades = new JSONArray();   // a package without end date: a year's price difference
                for (int[] up : new int[][]{{30, 100}, {30, 300}, {100, 300}}) {
                    upgrades.put(up[0] + "_to_" + up[1] + "_" + (monthly(up[1]) - monthly(up[0])) * 12);
                }
                return r.put("pkgPrice", prices).put("pkgPriceForeverExpend", upgrades);
            }
            case "paidRec":   // the user's payment records (a string holding a JSON array)
                u = auth(q);
                return r.put("retCode", 0).put("retMsg", "成功").put("isPayUser", u.paidTime != null ? 1 : 0)
                        .put("isInActiveTime", active(u) ? 1 : 0).put("activeTime", u.activeTime == null ? "" : u.activeTime)
                        .put("paidRec", u.paid.toString());
            case "10069":   // order (Alipay) / (WeChat): created unpaid; nothing here can pay it
            case "10072": {
                u = auth(q);
                String orderId = "order" + (++seq);
                orders.put(orderId, u.id);
                String info = code.equals("10069")
                        ? "out_trade_no=" + orderId + "&total_amount=" + q.optDouble("paidMoney", 0) + "&subject=" + q.optInt("capacity") + "G"
                        : new JSONObject().put("appid", "").put("partnerid", "").put("prepayid", orderId).put("package", "Sign=WXPay")
                        .put("noncestr", hex(8)).put("timestamp", now()).put("sign", "").toString();
                return r.put("retCode", 0).put("retMsg", "成功").put("orderInfo", info).put("orderId", orderId);
            }
            case "10068":   // confirm an order: paid only when a test marked the user paid
            case "10087":
                u = auth(q);
                if (!u.id.equals(orders.get(q.optString("orderId")))) {
                    throw new Fail(109, "订单不存在");
                }
                if (!active(u)) {
                    throw new Fail(108, "订单未支付");
                }
                return r.put("retCode", 0).put("retMsg", "成功").put("activeTime", u.activeTime).put("isPayUser", 1)
                        .put("isInActiveTime", 1).put("capacity", u.capacity);
            case "10079": { // is this app version stored? (remembers the icon for the list)
                u = auth(q);
                Item app = find(u, "app", q.optString("app_package_name"));
                if (q.has("app_icon")) {
                    Item icon = find(u, "icon", q.optString("app_package_name"));
                    if (icon == null) {
                        icon = new Item();
                        icon.type = "icon";
                        icon.pkg = q.optString("app_package_name");
                        icon.enc = icon.pkg + ".png";
                        u.items.add(icon);
                    }
                    icon.data = Base64.getMimeDecoder().decode(q.optString("app_icon"));
                }
                return r.put("retCode", 0).put("retMsg", "成功")
                        .put("is_server_app_exist", app != null && app.verCode == q.optInt("app_version_code"));
            }
            case "10081":   // adds to the record: the app sends only the packages of its latest backup
                u = auth(q);
                u.selectedApps.addAll(names(q.optJSONArray("apps"), "app_package_name"));
                return r;
            case "10082": {
                JSONArray apps = new JSONArray();
                for (String pkg : auth(q).selectedApps) {
                    apps.put(new JSONObject().put("app_package_name", pkg));
                }
                return r.put("apps", apps);
            }
            case "10083": {
                u = auth(q);
                JSONArray apps = new JSONArray();
                for (Item a : u.items) {
                    if (a.type.equals("app")) {
                        Item icon = find(u, "icon", a.pkg);
                        apps.put(new JSONObject().put("app_package_name", a.pkg).put("app_name", a.appName)
                                .put("app_version_code", a.verCode).put("app_version_name", a.verName)
                                .put("app_down_url", base + "/files/" + u.id + "/" + a.enc)
                                .put("app_icon_url", icon == null ? "" : base + "/files/" + u.id + "/" + icon.enc).put("apk_type", 0));
                    }
                }
                return r.put("apps", apps);
            }
            case "10084": {
                u = auth(q);
                List<String> pkgs = names(q.optJSONArray("apps"), "app_package_name");
                u.items.removeIf(i -> (i.type.equals("app") || i.type.equals("icon")) && pkgs.contains(i.pkg));
                u.selectedApps.removeAll(pkgs);
                return r;
            }
            case "10085":   // download record
                auth(q);
                return r;
            case "quota":
                u = auth(q);
                return usage(u, r).put("capacity", capacity(u));
            case "picList":
            case "albumPics":   // one album's pictures (albumName)
                return list(auth(q), "pic", q, q.optString("albumName", null));
            case "videoList":
                return list(auth(q), "video", q, null);
            case "audioList":
                return list(auth(q), "audio", q, null);
            case "wallpaperList":
                return list(auth(q), "wallpaper", q, null);
            case "picDelete": // delete by encoded name, whatever the kind
            case "videoDelete":
            case "audioDelete":
            case "wallpaperDelete":
            case "albumRemovePics": {
                u = auth(q);
                List<String> gone = new ArrayList<>();
                for (String key : new String[]{"pic", "video", "audio", "wallpaper"}) {
                    gone.addAll(names(q.optJSONArray(key), "fileEncodeName"));
                }
                u.items.removeIf(i -> gone.contains(i.enc) && !i.type.equals("doc"));
                return usage(u, r);
            }
            case "albumDelete": { // delete an album
                u = auth(q);
                String album = q.optString("albumName");
                u.items.removeIf(i -> i.type.equals("pic") && album.equals(i.folder));
                return usage(u, r);
            }
            case "docList":
                u = auth(q);
                return r.put("relativePath", u.id + "/").put("doc", tree(u).toString());
            case "docFiles": {
                u = auth(q);
                JSONArray docs = new JSONArray();
                for (Item i : u.items) {
                    if (i.type.equals("doc")) {
                        docs.put(new JSONObject().put("length", i.data.length).put("fileOriginalName", i.name)
                                .put("fileEncodeName", i.enc));
                    }
                }
                return r.put("doc", docs).put("folders", new JSONArray(docFolders(u)));
            }
            case "docCreateFolder": { // create folder; cloudDir "/a/new"
                u = auth(q);
                String dir = folder(q.optString("cloudDir"));
                if (docFolders(u).contains(dir + "/")) {
                    throw new Fail(110, "文件夹已存在");
                }
                addFolder(u, dir);
                return r.put("doc", tree(u).toString());
            }
            case "docDelete": { // delete folders and files
                u = auth(q);
                String src = q.optString("srcDir", DOC_ROOT + "/");
                for (String f : names(q.optJSONArray("folders"), null)) {
                    String dir = f.startsWith(DOC_ROOT) ? strip(f) : strip(src + f);
                    u.folders.removeIf(d -> (d + "/").startsWith(dir + "/"));
                    u.items.removeIf(i -> i.type.equals("doc") && (i.folder + "/").startsWith(dir + "/"));
                }
                List<String> files = names(q.optJSONArray("files"), "fileEncodeName");
                u.items.removeIf(i -> i.type.equals("doc") && files.contains(i.enc));
                return usage(u, r).put("doc", tree(u).toString());
            }
            case "docCopy":   // copy
            case "docMove": { // move
                u = auth(q);
                boolean move = code.equals("docMove");
                String src = strip(q.optString("srcDir")), dest = strip(q.optString("destDir"));
                if (!src.startsWith(DOC_ROOT) || !dest.startsWith(DOC_ROOT)) {
                    throw new Fail(111, "目录不存在");
                }
                List<Item> copies = new ArrayList<>();
                for (String f : names(q.optJSONArray("folders"), null)) {
                    String from = src + "/" + strip(f), to = dest + "/" + strip(f);
                    if ((to + "/").startsWith(from + "/")) {
                        throw new Fail(111, "不能移动到自身目录下");
                    }
                    for (String d : new ArrayList<>(u.folders)) {
                        if ((d + "/").startsWith(from + "/")) {
                            addFolder(u, to + d.substring(from.length()));
                            if (move) {
                                u.folders.remove(d);
                            }
                        }
                    }
                    for (Item i : u.items) {
                        if (i.type.equals("doc") && (i.folder + "/").startsWith(from + "/")) {
                            copies.add(relocate(u, i, to + i.folder.substring(from.length()), move));
                        }
                    }
                }
                List<String> files = names(q.optJSONArray("files"), "fileEncodeName");
                for (Item i : u.items) {
                    if (i.type.equals("doc") && i.folder.equals(src) && files.contains(i.enc)) {
                        copies.add(relocate(u, i, dest, move));
                    }
                }
                copies.removeIf(c -> c == null);
                long added = 0;
                for (Item c : copies) {
                    added += c.data.length;
                }
                checkRoom(u, added);
                u.items.addAll(copies);
                return r.put("doc", tree(u).toString());
            }
            case "interface":   // the login's fileServerInterfaceAddr, with a dataType
            case "dataClear": { // clear one kind of data
                u = auth(q);
                int t = q.optInt("dataType", -1);
                String[] kinds = {"contactData", "smsData", "calllogData", "pic", "video", "doc", "audio", "app", "wallpaper"};
                if (t < 0 || t >= kinds.length) {
                    throw new Fail(112, "数据类型错误");
                }
                u.backups.remove(kinds[t]);
                u.items.removeIf(i -> i.type.equals(kinds[t]) || (t == 7 && i.type.equals("icon")));
                if (t == 5) {
                    u.folders.clear();
                }
                return r;
            }
            case "dataExist": {
                u = auth(q);
                JSONObject exist = new JSONObject();
                for (String[] b : BACKUPS) {
                    exist.put(b[2], u.backups.containsKey(b[2]));
                }
                return r.put("retCode", 0).put("retMsg", "成功").put("data_exist", exist.put("appData", find(u, "app", null) != null).toString());
            }
            default:
                throw new Fail(404, "未知接口 " + code);
        }
    }

    /** Multipart uploads: pictures, videos, audio, wallpapers, documents and APKs. */
    private static JSONObject upload(String code, Map<String, Part> p) throws Fail, JSONException {
        User u = users.get(text(p, "userId"));
        if (u == null || u.sk == null || !md5(u.sk).equals(text(p, "token").trim())) {
            throw new Fail(117, "登录过期，请重新登录");
        }
        Part src = p.containsKey("srcFile") ? p.get("srcFile") : p.get("file");
        if (src == null) {
            throw new Fail(113, "没有文件");
        }
        String type;
        switch (code) {
            case "picUpload": type = "pic"; break;
            case "videoUpload": type = "video"; break;
            case "audioUpload": type = "audio"; break;
            case "wallpaperUpload": type = "wallpaper"; break;
            case "docUpload": type = "doc"; break;
            case "interface":
            case "appUpload": type = "app"; break;
            default: throw new Fail(404, "未知接口 " + code);
        }
        checkRoom(u, src.data.length);
        Item i = new Item();
        i.type = type;
        i.name = p.containsKey("fileOriginalName") ? text(p, "fileOriginalName") : src.fileName;
        i.data = src.data;
        i.uploadTime = now();
        i.lastModified = i.uploadTime;
        try {
            i.lastModified = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(text(p, "lastModified"))),
                    ZoneId.systemDefault()).format(TIME);
        } catch (NumberFormatException e) {
            // no or unreadable time: the upload time stands
        }
        i.thumb = p.containsKey("compressFile") ? p.get("compressFile").data : null;
        i.duration = number(text(p, "duration"));
        i.width = (int) number(text(p, "width"));
        i.height = (int) number(text(p, "height"));
        i.folder = text(p, "cloudDir");
        if (type.equals("doc")) {
            i.folder = folder(i.folder);
            addFolder(u, i.folder);
        }
        i.enc = encName(i.name);
        if (type.equals("app")) {
            i.pkg = text(p, "app_package_name");
            i.appName = text(p, "app_name");
            i.verName = text(p, "app_version_name");
            i.verCode = (int) number(text(p, "app_version_code"));
            i.enc = i.pkg + "_" + i.verCode + ".apk";
            u.items.removeIf(o -> o.type.equals("app") && o.pkg.equals(i.pkg));
        }
        u.items.add(i);
        return new JSONObject().put("retCode", 0).put("retMsg", "成功").put("len", used(u, type));
    }

    private static byte[] download(String path) {
        int at = path.indexOf("/files/");
        if (at < 0) {
            return null;
        }
        String[] rest = path.substring(at + 7).split("/", 2);
        synchronized (BackupServer.class) {
            if (rest[0].equals("newest.apk")) {
                return newestPackage;
            }
            User u = users.get(rest[0]);
            if (u == null || rest.length < 2) {
                return null;
            }
            boolean thumb = rest[1].endsWith(".thumb");
            String enc = thumb ? rest[1].substring(0, rest[1].length() - 6) : rest[1];
            for (Item i : u.items) {
                if (i.enc.equals(enc)) {
                    return thumb && i.thumb != null ? i.thumb : i.data;
                }
            }
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static JSONObject list(User u, String type, JSONObject q, String album) throws JSONException {
        String cursor = q.optString("oldestFileEncodeName", "");
        boolean started = cursor.isEmpty();
        JSONArray page = new JSONArray();
        for (int k = u.items.size() - 1; k >= 0 && page.length() < PAGE_SIZE; k--) {
            Item i = u.items.get(k);
            if (!i.type.equals(type) || (album != null && !album.equals(i.folder))) {
                continue;
            }
            if (started) {
                page.put(itemJson(u, i));
            } else if (i.enc.equals(cursor)) {
                started = true;
            }
        }
        JSONObject r = new JSONObject().put("retCode", 0).put("retMsg", "成功").put("pageSizeLimit", PAGE_SIZE).put(type, page);
        return type.equals("pic") ? r.put("album", albums(u)) : r;
    }

    private static JSONObject itemJson(User u, Item i) throws JSONException {
        String rel = u.id + "/" + i.enc;
        JSONObject o = new JSONObject().put("relativePath", rel).put("thumbRelativePath", i.thumb != null ? rel + ".thumb" : rel)
                .put("length", i.data.length).put("fileEncodeName", i.enc).put("fileOriginalName", i.name)
                .put("lastModified", i.lastModified).put("uploadTime", i.uploadTime);
        if (i.type.equals("video") || i.type.equals("audio")) {
            o.put("duration", i.duration);
        }
        if (i.type.equals("wallpaper")) {
            o.put("width", i.width).put("height", i.height);
        }
        return o;
    }

    private static JSONArray albums(User u) throws JSONException {
        TreeSet<String> names = new TreeSet<>();
        for (Item i : u.items) {
            if (i.type.equals("pic") && i.folder != null && !i.folder.isEmpty()) {
                names.add(i.folder);
            }
        }
        JSONArray a = new JSONArray();
        for (String n : names) {
            a.put(new JSONObject().put("albumName", n));
        }
        return a;
    }

    /** The document tree: {folders:[".../"], files:{folder:[file]}} with the root always present. */
    private static JSONObject tree(User u) throws JSONException {
        JSONObject files = new JSONObject();
        for (Item i : u.items) {
            if (i.type.equals("doc")) {
                JSONArray a = files.optJSONArray(i.folder);
                if (a == null) {
                    files.put(i.folder, a = new JSONArray());
                }
                a.put(itemJson(u, i).put("thumbRelativePath", ""));
            }
        }
        return new JSONObject().put("folders", new JSONArray(docFolders(u))).put("files", files);
    }

    private static List<String> docFolders(User u) {
        List<String> all = new ArrayList<>();
        all.add(DOC_ROOT + "/");
        for (String d : u.folders) {
            all.add(d + "/");
        }
        return all;
    }

    private static void addFolder(User u, String dir) {
        for (String d = dir; d.startsWith(DOC_ROOT + "/"); d = d.substring(0, d.lastIndexOf('/'))) {
            u.folders.add(d);
        }
    }

    /** "a/b", "/a/b/" or "" under the root → "dj_doc_root/a/b". */
    private static String folder(String cloudDir) {
        String d = strip(cloudDir == null ? "" : cloudDir.replaceAll("^/+", ""));
        return d.isEmpty() ? DOC_ROOT : DOC_ROOT + "/" + d;
    }

    private static String strip(String dir) {
        return dir.replaceAll("/+$", "");
    }

    /** Moves the item (returns null) or returns a copy under a new encoded name. */
    private static Item relocate(User u, Item i, String folder, boolean move) {
        if (move) {
            i.folder = folder;
            return null;
        }
        Item c = new Item();
        c.type = i.type;
        c.name = i.name;
        c.data = i.data;
        c.lastModified = i.lastModified;
        c.uploadTime = now();
        c.folder = folder;
        c.enc = encName(i.name);
        return c;
    }

    private static JSONObject version(JSONObject q) throws JSONException {
        return new JSONObject().put("retCode", 0).put("retMsg", "成功")
                .put("isHasNewestPkg", q.optInt("versionCode", newestCode) < newestCode).put("isForceUpdate", false)
                .put("newestPkgUrl", base + "/files/newest.apk").put("newestPkgVerCode", newestCode)
                .put("newestPkgVerName", newestName).put("updateInfo", "");
    }

    private static JSONObject usage(User u, JSONObject r) throws JSONException {
        int wallpapers = 0;
        for (Item i : u.items) {
            wallpapers += i.type.equals("wallpaper") ? 1 : 0;
        }
        return r.put("picLen", used(u, "pic")).put("videoLen", used(u, "video")).put("docLen", used(u, "doc"))
                .put("audioLen", used(u, "audio")).put("wallpaperSize", wallpapers);
    }

    private static long used(User u, String type) {
        long sum = 0;
        for (Item i : u.items) {
            if (type == null || i.type.equals(type)) {
                sum += i.data.length;
            }
        }
        return sum;
    }

    private static void checkRoom(User u, long more) throws Fail {
        if (used(u, null) + more > capacity(u) * GB) {
            throw new Fail(118, "云空间不足");
        }
    }

    private static User auth(JSONObject q) throws Fail {
        User u = users.get(q.optString("userId"));
        if (u == null || u.sk == null || !u.sk.equals(q.optString("sk"))) {
            throw new Fail(117, "登录过期，请重新登录");
        }
        return u;
    }

    private static User requirePaid(User u) throws Fail {
        if (!active(u)) {
            throw new Fail(116, "用户尚未购买私有云服务");
        }
        return u;
    }

    private static boolean active(User u) {
        return u.activeTime != null && u.activeTime.compareTo(now()) > 0;
    }

    private static int monthly(int gb) {
        for (int t = 0; t < TIERS.length; t++) {
            if (TIERS[t] == gb) {
                return MONTHLY[t];
            }
        }
        return 0;
    }

    private static int capacity(User u) {
        return active(u) ? u.capacity : FREE_GB;
    }

    private static void checkCode(String phone, JSONObject q) throws Fail {
        String[] sent = smsCodes.get(phone);
        if (sent == null || !sent[0].equals(q.optString("verifyCode"))
                || (q.has("sendTime") && !sent[1].equals(q.optString("sendTime")))) {
            throw new Fail(103, "验证码错误");
        }
    }

    private static User newUser(String phone, String signedPwd, String unionId) {
        User u = new User();
        u.id = String.valueOf(100000 + (++seq));
        u.phone = phone;
        u.pwd = signedPwd;
        u.unionId = unionId;
        users.put(u.id, u);
        return u;
    }

    private static User byPhone(String phone) {
        for (User u : users.values()) {
            if (phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    private static Item find(User u, String type, String pkg) {
        for (Item i : u.items) {
            if (i.type.equals(type) && (pkg == null || pkg.equals(i.pkg))) {
                return i;
            }
        }
        return null;
    }

    /** Names from an array of strings or of objects holding them under key. */
    private static List<String> names(JSONArray a, String key) {
        List<String> out = new ArrayList<>();
        for (int k = 0; a != null && k < a.length(); k++) {
            JSONObject o = a.optJSONObject(k);
            out.add(o != null && key != null ? o.optString(key) : a.optString(k));
        }
        return out;
    }

    private static String phone(JSONObject q) {
        return q.optString("phoneNum");
    }

    private static String pwd(JSONObject q) throws Fail {
        String pwd = q.optString("userLoginPwd");
        if (pwd.isEmpty()) {
            throw new Fail(114, "密码不能为空");
        }
        return pwd;
    }

    private static String encName(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return now() + String.format("%06d", ++seq) + (dot < 0 ? "" : name.substring(dot));
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return toHex(b);
    }

    static String md5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    /** Base64 of IV + AES/CBC/PKCS5Padding ciphertext; key = first 16 hex chars of MD5(package name). */
    private static String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(APP_PACKAGE).substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv));
        byte[] ct = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[16 + ct.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(ct, 0, all, 16, ct.length);
        return Base64.getEncoder().encodeToString(all);
    }

    // --- multipart/form-data ----------------------------------------------------------------------

    private static final class Part {
        String fileName;
        byte[] data;
    }

    private static String text(Map<String, Part> p, String name) {
        Part part = p.get(name);
        return part == null ? "" : new String(part.data, StandardCharsets.UTF_8);
    }

    private static Map<String, Part> multipart(byte[] body, String contentType) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        Map<String, Part> parts = new HashMap<>();
        if (!b.find()) {
            return parts;
        }
        byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length + 2;                       // skip the CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0 || start > body.length) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                Part part = new Part();
                part.fileName = file.find() ? file.group(1) : null;
                int from = headEnd + 4, to = next - 2;               // the part ends with CRLF before the boundary
                part.data = new byte[Math.max(0, to - from)];
                System.arraycopy(body, from, part.data, 0, part.data.length);
                parts.put(name.group(1), part);
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
