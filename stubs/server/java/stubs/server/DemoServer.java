/*
 * Stands in for the app's backend, which cannot be had here: https://<paptap_domain>/api/<name>.php?action=...
 * and the images under the theme_domain / storageUrl / paptapUrl paths. An HTTPS server on localhost (port from
 * the string paptap_domain), self-signed certificate made at start, data in memory seeded from
 * stubs/server/demo.json. Tests call DemoServer.start(); the README tells more.
 *
 * Endpoints (api/<name>.php, action=...) and what each does with the data (Api.java, Admin.java answer them).
 * The customer of a call is custid/cust_id/deviceID when known, else the demo's own customer (biz.me).
 *  user_api     initialBizCall   the business's settings + this customer (server_customer_id, points, cust_data.badges),
 *                                the personal zone's tabs, the home buttons (config_items), the menus' actions (feature_units)
 *                                and the customer form's fields (customer_fields)
 *               bizInfo          [the business's row] (biz_layout, biz_mainmenu_view_type, biz_num_mod ...); bizid 3902-3904 are the
 *                                "businesses" on layouts 2-4 (their info, modules and news items), any other the demo business ("biz")
 *               getBizStatus     {status} of the business
 *               getLevel         {rows}: mod_id=0 the modules (one of each view type) and the home structure's elements
 *                                (their pictures as addresses; with membership and extra_data), a shop module's with a product as
 *                                parent that product's row (its description as md_info), else that module's level rows
 *               getProducts      the visible products (filter cat_id, a shop module's id: all; search) as level rows;  getNews  the business's news rows after last_id
 *               getCoupons       active coupons (item_id: that one), each with this customer's claim (cuponClaimed, redeem_code)
 *               claimCoupon      claims a coupon once (a second claim fails);  getRedeemDate  the date a code was redeemed, or ""
 *               getPointsShop (items: id, name, description, points), claimFromPointsShop, unclaimFromPointsShop
 *                                a claim takes the points (fails when the balance is short), an unclaim gives them back
 *               getPointsHistory [{name: the reason, description: the date, points, id}] of this customer
 *               zeroCustomerBadge, subtractBadge   change the customer's badge counters
 *               getCustomerScratchCard, claimScratchReward   the scratch card; its prize is credited once
 *               setWishList      adds (status=1, replies the wish row) / removes a level row, or a home element's (its external id), on the wish list
 *               setCustomerHistory, updateLanguage, setLocation, missingModule   stored on the customer / business
 *               getEvents        [{event_data: meeting}] of this customer;  setCustomer  updates cust_* fields ("ok"); a device
 *                                that no customer has yet (cust_id, deviceID: the device's id) signs a new customer up
 *               verifyUser       email+password: the customer's number, 0 unknown, -1 wrong password
 *               getLocationInfo  {status, countryCode, region} of the customer;  getStorageKey  the demo's storage keys
 *  user_class   getClasses, getClassesDates, checkClassDates, setClassesDates   classes and dates; a booking takes
 *               a seat, a full date or a second booking fails; without a dateId (a class card) the first date with a seat
 *  get_employees, get_meet_types {rows} staff of a service / services of a staff member
 *  get_meetings_list  {rows} free slots (09-17, 3 days from date_from) minus booked meetings;  set_meeting  books one
 *               ({result: {code "0", meeting_id}}; a taken time is refused: code "1", localized_no 454, Fully booked)
 *  get_loyalty  the card with this customer's stamps;  get_personal_zone  benefits (cards, claimed coupons and points-shop items), coupons (the claimed ones), orders,
 *               payment requests, documents, meetings {featured}, chat, push {featured}, badges, points, membership, and the customer once the device is tied to one
 *  get_push     getGreeting (the greeting push with this push_id), setOpen (marks it opened)
 *  get_chat     stores a sent message; {rows:[{chat_data}]} this customer's messages after lastid, under the asked custid
 *  user_forms   getFieldsList (fields, with a sent form's values), saveCustomForm (stored)
 *  user_documents  sendFile: stores a document row and answers it (data);  get_customer_number  the customer's number
 *  set_customer_order  places the order from its items (prices from the products): the new order id, "ok" for sendOrder;
 *               with the orderId of the customer's payment request it marks that request paid
 *  calculate_shipping  the shipping methods with their price for the items (free above a threshold)
 *  get_customers  {rows:[{customer_data}]} customers;  validate_full_phone_number issues a code, validate_phone_code accepts only it
 *               and ties the device (deviceID) to the phone's customer, new or known
 *  gsm_reg      register/unregister a device's push token;  forgot_password  known admin user or error
 *  get_subs     {data} market categories and sub-categories;  get_pack  getPackDetails / getPackApps
 *  app_market   getMarketData (title and colours), getMarketUser, bizInfo (with reviews), getCategoryList, getSubCategoryList, getMarketFeatured,
 *               getDeals (paged), nearMe (by sub-category), getNotifications (paged), uninstallApp ("ok"),
 *               setRating (adds a review, recomputes the rating), searchApps (name, sub-category), updateMarketUser
 *               (the market's images, biz_icon, market_image, dealImage, usr_image, go out as addresses on this server)
 *  pyze_inapp   POST: the kept in-app messages (payloadlist);  pyze_event  POST: stores the event (inapp.events)
 *  app_admin    login (wrong password fails), createApp (new app, new account for a new email), getAppManagerData,
 *               categoryList, getSettings, and the admin lists and
 *               changes of coupons, rewards/loyalty, groups, customers, employees, services, classes and dates,
 *               orders (status, payment), products, categories, attributes, module elements (Admin.java);
 *               brand, contactInfo, address, storeListing and their set* saves (keys of the business's info),
 *               getLayouts/getStyles and setLayout/setStyle, editCategory and editCoupon (a new one without an id),
 *               getStructures, getDashboard and set*HomeLayout, setModuleDetails, saveModulesOrder, setProductDetails
 *  /admin/api/get_share_short_url/<biz>, get_invite_short_url/<biz>/<user>   a share link on this server
 *  /upload/storage/v1/b/<bucket>/o?name=<name>   an upload (FileUploader, to the bucketUrl setting): the posted file is
 *               kept in memory and served at /<bucket>/<name>, the address the app stores for it
 * Any other path (not a .php page) gets a small generated PNG (SVG for .svg): the images under bizImages, modimg, icon, templates ...
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.paptap.pt390037.R;

public class DemoServer {
    private static final String STOP_KEY = "stubs.server.stop";
    private static final String KEYSTORE_KEY = "stubs.server.keystore";
    private static final char[] PASS = "demo-pass".toCharArray();

    private static HttpsServer server;
    /** Stops this sandbox's server; another sandbox of this JVM that took the port over holds its own. */
    private static Runnable stopThis;
    private static Api api;
    private static String url;
    private static final Map<String, Map<String, String>> lastRequests = new HashMap<>();
    private static final Map<String, byte[]> uploads = new HashMap<>();

    /** Starts the server once (again after another sandbox of this JVM took its port), reseeds its data from demo.json on every call; returns its base url. */
    public static synchronized String start() {
        try {
            api = new Api(new JSONObject(new String(Files.readAllBytes(dataFile()), StandardCharsets.UTF_8)));
            lastRequests.clear();
            uploads.clear();
            // The snackbar manager is a static that outlives a test: an earlier test's snackbar would stay current and
            // hold this test's first one in its queue, which keeps it only weakly, so a GC could drop it unshown.
            Field snackbars = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
            if (server == null || System.getProperties().get(STOP_KEY) != stopThis) {
                String domain = RuntimeEnvironment.getApplication().getString(R.string.paptap_domain);
                int port = Integer.parseInt(domain.substring(domain.indexOf(':') + 1));
                // A server started by another Robolectric sandbox of this JVM holds the port: stop it.
                Object stopper = System.getProperties().get(STOP_KEY);
                if (stopper instanceof Runnable) ((Runnable) stopper).run();
                SSLContext ssl = sslContext();
                HttpsServer s = bind(new InetSocketAddress(domain.substring(0, domain.indexOf(':')), port));
                s.setHttpsConfigurator(new HttpsConfigurator(ssl));
                s.createContext("/", DemoServer::handle);
                s.setExecutor(Executors.newCachedThreadPool());
                s.start();
                server = s;
                stopThis = () -> s.stop(0);
                System.getProperties().put(STOP_KEY, stopThis);
                HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
                SSLContext.setDefault(ssl);
                url = "https://" + domain;
            }
            return url;
        } catch (Exception e) {
            throw new IllegalStateException("stubs/server did not start", e);
        }
    }

    /** Another test JVM on this machine (a parallel run) may hold the port for a while: wait for it, up to 3 minutes. */
    private static HttpsServer bind(InetSocketAddress address) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpsServer.create(address, 0);
            } catch (java.net.BindException busy) {
                if (attempt >= 180) throw busy;
                Thread.sleep(1000);
            }
        }
    }

    public static String url() {
        return url;
    }

    /** The live data (same shape as demo.json): read what the app changed, or change it before a call. */
    public static JSONObject data() {
        return api.data;
    }

    /** Parameters (query + body) of the last request to that endpoint (e.g. "user_api.php"), or null. */
    public static synchronized Map<String, String> lastRequest(String endpoint) {
        return lastRequests.get(endpoint);
    }

    /** The file uploaded to this address (path /<bucket>/<name> on this server), or null. */
    public static synchronized byte[] uploaded(String address) {
        return uploads.get(address.substring(url.length()));
    }

    private static java.nio.file.Path dataFile() {
        String base = System.getProperty("basedir", ".");
        return Paths.get(base, "stubs", "server", "demo.json");
    }

    /** A throw-away self-signed certificate for localhost, made once per JVM with the JDK's keytool. */
    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty(KEYSTORE_KEY);
        if (path == null) {
            File file = File.createTempFile("demo-server", ".p12");
            file.delete();
            file.deleteOnExit();
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "demo", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1,ip:::1",
                    "-keystore", file.getPath(), "-storetype", "PKCS12",
                    "-storepass", new String(PASS), "-keypass", new String(PASS))
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
            path = file.getPath();
            System.setProperty(KEYSTORE_KEY, path);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keys.load(in, PASS);
        }
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("demo", keys.getCertificate("demo"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] body;
            String type;
            byte[] kept;
            synchronized (DemoServer.class) {
                kept = uploads.get(path);
            }
            if (path.startsWith("/upload/storage/v1/b/")) {
                // An upload: the bucket is in the path, the file's name in the query; the reply is the stored object.
                Map<String, String> params = new LinkedHashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), params);
                String bucket = path.substring("/upload/storage/v1/b/".length(), path.lastIndexOf("/o"));
                byte[] file = ex.getRequestBody().readAllBytes();
                synchronized (DemoServer.class) {
                    uploads.put("/" + bucket + "/" + params.get("name"), file);
                }
                body = new JSONObject().put("bucket", bucket).put("name", params.get("name"))
                        .put("contentType", ex.getRequestHeaders().getFirst("Content-Type")).toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else if (kept != null) {
                body = kept;
                type = name.endsWith(".pdf") ? "application/pdf" : "image/png";
            } else if (path.contains("/api/") && name.endsWith(".php")) {
                Map<String, String> params = new LinkedHashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), params);
                readBody(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
                synchronized (DemoServer.class) {
                    lastRequests.put(name, params);
                }
                String reply;
                synchronized (api) {
                    reply = api.answer(name.substring(0, name.length() - 4), params);
                }
                body = reply.getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else if (path.contains("/admin/api/get_share_short_url/") || path.contains("/admin/api/get_invite_short_url/")) {
                // The share / invite link of the business (and user): a short path on this server.
                String[] parts = path.substring(path.indexOf("short_url/") + 10).split("/");
                body = String.format("%s/%s/%s", url, parts.length > 1 ? "i" : "s", String.join("/", parts)).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else if (name.endsWith(".svg")) {
                body = Images.svg(name);
                type = "image/svg+xml";
            } else if (!name.endsWith(".php") && path.length() > 1) {
                body = Images.png(name);
                type = "image/png";
            } else {
                body = new byte[0];
                type = "text/plain";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            // One request a connection: a kept-alive connection here now and then never delivers its next reply's
            // body, and the app's calls wait for it without a timeout.
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /**
     * A POST body is read as a form (a=b&c=d), a JSON object, or Base64 of a JSON object; the keys of a JSON
     * object (the body, or a form value such as data={...}) become parameters too. The raw body is "body".
     */
    private static void readBody(String posted, Map<String, String> params) {
        String text = posted.trim();
        if (text.isEmpty()) return;
        params.put("body", posted);
        if (text.matches("[A-Za-z0-9+/]+={0,2}")) {
            try {
                text = new String(java.util.Base64.getDecoder().decode(text), StandardCharsets.UTF_8).trim();
            } catch (IllegalArgumentException notBase64) {
                return;
            }
        }
        Map<String, String> form = new LinkedHashMap<>();
        if (text.startsWith("{") || text.startsWith("[")) form.put("data", text);
        else parseForm(text, form);
        for (Map.Entry<String, String> e : form.entrySet()) {
            params.put(e.getKey(), e.getValue());
            if (!e.getValue().trim().startsWith("{")) continue;
            try {
                JSONObject json = new JSONObject(e.getValue());
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String k = keys.next();
                    params.putIfAbsent(k, json.get(k).toString());
                }
            } catch (Exception notJson) {
                // a plain value
            }
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v);
            }
        }
    }
}
