/*
 * Stand-in for the app's backend servers (api.deals.example, api.dealservice.example, api.dealhub.example,
 * api.couponshop.example, www.deals.example, www.dealhub.example, www.couponshop.example): one HttpsServer on
 * 127.0.0.1:443 that answers every endpoint the workers call, from data.json in the data dir (system property
 * backend.data, default stubs/backend), and keeps registrations, alerts, history, preferences and subscription
 * flags per user in memory. The key store comes from the system property backend.keystore (PKCS12, password
 * changeit). The hosts file stubs/hosts maps the hosts to 127.0.0.1.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer implements HttpHandler {

	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final String IMG = "https://www.dealhub.example/img/";
	private static final String[] HISTORY_SECTIONS = {"NewsHistory", "ProductHistory", "QRCodeHistory", "WishHistory"};
	// alert fields as the app sends them -> as the app reads them back
	private static final String[][] ALERT_FIELDS = {{"keyword", "keyword"}, {"category", "category"}, {"price", "price"},
			{"emailOn", "emailOnStatus"}, {"pushOn", "pushOnStatus"}, {"alertType", "alertType"}, {"imageURL", "imageURL"},
			{"localDealsOn", "localDealsOnStatus"}, {"upc", "upc"}, {"manuPartNumber", "manuPartNumber"}};
	private static final Object LOCK = new Object();

	private static HttpsServer server;
	private static ExecutorService pool;
	private static Path dir;
	private static JSONObject data;
	private static List<JSONObject> deals, products, stores, coupons;

	// per-user state, cleared by reset()
	private static final Map<String, String> secrets = new HashMap<>(); // deviceID -> secretId
	private static final Map<String, String> logins = new HashMap<>(); // userId or e-mail -> loginId
	private static final Map<String, User> users = new HashMap<>(); // "L:"+loginId or "S:"+secretId -> state
	private static int nextId;

	private static final class User {
		final List<JSONObject> alerts = new ArrayList<>(), history = new ArrayList<>();
		JSONObject expprefs = new JSONObject();
		boolean alertsOn, newsletterOn;
		String email;
	}

	/** Starts the server unless it runs already, in this class loader or another (port 443 taken). */
	public static synchronized void start() {
		if (server != null || listening()) {
			return;
		}
		try {
			dir = Path.of(System.getProperty("backend.data", "stubs/backend"));
			data = new JSONObject(Files.readString(dir.resolve("data.json")));
			deals = list(data.getJSONArray("deals"));
			products = list(data.getJSONArray("products"));
			stores = list(data.getJSONArray("stores"));
			for (JSONObject s : stores) { // a store's page address, as its coupons are asked for by it
				s.put("link", "https://www.dealhub.example/store?id=" + s.getString("id") + "&key=" + s.getString("key"));
			}
			coupons = list(data.getJSONArray("coupons"));
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(Path.of(System.getProperty("backend.keystore")))) {
				keyStore.load(in, PASSWORD);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, PASSWORD);
			SSLContext ssl = SSLContext.getInstance("TLS"); // under Robolectric Conscrypt's, which its https clients use too
			ssl.init(keys.getKeyManagers(), null, null);
			HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.createContext("/", new BackendServer());
			pool = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "backend-stand-in");
				t.setDaemon(true);
				return t;
			});
			s.setExecutor(pool);
			s.start();
			server = s;
		} catch (IOException | GeneralSecurityException | JSONException | RuntimeException e) {
			throw new IllegalStateException("backend stand-in did not start", e);
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
		}
	}

	/** Forgets every device, user, alert, history item, preference and flag. */
	public static void reset() {
		if (server == null && listening()) { // started in another class loader: ask that one
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("https://localhost/reset").openConnection();
				c.setRequestMethod("POST");
				c.getResponseCode();
				c.disconnect();
			} catch (IOException e) {
				throw new IllegalStateException("backend stand-in did not reset", e);
			}
			return;
		}
		synchronized (LOCK) {
			clear();
		}
	}

	private static void clear() {
		secrets.clear();
		logins.clear();
		users.clear();
		nextId = 0;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		if (server == null) {
			System.err.println("127.0.0.1:443 is taken");
			System.exit(1);
		}
		System.out.println("backend stand-in listening on https://127.0.0.1:443, data from " + dir.toAbsolutePath());
		Thread.currentThread().join();
	}

	private static boolean listening() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
		String path = x.getRequestURI().getRawPath();
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<>();
		if (!body.trim().startsWith("{")) {
			form(body, params);
		}
		form(x.getRequestURI().getRawQuery(), params);
		Object reply;
		synchronized (LOCK) {
			try {
				reply = route(x.getRequestMethod() + " " + host + path, path, x, params, body);
			} catch (JSONException | NumberFormatException e) {
				reply = error("500", "400", "Malformed request: " + e.getMessage());
			} catch (IllegalArgumentException e) {
				reply = error("200", "400", e.getMessage());
			}
		}
		int code = 200;
		String type = "application/json; charset=utf-8";
		if (reply == null) {
			code = 404;
			reply = error("500", "404", "No such endpoint");
		} else if (reply instanceof byte[]) {
			type = "image/png";
		} else if (reply instanceof String) {
			type = "text/xml; charset=utf-8";
		}
		byte[] out = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	private static Object route(String request, String path, HttpExchange x, Map<String, String> p, String body)
			throws JSONException, IOException {
		if (path.startsWith("/img/")) {
			return image(path.substring(5));
		}
		if (request.startsWith("GET www.dealhub.example/feeds/deals/") && path.endsWith(".json")) {
			return dealsFeed(path.substring(13, path.length() - 5));
		}
		switch (request) {
			case "GET www.dealhub.example/":
				return obj("item", new JSONArray());
			case "GET www.dealhub.example/feeds/categories.json":
				return rss(data.getJSONArray("categories"));
			case "GET www.dealhub.example/feeds/appconfig.json": {
				JSONArray items = new JSONArray();
				JSONObject config = data.getJSONObject("appConfig");
				for (String key : keys(config)) {
					items.put(obj("title", key, "value", config.getString(key)));
				}
				return rss(items);
			}
			case "GET www.deals.example/categories.xml": {
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<categories>");
				for (JSONObject c : list(data.getJSONArray("alertCategories"))) {
					xml.append("<category><id>").append(xml(c.getString("id"))).append("</id><name>")
							.append(xml(c.getString("name"))).append("</name></category>");
				}
				return xml.append("</categories>\n").toString();
			}
			case "GET www.couponshop.example/Filter_Rule.json":
				return data.getJSONObject("filterRules");
			case "GET www.couponshop.example/apperror.php":
				return ok();
			case "POST api.deals.example/register/subscriber": {
				String device = required(p, "deviceID");
				return obj("status", "200", "secretId", secrets.computeIfAbsent(device, d -> "S" + (++nextId) + "-" + Integer.toHexString(d.hashCode())));
			}
			case "GET api.deals.example/search":
				return search(p);
			case "GET api.deals.example/searchDetail":
				return productReply(find(products, "productId", p.get("masterId")));
			case "GET api.deals.example/scan":
				return productReply(byUpc(p.get("upccode")));
			case "GET api.deals.example/hints":
				return hints(p.get("text"));
			case "GET api.dealservice.example/newsdetails":
				return newsDetails(find(deals, "newsId", p.get("newsId")));
			case "POST api.dealservice.example/local/coupons":
				return localStores(p, true);
			case "GET api.dealservice.example/local/stores":
				return localStores(p, false);
			case "GET api.dealservice.example/local/storecoupons":
				return storeCoupons(p);
			case "GET api.dealservice.example/local/inventory":
				return inventory(p);
			case "POST api.couponshop.example/register/user": {
				String email = p.get("email"), userId = p.get("userId");
				String key = userId != null && !userId.isEmpty() ? userId : required(p, "email");
				boolean existing = logins.containsKey(key);
				String loginId = logins.computeIfAbsent(key, k -> "U" + (++nextId));
				User user = users.computeIfAbsent("L:" + loginId, k -> new User());
				user.email = email;
				user.alertsOn = true; // a login subscribes the user to alerts
				return obj("status", "200", "loginId", loginId, "existing", existing);
			}
			case "POST localhost/reset":
				clear();
				return ok();
		}
		if (!request.matches("[A-Z]+ api\\.(dealhub|couponshop)\\.example/.*")) {
			return null;
		}
		// The rest is per user: the loginId header (after login), else the secretId header that registration issued.
		String login = x.getRequestHeaders().getFirst("loginId"), secret = x.getRequestHeaders().getFirst("secretId");
		String key = login != null && !login.isEmpty() ? "L:" + login : secrets.containsValue(secret) ? "S:" + secret : null;
		User u = key == null ? null : users.computeIfAbsent(key, k -> new User());
		if (request.equals("GET api.dealhub.example/alerts/status")) { // the app needs a boolean in every reply
			return obj("status", "200", "alerts", u != null && u.alertsOn);
		}
		if (u == null) {
			return error("500", "401", "Not registered");
		}
		switch (request) {
			case "POST api.dealhub.example/alert": {
				JSONArray in = new JSONObject(body).getJSONArray("Alert");
				List<JSONObject> added = new ArrayList<>();
				for (int i = 0; i < in.length(); i++) {
					JSONObject alert = obj("alertId", "A" + (nextId + i + 1), "alertCreateDate", now());
					copyAlert(in.getJSONObject(i), alert);
					if (alert.optString("keyword").isEmpty()) {
						return error("200", "400", "Alert keyword missing");
					}
					added.add(alert);
				}
				nextId += added.size();
				u.alerts.addAll(added);
				return ok();
			}
			case "GET api.dealhub.example/alert":
				return obj("status", "200", "Alert", new JSONArray(u.alerts));
			case "DELETE api.dealhub.example/unregister/expprefs":
				required(p, "id");
				return ok();
			case "POST api.dealhub.example/register/email": {
				String email = p.get("email");
				if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					return error("200", "400", "Invalid e-mail address");
				}
				u.email = email;
				return ok();
			}
			case "POST api.dealhub.example/alerts/subscribe":
			case "POST api.dealhub.example/alerts/unsubscribe":
				u.alertsOn = path.endsWith("/subscribe");
				return ok();
			case "POST api.dealhub.example/newsletter/subscribe":
			case "POST api.dealhub.example/newsletter/unsubscribe":
				u.newsletterOn = path.endsWith("/subscribe");
				return ok();
			case "DELETE api.couponshop.example/account/delete":
				if (!key.startsWith("L:")) {
					return error("500", "401", "Not logged in");
				}
				users.remove(key);
				logins.values().remove(login);
				return ok();
			case "POST api.couponshop.example/register/expprefs":
				u.expprefs = obj("categories", required(p, "categories"), "vendors", p.get("vendors"), "emailOn", p.get("emailOn"),
						"pushOn", p.get("pushOn"));
				return ok();
			case "GET api.couponshop.example/register/getExpprefs":
				return obj("status", "200", "expprefs", u.expprefs);
			case "GET api.couponshop.example/history":
				return historyPage(u, Math.max(1, Integer.parseInt(p.getOrDefault("page", "1"))));
			case "POST api.couponshop.example/history": {
				JSONObject in = new JSONObject(body);
				JSONObject sections = in.has("History") ? in.getJSONObject("History") : in;
				for (String section : HISTORY_SECTIONS) {
					JSONArray items = sections.optJSONArray(section);
					for (int i = 0; items != null && i < items.length(); i++) {
						JSONObject item = new JSONObject(items.getJSONObject(i).toString());
						item.put("historyId", "H" + (++nextId)).put("_section", section);
						if (item.optString("creationDate").isEmpty()) {
							item.put("creationDate", now());
						}
						u.history.add(item);
					}
				}
				return ok();
			}
		}
		if (request.startsWith("PUT api.dealhub.example/alert/")) {
			JSONObject alert = find(u.alerts, "alertId", decode(path.substring(7)));
			if (alert == null) {
				return error("200", "404", "Alert not found");
			}
			copyAlert(new JSONObject(p), alert);
			return ok();
		}
		if (request.startsWith("DELETE api.dealhub.example/alert/")) {
			return remove(u.alerts, "alertId", decode(path.substring(7)), "Alert");
		}
		if (request.startsWith("DELETE api.couponshop.example/history/")) {
			return remove(u.history, "historyId", decode(path.substring(9)), "History item");
		}
		return null;
	}

	// ---- products, search, hints, deals

	private static JSONObject search(Map<String, String> p) throws JSONException {
		String[] words = required(p, "searchtext").toLowerCase(Locale.ROOT).trim().split("\\s+");
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject pr : products) {
			String text = (pr.getString("title") + " " + pr.getString("manuPartNum") + " " + pr.getString("upc")).toLowerCase(Locale.ROOT);
			if (Arrays.stream(words).allMatch(text::contains)) {
				hits.add(pr);
			}
		}
		int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1"))), size = data.getInt("searchPageSize");
		int from = (page - 1) * size, to = Math.min(hits.size(), from + size);
		if (from >= to) {
			return error("200", "501", "No results");
		}
		JSONArray rows = new JSONArray();
		for (JSONObject pr : hits.subList(from, to)) {
			rows.put(product(pr));
		}
		return obj("status", "200", "searchResults", rows, "page", "" + page, "numResults", "" + hits.size(), "newsResults", "0",
				"extResults", "0", "offset", "" + to, "start", "" + (from + 1), "end", "" + to);
	}

	private static JSONObject hints(String text) throws JSONException {
		String prefix = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
		JSONArray hints = new JSONArray();
		for (JSONObject pr : products) {
			String title = pr.getString("title"), lower = " " + title.toLowerCase(Locale.ROOT);
			if (!prefix.isEmpty() && lower.contains(" " + prefix) && hints.length() < 10) {
				hints.put(title);
			}
		}
		return obj("status", "200", "hints", hints);
	}

	private static JSONObject byUpc(String upc) throws JSONException {
		String code = upc == null ? "" : upc.replaceFirst("^0+", "");
		for (JSONObject pr : products) {
			if (!code.isEmpty() && pr.getString("upc").replaceFirst("^0+", "").equals(code)) {
				return pr;
			}
		}
		return null;
	}

	private static JSONObject productReply(JSONObject pr) throws JSONException {
		if (pr == null) { // the app turns an empty list into its own not-found message
			return obj("status", "200", "productDetails", new JSONArray());
		}
		return obj("status", "200", "productDetails", new JSONArray().put(product(pr)), "offers", offers(pr));
	}

	private static JSONObject product(JSONObject pr) throws JSONException {
		String id = pr.getString("productId"), page = "https://www.dealhub.example/p/" + id, price = "", shipping = "";
		List<JSONObject> online = byPrice(list(pr.getJSONArray("online")), "price");
		if (!online.isEmpty()) {
			price = online.get(0).getString("price");
			shipping = online.get(0).getString("shipping");
		}
		String storePrice = null; // lowest price in a store, for products sold by no online seller
		for (JSONObject s : stores) {
			String here = stock(s, id);
			if (here != null && (storePrice == null || Double.parseDouble(here) < Double.parseDouble(storePrice))) {
				storePrice = here;
			}
		}
		boolean local = storePrice != null;
		if (price.isEmpty() && local) {
			price = storePrice;
		}
		String provider = data.getString("provider");
		return obj("productId", id, "title", pr.getString("title"), "pictureUrl", IMG + "product.png", "enlargePictureUrl", IMG + "product.png",
				"manuPartNum", pr.getString("manuPartNum"), "upc", pr.getString("upc"), "desc", pr.getString("desc"),
				"latestOfferPrice", price, "noOfSellers", "" + online.size(), "latestOfferShipping", shipping, "latestOfferTax", "0",
				"hasLocalOffers", local, "localOfferId", local ? id : "-1", "newsId", "-1", "category", pr.getString("category"),
				"spec", "", "link", page, "guid", id, "linkBackUrl", page, "linkBackText", "More at " + provider, "provider", provider,
				"shareLink", page);
	}

	/** Deal offers ("a": deals on the product's UPC or part number) and online sellers ("b", cheapest first). */
	private static JSONArray offers(JSONObject pr) throws JSONException {
		JSONArray offers = new JSONArray();
		String id = pr.getString("productId");
		for (JSONObject d : deals) {
			String mpn = d.getString("manuPartNumber"), upc = d.getString("upc");
			if (!upc.isEmpty() && upc.equals(pr.getString("upc")) || !mpn.isEmpty() && pr.getString("manuPartNum").startsWith(mpn)) {
				offers.put(obj("priority", "a", "quality", String.format("%02d", offers.length() + 1), "productId", id,
						"title", d.getString("title"), "shortTitle", d.getString("shortTitle"), "buyUrl", dealLink(d),
						"iconUrl", IMG + "deal.png", "shipping", d.getString("shipping"), "expirationDate", d.getString("expirationDate"),
						"pubDate", d.getString("pubDate"), "category", category(d).getString("title").replace("&amp;", "&"),
						"salePrice", d.getString("salePrice"), "description", d.getString("content")));
			}
		}
		for (JSONObject o : byPrice(list(pr.getJSONArray("online")), "price")) {
			offers.put(obj("priority", "b", "quality", String.format("%02d", offers.length() + 1), "productId", id,
					"sellerName", o.getString("seller"), "sellerLogo", IMG + "logo.png", "price", o.getString("price"),
					"basePrice", o.getString("basePrice"), "reviewCount", o.getString("reviews"), "shipping", o.getString("shipping"),
					"sellerUrl", "https://www.dealhub.example/buy/" + id + "?seller=" + URLEncoder.encode(o.getString("seller"), StandardCharsets.UTF_8)));
		}
		return offers;
	}

	private static JSONObject newsDetails(JSONObject d) throws JSONException {
		if (d == null) {
			return error("500", "404", "Deal not found");
		}
		return obj("status", "200", "newsDetails", obj("newsId", d.getString("newsId"), "title", d.getString("title"),
				"shortTitle", d.getString("shortTitle"), "content", d.getString("content"), "link", dealLink(d), "picture", IMG + "deal.png",
				"pubDate", d.getString("pubDate"), "expirationDate", d.getString("expirationDate"), "salePrice", d.getString("salePrice"),
				"shipping", d.getString("shipping"), "brand", d.getString("brand"), "category", category(d).getString("title").replace("&amp;", "&"),
				"vendor", d.getString("vendor"), "manupartnum", d.getString("manuPartNumber"), "upcBarCode", d.getString("upc"),
				"guid", dealLink(d)));
	}

	/** The deals feed of one category: GET /feeds/deals/<key>.json; "top" lists the deals marked top. */
	private static Object dealsFeed(String key) throws JSONException {
		if (!key.equals("top") && find(list(data.getJSONArray("categories")), "key", key) == null) {
			return null;
		}
		JSONArray items = new JSONArray();
		for (JSONObject d : deals) {
			if (d.getString("cat").equals(key) || key.equals("top") && d.optBoolean("top")) {
				JSONObject c = category(d), item = new JSONObject(d.toString());
				item.remove("cat");
				item.remove("top");
				item.remove("upc");
				items.put(item.put("link", dealLink(d)).put("picture", IMG + "deal.png").put("pictureLarge", IMG + "deal.png")
						.put("guid", dealLink(d)).put("category", c.getString("title").replace("&amp;", "&"))
						.put("categoryID", c.getString("id")).put("subCategoryID", c.getString("id") + "01"));
			}
		}
		return obj("item", items);
	}

	// ---- stores, coupons, inventory

	/** Coupons page (only stores with coupons) and stores page: stores near the user, nearest first, each with its coupons. */
	private static JSONObject localStores(Map<String, String> p, boolean couponsOnly) throws JSONException {
		double[] at = where(p);
		JSONArray entries = new JSONArray();
		for (JSONObject s : near(at, radius(p))) {
			JSONArray storeDeals = new JSONArray();
			for (JSONObject c : coupons) {
				if (c.getString("store").equals(s.getString("id"))) {
					storeDeals.put(obj("title", c.getString("title"), "dealID", c.getString("id"), "description", c.getString("description"),
							"expiryDate", c.getString("expiryDate"), "url", "https://www.dealhub.example/c/" + c.getString("id"),
							"picture", IMG + "coupon.png", "saveText", c.getString("saveText")));
				}
			}
			if (!couponsOnly || storeDeals.length() > 0) {
				entries.put(obj("storeName", s.getString("name"), "storeLogo", IMG + "logo.png", "storeLink", s.getString("link"),
						"storeKey", s.getString("key"), "lat", s.getString("lat"), "lon", s.getString("lon"), "distance", distance(at, s),
						"provider", data.getString("provider"), "localDeals", storeDeals));
			}
		}
		return obj("status", "200", "localStores", entries);
	}

	private static JSONObject storeCoupons(Map<String, String> p) throws JSONException {
		double[] at = where(p);
		JSONObject s = find(stores, "link", required(p, "link"));
		if (s == null) {
			return error("200", "404", "Store not found");
		}
		JSONArray list = new JSONArray();
		for (JSONObject c : coupons) {
			if (c.getString("store").equals(s.getString("id"))) {
				list.put(obj("title", c.getString("title"), "dealID", c.getString("id"), "description", c.getString("description"),
						"expiryDate", c.getString("expiryDate"), "url", "https://www.dealhub.example/c/" + c.getString("id"),
						"picture", IMG + "coupon.png", "couponCode", c.getString("couponCode"), "lat", s.getString("lat"),
						"lon", s.getString("lon"), "distance", distance(at, s), "provider", data.getString("provider")));
			}
		}
		return obj("status", "200", "localCoupons", list);
	}

	/** Stores near the user that stock the product: one "z" offer per store name (count, lowest price) and every location. */
	private static JSONObject inventory(Map<String, String> p) throws JSONException {
		double[] at = where(p);
		String id = required(p, "productId");
		if (find(products, "productId", id) == null) {
			return error("200", "404", "Unknown product " + id);
		}
		JSONArray locations = new JSONArray();
		Map<String, JSONObject> byName = new LinkedHashMap<>();
		for (JSONObject s : near(at, radius(p))) {
			String price = stock(s, id);
			if (price == null) {
				continue;
			}
			locations.put(obj("storeId", s.getString("id"), "storeName", s.getString("name"), "address", s.getString("address"),
					"city", s.getString("city"), "state", s.getString("state"), "zipCode", s.getString("zip"), "phone", s.getString("phone"),
					"icon", IMG + "logo.png", "lat", s.getString("lat"), "lon", s.getString("lon"), "distance", distance(at, s)));
			JSONObject offer = byName.get(s.getString("name"));
			if (offer == null) {
				byName.put(s.getString("name"), obj("priority", "z", "quality", String.format("%02d", byName.size() + 1), "productId", id,
						"storeId", s.getString("id"), "storeName", s.getString("name"), "storeIcon", IMG + "logo.png",
						"storeCount", "1", "storePrice", price));
			} else {
				offer.put("storeCount", "" + (offer.getInt("storeCount") + 1));
				if (Double.parseDouble(price) < offer.getDouble("storePrice")) {
					offer.put("storePrice", price);
				}
			}
		}
		return obj("status", "200", "localOffers", new JSONArray(byName.values()), "storeLocation", locations);
	}

	/** lat/lon when given (0,0 = no fix), else the zip code's (zipcode= or zip=), else null (no location). */
	private static double[] where(Map<String, String> p) throws JSONException {
		String lat = p.get("lat"), lon = p.get("lon"), zip = p.containsKey("zipcode") ? p.get("zipcode") : p.get("zip");
		if (lat != null && lon != null && !lat.isEmpty() && !lon.isEmpty()) {
			double[] at = {Double.parseDouble(lat), Double.parseDouble(lon)};
			if (at[0] != 0 || at[1] != 0) {
				return at;
			}
		}
		if (zip != null && !zip.isEmpty()) {
			JSONArray z = data.getJSONObject("zips").optJSONArray(zip);
			if (z == null) {
				throw new IllegalArgumentException("Unknown zip code " + zip);
			}
			return new double[] {z.getDouble(0), z.getDouble(1)};
		}
		return null;
	}

	private static double radius(Map<String, String> p) {
		String r = p.get("radius");
		return r == null || r.isEmpty() ? 10 : Double.parseDouble(r);
	}

	/** Stores within the radius, nearest first; with no location every store, by name. */
	private static List<JSONObject> near(double[] at, double miles) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject s : stores) {
			if (at == null || miles(at, s) <= miles) {
				found.add(s);
			}
		}
		found.sort(at == null ? Comparator.comparing(s -> s.optString("name")) : Comparator.comparingDouble(s -> miles(at, s)));
		return found;
	}

	private static double miles(double[] at, JSONObject s) {
		double lat1 = Math.toRadians(at[0]), lat2 = Math.toRadians(s.optDouble("lat")), dLat = lat2 - lat1,
				dLon = Math.toRadians(s.optDouble("lon") - at[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 3958.8 * Math.asin(Math.sqrt(h));
	}

	private static String distance(double[] at, JSONObject s) {
		return at == null ? "null" : String.format(Locale.US, "%.2f", miles(at, s));
	}

	private static String stock(JSONObject store, String productId) throws JSONException {
		JSONObject shelf = data.getJSONObject("inventory").optJSONObject(store.getString("id"));
		return shelf == null || !shelf.has(productId) ? null : shelf.getString(productId);
	}

	// ---- per-user lists

	private static void copyAlert(JSONObject from, JSONObject alert) throws JSONException {
		for (String[] field : ALERT_FIELDS) {
			if (from.has(field[0]) && !from.isNull(field[0])) {
				alert.put(field[1], from.get(field[0]).toString());
			}
		}
	}

	/** DELETE .../All or .../<id>[,<id>...]. */
	private static JSONObject remove(List<JSONObject> list, String idKey, String ids, String what) throws JSONException {
		if (ids.equals("All")) {
			list.clear();
			return ok();
		}
		Set<String> gone = new HashSet<>();
		for (String id : ids.split(",")) {
			gone.add(id.trim());
		}
		int before = list.size();
		list.removeIf(o -> gone.contains(o.optString(idKey)));
		return list.size() < before ? ok() : error("200", "404", what + " not found");
	}

	/** Newest first, grouped into the four sections per page. */
	private static JSONObject historyPage(User u, int page) throws JSONException {
		List<JSONObject> all = new ArrayList<>(u.history);
		all.sort(Comparator.comparing((JSONObject o) -> o.optString("creationDate"))
				.thenComparingInt(o -> Integer.parseInt(o.optString("historyId").substring(1))).reversed());
		int size = data.getInt("historyPageSize"), from = (page - 1) * size, to = Math.min(all.size(), from + size);
		boolean next = to < all.size();
		Object history = new JSONArray(); // an array means no history
		if (from < to) {
			JSONObject sections = new JSONObject();
			for (JSONObject item : all.subList(from, to)) {
				JSONObject copy = new JSONObject(item.toString());
				String section = (String) copy.remove("_section");
				if (!sections.has(section)) {
					sections.put(section, new JSONArray());
				}
				sections.getJSONArray(section).put(copy);
			}
			history = sections;
		}
		return obj("status", "200", "page", "" + page, "nextPage", next ? "" + (page + 1) : "-1", "next", next, "History", history);
	}

	// ---- helpers

	private static Object image(String name) throws IOException {
		Path file = dir.resolve("img").resolve(name);
		return name.matches("[a-z0-9_-]+\\.png") && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
	}

	private static JSONObject category(JSONObject deal) throws JSONException {
		return find(list(data.getJSONArray("categories")), "key", deal.getString("cat"));
	}

	private static String dealLink(JSONObject deal) throws JSONException {
		return "https://www.dealhub.example/d/" + deal.getString("newsId");
	}

	private static List<JSONObject> byPrice(List<JSONObject> list, String key) {
		list.sort(Comparator.comparingDouble(o -> o.optDouble(key)));
		return list;
	}

	private static JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject o : list) {
			if (o.optString(key).equals(value)) {
				return o;
			}
		}
		return null;
	}

	private static String required(Map<String, String> p, String name) {
		String value = p.get(name);
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("Missing " + name);
		}
		return value;
	}

	private static JSONObject rss(JSONArray items) throws JSONException {
		return obj("rss", obj("channel", obj("item", items)));
	}

	private static JSONObject ok() throws JSONException {
		return obj("status", "200");
	}

	/** status "200" or "500" with an error object, the failure form every parser reads. */
	private static JSONObject error(String status, String code, String message) {
		try {
			return obj("status", status, "error", obj("code", code, "message", message));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A JSON object from key/value pairs; null values are left out. */
	private static JSONObject obj(Object... pairs) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				o.put((String) pairs[i], pairs[i + 1]);
			}
		}
		return o;
	}

	private static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static List<String> keys(JSONObject o) {
		List<String> keys = new ArrayList<>();
		o.keys().forEachRemaining(keys::add);
		return keys;
	}

	private static void form(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) { // raw values with a stray '%'
			return text;
		}
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
