package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the carrier's backend (the fleet-service.example host with its mobile/driver_api and
 * mobile/common_api requests), which these machines cannot reach. It serves HTTPS on 127.0.0.1:443
 * with the certificate of stubs/backend.p12 and keeps drivers, orders, reasons, customers, offers and
 * notifications in memory, seeded from stubs/backend-data.json. The JVM reaches it by name through
 * -Djdk.net.hosts.file=stubs/hosts and trusts it through -Djavax.net.ssl.trustStore=stubs/backend.p12.
 */
public class CarrierBackend {
    private static final String[] PROFILE = {"id", "nameEn", "nameAr", "phoneNumber", "notificationTtl"};
    private static final Set<String> STATUSES = Set.of("ASSIGNED", "DRIVING_TO_STORE", "ARRIVED_AT_STORE", "LOADED",
            "OUT_FOR_DELIVERY", "DRIVING_TO_CUSTOMER", "ARRIVED", "DELIVERED", "NOT_DELIVERED", "REFUSED", "COLLECTED");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter ASSIGNED = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;
    private static CarrierBackend state;
    private static final Set<String> failing = new HashSet<>();

    /** One order: its OrderModel JSON and what the server keeps beside it. */
    private static class Order {
        JsonObject m;
        int driver;
        long changed;
        LocalDate day;
        String payment = "", otp, note = "";
        double amount;
        byte[] image;
    }

    private final JsonObject data;
    private final Map<Integer, JsonObject> drivers = new LinkedHashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> offers = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Map<Integer, Long>> unassigned = new HashMap<>();
    private final Map<Integer, Set<String>> extraCodes = new HashMap<>();
    private final List<Object[]> calls = new ArrayList<>();
    private long clock;

    private CarrierBackend() throws IOException {
        String text = new String(Files.readAllBytes(Paths.get("stubs/backend-data.json")), UTF_8);
        Matcher d = Pattern.compile("\\{d(-\\d+)?:([^}]+)}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (d.find()) {
            LocalDate day = LocalDate.now().plusDays(d.group(1) == null ? 0 : Integer.parseInt(d.group(1)));
            d.appendReplacement(sb, day.format(DateTimeFormatter.ofPattern(d.group(2))));
        }
        data = JsonParser.parseString(d.appendTail(sb).toString()).getAsJsonObject();
        long now = tick();
        for (JsonElement e : data.getAsJsonArray("drivers"))
            drivers.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("offers"))
            offers.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("orders")) {
            Order o = new Order();
            o.m = data.getAsJsonObject("orderDefaults").deepCopy();
            e.getAsJsonObject().entrySet().forEach(k -> o.m.add(k.getKey(), k.getValue()));
            o.driver = o.m.remove("driverId").getAsInt();
            // The app dials the customer at destPhoneNumber; the seed gives the customer's phone.
            if (str(o.m, "destPhoneNumber").isEmpty())
                o.m.add("destPhoneNumber", o.m.get("phone"));
            JsonElement sd = o.m.remove("statusDate");
            String day = sd != null ? sd.getAsString() : o.m.get("lastDeliveredDate").getAsString();
            o.day = day.isEmpty() ? LocalDate.now() : LocalDate.parse(day, DAY);
            if (str(o.m, "status").equals("DELIVERED")) {
                o.payment = "CASH";
                o.amount = o.m.get("COD_AMT").getAsDouble();
            }
            // A mandatory OTP that the order's data carries is its code; else post_otp_request makes one.
            if (!str(o.m, "otp").isEmpty())
                o.otp = str(o.m, "otp");
            o.changed = now;
            orders.put(o.m.get("id").getAsInt(), o);
        }
    }

    /** Starts the server once (later calls do nothing); tests call it before using the app. */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        state = new CarrierBackend();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/backend.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Listens where the hosts file points the carrier's host (127.0.0.1 in stubs/hosts).
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("fleet-service.example"), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", CarrierBackend::handle);
        // The dispatcher thread, which also runs the handler, takes the daemon flag of the thread
        // that starts it: a daemon here, so a test JVM can end; main() keeps its own thread waiting.
        Thread t = new Thread(s::start);
        t.setDaemon(true);
        t.start();
        t.join();
        server = s;
    }

    /** Puts the state back to the seed (all tokens end). */
    public static synchronized void reset() throws IOException {
        state = new CarrierBackend();
        failing.clear();
    }

    /** The next request of that name (save_order_img...) fails with a server error, as a server that breaks down does. */
    public static synchronized void failNext(String request) {
        failing.add(request);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Carrier backend stand-in on https://fleet-service.example/ (127.0.0.1:443)");
        Thread.currentThread().join();
    }

    // Read accessors for tests. They hand out JDK types only, so they work from any class loader.

    /** A key of the order as the app gets it (status, reasonId, latitude...) or driverId, paymentMethod, amount, the order's OTP (sentOtp: the one its data carries, else the one sent to the customer, null before), the note of a failure, as text. */
    public static synchronized String order(int id, String key) {
        Order o = state.orders.get(id);
        return key.equals("driverId") ? String.valueOf(o.driver) : key.equals("paymentMethod") ? o.payment
                : key.equals("amount") ? String.valueOf(o.amount) : key.equals("sentOtp") ? o.otp : key.equals("note") ? o.note : str(o.m, key);
    }

    /** The bytes of the last image uploaded for the order, or null. */
    public static synchronized byte[] image(int orderId) {
        return state.orders.get(orderId).image;
    }

    /** The id of the driver whose ACCEPTED won the offer, 0 while it is open. */
    public static synchronized int offerWinner(int offerId) {
        JsonElement w = state.offers.get(offerId).get("winner");
        return w == null ? 0 : w.getAsInt();
    }

    /** The answers (RECEIVED, ACCEPTED, REFUSED, TIME_OUT) that the driver posted to the offer, comma-separated as they came. */
    public static synchronized String offerResponses(int offerId, int driverId) {
        return str(state.offers.get(offerId), "responses" + driverId);
    }

    /** What the app last posted for the driver (latitude, longitude, locationTime, notificationToken, alive, gps, callDuration...), as text. */
    public static synchronized String driver(int id, String key) {
        return str(state.drivers.get(id), key);
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/"))
                multipart(body, type, p, files);
            else
                form(new String(body, UTF_8), p);
            JsonObject reply = null;
            if (path.startsWith("/mobile/driver_api/") || path.startsWith("/mobile/common_api/"))
                synchronized (CarrierBackend.class) {
                    if (failing.remove(path.substring(path.lastIndexOf('/') + 1)))
                        throw new IOException("Failing on purpose: " + path);
                    reply = state.answer(path.substring(path.lastIndexOf('/') + 1), p, files);
                }
            if (reply == null)
                code = 404;
            out = reply == null ? "{\"status\":\"FAIL\",\"message\":\"Not found\"}" : reply.toString();
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = "{\"status\":\"FAIL\",\"message\":\"Server error\"}";
        }
        byte[] bytes = out.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty())
            return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0)
                p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    private static void multipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!n.find())
                continue;
            String value = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (part.substring(0, h).contains("filename="))
                files.put(n.group(1), value.getBytes(ISO_8859_1));
            else
                p.put(n.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
        }
    }

    private JsonObject answer(String name, Map<String, String> p, Map<String, byte[]> files) {
        if (name.equals("get_domain_url")) {
            if (!data.get("carrierCode").getAsString().equalsIgnoreCase(p.getOrDefault("carrier_code", "").trim()))
                return reply("FAIL", "Unknown carrier code", null);
            JsonObject c = new JsonObject();
            c.add("url", data.get("url"));
            c.add("type", data.get("carrierType"));
            return reply("OK", "", c);
        }
        if (name.equals("login_driver")) {
            for (JsonObject d : drivers.values())
                if (str(d, "username").equals(p.get("username")) && str(d, "password").equals(p.get("password"))) {
                    byte[] b = new byte[24];
                    RANDOM.nextBytes(b);
                    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
                    tokens.put(token, d.get("id").getAsInt());
                    JsonObject u = data.getAsJsonObject("carrier").deepCopy();
                    for (String k : PROFILE)
                        u.add(k, d.get(k));
                    u.addProperty("token", token);
                    JsonObject r = new JsonObject();
                    r.add("driver", u);
                    return reply("OK", "", r);
                }
            return reply("FAIL", "Wrong username or password", null);
        }
        Integer driver = tokens.get(p.get("token"));
        if (driver == null)
            return reply("FAIL", "Invalid token", null);
        JsonObject d = drivers.get(driver);
        JsonObject r = new JsonObject();
        switch (name) {
            case "log_out":
                tokens.remove(p.get("token"));
                break;
            case "save_notification_token":
                d.addProperty("notificationToken", p.get("notificationToken"));
                break;
            case "init_app":
                return reply("OK", "", data.get("init"));
            case "update_orders_list": {
                long since = since(p.get("timestamp"));
                JsonArray list = new JsonArray(), deleted = new JsonArray(), reasons = new JsonArray();
                Set<Integer> vendors = new HashSet<>();
                for (Order o : orders.values())
                    if (o.driver == driver) {
                        vendors.add(o.m.get("vendorId").getAsInt());
                        if (o.changed > since)
                            list.add(o.m);
                    }
                unassigned.getOrDefault(driver, Map.of()).forEach((id, t) -> {
                    if (t > since)
                        deleted.add(id);
                });
                for (JsonElement e : data.getAsJsonArray("reasons")) {
                    JsonObject main = e.getAsJsonObject();
                    if (vendors.contains(main.get("vendor").getAsInt()))
                        for (JsonElement c : main.getAsJsonArray("reasons")) {
                            JsonObject v = new JsonObject();
                            v.add("vendor_id", main.get("vendor"));
                            v.add("reason_id", c.getAsJsonObject().get("id"));
                            v.add("reason_en", c.getAsJsonObject().get("name_en"));
                            v.add("reason_ar", c.getAsJsonObject().get("name_ar"));
                            v.add("main_reason_en", main.get("name_en"));
                            v.add("main_reason_ar", main.get("name_ar"));
                            reasons.add(v);
                        }
                }
                r.add("orders", list);
                r.add("reasons", reasons);
                r.add("deletedOrders", deleted);
                r.addProperty("timestamp", String.valueOf(tick()));
                break;
            }
            case "update_order_status": {
                long since = since(p.get("timestamp"));
                JsonArray list = JsonParser.parseString(p.getOrDefault("orders", "[]")).getAsJsonArray();
                for (JsonElement e : list) {
                    JsonObject u = e.getAsJsonObject();
                    Order o = own(orderId(u), driver);
                    if (o == null || u.has("status") && !STATUSES.contains(str(u, "status")))
                        return reply("FAIL", "Unknown order or status: " + orderId(u), null);
                    // A mandatory OTP is checked here against the order's code.
                    if (str(u, "status").equals("DELIVERED") && str(o.m, "otpRulePOD").equals("MANDATORY") && !str(u, "otp").equals(o.otp))
                        return reply("FAIL", "Wrong OTP", null);
                }
                boolean missed = since < 0 || unassigned.getOrDefault(driver, Map.of()).values().stream().anyMatch(t -> t > since);
                for (Order o : orders.values())
                    missed |= o.driver == driver && o.changed > since;
                long t = tick();
                for (JsonElement e : list)
                    apply(orders.get(orderId(e.getAsJsonObject())), e.getAsJsonObject(), t);
                r.addProperty("timestamp", missed ? p.getOrDefault("timestamp", "") : String.valueOf(t));
                break;
            }
            case "update_location": {
                Order o = own(p.get("order_id"), driver);
                if (o == null)
                    return reply("FAIL", "Unknown order", null);
                for (String k : new String[]{"latitude", "destLatitude"})
                    o.m.addProperty(k, Double.parseDouble(p.get("latitude")));
                for (String k : new String[]{"longitude", "destLongitude"})
                    o.m.addProperty(k, Double.parseDouble(p.get("longitude")));
                o.changed = tick();
                break;
            }
            case "save_call_customer": {
                Order o = own(p.get("orderId"), driver);
                if (o == null)
                    return reply("FAIL", "Unknown order", null);
                LocalDate day = day(p.get("timestamp"));
                calls.add(new Object[]{driver, day, Integer.parseInt(p.getOrDefault("duration", "0"))});
                d.addProperty("callDuration", p.getOrDefault("duration", "0"));
                o.m.addProperty("numberOfCalls", o.m.get("numberOfCalls").getAsInt() + 1);
                o.m.addProperty("lastCalledDate", day.format(DAY));
                o.changed = tick();
                break;
            }
            case "save_notification_response": {
                JsonObject offer = offers.get(Integer.parseInt(p.getOrDefault("notification_id", "0")));
                if (offer == null || !offer.getAsJsonArray("drivers").contains(new JsonPrimitive(driver)))
                    return reply("FAIL", "Unknown offer", null);
                JsonElement answers = offer.get("responses" + driver);
                offer.addProperty("responses" + driver, (answers == null ? "" : answers.getAsString() + ",") + p.get("driver_response"));
                if ("ACCEPTED".equals(p.get("driver_response"))) {
                    if (offer.has("winner") && offer.get("winner").getAsInt() != driver)
                        return reply("TAKEN", "The orders were taken by another driver", null);
                    if (!offer.has("winner")) {
                        offer.addProperty("winner", driver);
                        long t = tick();
                        for (JsonElement id : offer.getAsJsonArray("orders")) {
                            Order o = orders.get(id.getAsInt());
                            o.driver = driver;
                            o.m.addProperty("status", "ASSIGNED");
                            o.m.addProperty("assignedDate", LocalDateTime.now().format(ASSIGNED));
                            o.day = LocalDate.now();
                            o.changed = t;
                            unassigned.getOrDefault(driver, new HashMap<>()).remove(o.m.get("id").getAsInt());
                        }
                    }
                }
                break;
            }
            case "save_driver_location": {
                JsonArray list = JsonParser.parseString(p.getOrDefault("locationList", "[]")).getAsJsonArray();
                if (list.size() > 0) {
                    JsonObject l = list.get(list.size() - 1).getAsJsonObject();
                    locate(d, l.get("latitude").getAsDouble(), l.get("longitude").getAsDouble(), l.has("accuracy") ? l.get("accuracy").getAsDouble() : 0, str(l, "timeStamp"));
                }
                break;
            }
            case "new_save_driver_location":
            case "monitor_driver_entering_warehouse":
                locate(d, Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng")),
                        Double.parseDouble(p.getOrDefault("accuracy", "0")), p.getOrDefault("timestamp", ""));
                if (p.containsKey("action"))
                    d.addProperty("insideWarehouse", p.get("action").equals("entered"));
                break;
            case "save_driver_alive":
                d.addProperty("alive", p.get("timestamp"));
                d.addProperty("gps", p.get("gps"));
                break;
            case "log_not_picked_up_orders":
                for (JsonElement awb : JsonParser.parseString(p.get("fieldDict")).getAsJsonObject().getAsJsonArray("awbs"))
                    for (Order o : orders.values())
                        if (o.driver == driver && str(o.m, "barcode").equals(awb.getAsString())) {
                            o.driver = 0;
                            unassigned.computeIfAbsent(driver, k -> new HashMap<>()).put(o.m.get("id").getAsInt(), tick());
                        }
                break;
            case "get_dashboard_data":
                return reply("OK", "", dashboard(driver));
            case "save_customer":
                for (JsonElement e : JsonParser.parseString(p.getOrDefault("locationList", "[]")).getAsJsonArray()) {
                    JsonObject l = e.getAsJsonObject();
                    String code = l.has("clientCode") ? str(l, "clientCode").trim() : "";
                    JsonObject c = null;
                    for (JsonElement ce : data.getAsJsonArray("customers"))
                        if (ce.getAsJsonObject().get("driverId").getAsInt() == driver && str(ce.getAsJsonObject(), "code").equalsIgnoreCase(code))
                            c = ce.getAsJsonObject();
                    if (c != null) {
                        c.add("latitude", l.get("latitude"));
                        c.add("longitude", l.get("longitude"));
                        c.addProperty("done", true);
                    } else if (!code.isEmpty())
                        extraCodes.computeIfAbsent(driver, k -> new HashSet<>()).add(code);
                }
                return reply("OK", "", dashboard(driver));
            case "vendor_reason": {
                JsonArray main = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("reasons"))
                    if (e.getAsJsonObject().get("vendor").getAsString().equals(p.get("vendor"))) {
                        JsonObject m = e.getAsJsonObject().deepCopy();
                        m.remove("vendor");
                        main.add(m);
                    }
                r.add("main_reasons", main);
                break;
            }
            case "post_otp_request": {
                Order o = own(p.get("order_id"), driver);
                if (o == null)
                    return reply("FAIL", "Unknown order", null);
                // The code goes to the customer only; the driver gets it from them.
                if (o.otp == null)
                    o.otp = String.format("%04d", RANDOM.nextInt(10000));
                break;
            }
            case "save_order_img": {
                Order o = own(p.get("orderId"), driver);
                if (o == null || files.get("image") == null)
                    return reply("FAIL", "Unknown order or no image", null);
                o.image = files.get("image");
                break;
            }
            case "get_driver_customers": {
                JsonArray groceries = new JsonArray(), subscribers = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("customers")) {
                    JsonObject c = e.getAsJsonObject();
                    if (c.get("driverId").getAsInt() == driver) {
                        JsonObject g = new JsonObject();
                        for (String k : new String[]{"code", "latitude", "longitude"})
                            g.add(k, c.get(k));
                        (str(c, "kind").equals("grocery") ? groceries : subscribers).add(g);
                    }
                }
                JsonObject w = new JsonObject();
                w.add("latitude", data.getAsJsonObject("init").get("warehouseLatitude"));
                w.add("longitude", data.getAsJsonObject("init").get("warehouseLongitude"));
                r.add("zones", data.get("zones"));
                r.add("groceries", groceries);
                r.add("subscribers", subscribers);
                r.add("warehouse", w);
                break;
            }
            case "get_driver_notifications": {
                JsonArray list = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("notifications"))
                    if (e.getAsJsonObject().get("driverId").getAsInt() == driver) {
                        JsonObject n = e.getAsJsonObject().deepCopy();
                        n.remove("driverId");
                        list.add(n);
                    }
                return reply("OK", "", list);
            }
            case "get_delivered_orders": {
                JsonArray list = new JsonArray();
                for (Order o : orders.values())
                    if (o.driver == driver && str(o.m, "status").equals("DELIVERED")) {
                        JsonObject x = new JsonObject();
                        x.add("vendorId", o.m.get("vendorId"));
                        x.add("awb", o.m.get("barcode"));
                        x.add("name", o.m.get("name"));
                        x.add("createdDate", o.m.get("createdDate"));
                        x.addProperty("deliveredDate", o.day.format(DAY));
                        x.add("vendorImage", o.m.get("vendorImage"));
                        list.add(x);
                    }
                return reply("OK", "", list);
            }
            case "kpi_data": {
                double collected = 0, commission = 0;
                for (Order o : orders.values())
                    if (o.driver == driver && str(o.m, "status").equals("DELIVERED")) {
                        collected += o.payment.equals("CASH") ? o.amount : 0;
                        commission += o.m.get("driverCommission").getAsDouble();
                    }
                double paidCash = d.get("paidCash").getAsDouble(), paidCommission = d.get("paidCommission").getAsDouble();
                r.addProperty("collected_cash", collected);
                r.addProperty("paid_cash", paidCash);
                r.addProperty("not_paid_cash", collected - paidCash);
                r.addProperty("earned_commission", commission);
                r.addProperty("paid_commission", paidCommission);
                r.addProperty("not_paid_commission", commission - paidCommission);
                break;
            }
            case "get_driver_kpi": {
                LocalDate day;
                try {
                    day = LocalDate.parse(p.getOrDefault("date", ""), DateTimeFormatter.ofPattern("d-M-yyyy"));
                } catch (Exception e) {
                    return reply("FAIL", "Bad date", null);
                }
                double[] count = new double[3], cod = new double[3];
                for (Order o : orders.values()) {
                    if (o.driver != driver)
                        continue;
                    String s = str(o.m, "status");
                    int i = s.equals("DELIVERED") ? 0 : s.equals("REFUSED") ? 2 : 1;
                    if (i == 1 ? str(o.m, "deliveryDate").startsWith(day.format(DAY)) : o.day.equals(day)) {
                        count[i]++;
                        cod[i] += i == 0 ? o.amount : o.m.get("COD_AMT").getAsDouble();
                    }
                }
                String[] keys = {"delivered_orders", "pending_orders", "refused_orders"};
                for (int i = 0; i < 3; i++) {
                    JsonObject x = new JsonObject();
                    x.addProperty("count", (int) count[i]);
                    x.addProperty("cod_amount", cod[i]);
                    r.add(keys[i], x);
                }
                r.addProperty("calls", calls.stream().filter(c -> c[0].equals(driver) && c[1].equals(day)).count());
                break;
            }
            default:
                return null;
        }
        return reply("OK", "", r);
    }

    private void apply(Order o, JsonObject u, long t) {
        String status = u.has("status") ? str(u, "status") : str(o.m, "status");
        boolean failed = status.equals("REFUSED") || status.equals("NOT_DELIVERED");
        if (failed && !status.equals(str(o.m, "status")))
            o.m.addProperty("attempts", o.m.get("attempts").getAsInt() + 1);
        o.m.addProperty("status", status);
        int reason = u.has("reasonId") ? u.get("reasonId").getAsInt() : 0;
        if (reason != 0 || failed) {
            o.m.addProperty("reasonId", reason);
            o.m.addProperty("reason", "");
            o.note = str(u, "note");
            for (JsonElement e : data.getAsJsonArray("reasons"))
                for (JsonElement c : e.getAsJsonObject().getAsJsonArray("reasons"))
                    if (c.getAsJsonObject().get("id").getAsInt() == reason)
                        o.m.add("reason", c.getAsJsonObject().get("name_en"));
        }
        o.day = day(u.has("statusDate") ? str(u, "statusDate") : null);
        if (status.equals("DELIVERED")) {
            o.payment = u.has("paymentMethod") ? str(u, "paymentMethod") : "";
            o.amount = u.has("amount") ? u.get("amount").getAsDouble() : 0;
            o.m.addProperty("lastDeliveredDate", o.day.format(DAY));
        }
        o.changed = t;
    }

    private JsonObject dashboard(int driver) {
        int[] n = new int[4];
        for (JsonElement e : data.getAsJsonArray("customers")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("driverId").getAsInt() == driver)
                n[(str(c, "kind").equals("grocery") ? 0 : 2) + (c.get("done").getAsBoolean() ? 1 : 0)]++;
        }
        JsonObject r = new JsonObject();
        r.addProperty("allGroceries", n[0] + n[1]);
        r.addProperty("doneGroceries", n[1]);
        r.addProperty("toDoGroceries", n[0]);
        r.addProperty("allSub", n[2] + n[3]);
        r.addProperty("doneSub", n[3]);
        r.addProperty("toDoSub", n[2]);
        r.addProperty("extra", extraCodes.getOrDefault(driver, Set.of()).size());
        return r;
    }

    private static void locate(JsonObject d, double lat, double lng, double accuracy, String time) {
        d.addProperty("latitude", lat);
        d.addProperty("longitude", lng);
        d.addProperty("accuracy", accuracy);
        d.addProperty("locationTime", time);
    }

    private Order own(Object id, int driver) {
        Order o = null;
        try {
            o = orders.get(Integer.parseInt(String.valueOf(id)));
        } catch (NumberFormatException ignored) {
        }
        return o != null && o.driver == driver ? o : null;
    }

    private static int orderId(JsonObject u) {
        for (String k : new String[]{"orderId", "order_id", "id"})
            if (u.has(k))
                return u.get(k).getAsInt();
        return 0;
    }

    private long tick() {
        return clock = Math.max(clock + 1, System.currentTimeMillis());
    }

    /** The stamp a timestamp stands for, -1 (everything) when it is empty, unknown or ahead of this server. */
    private long since(String timestamp) {
        try {
            long t = Long.parseLong(timestamp);
            return t <= clock ? t : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The day of a dd/MM/yyyy[ HH:mm:ss] text, today when there is none. */
    private static LocalDate day(String text) {
        try {
            return LocalDate.parse(text.substring(0, 10), DAY);
        } catch (Exception e) {
            return LocalDate.now();
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject reply(String status, String message, JsonElement payload) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("message", message);
        if (payload != null)
            r.add("payload", payload);
        return r;
    }
}
