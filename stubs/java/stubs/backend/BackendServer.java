// Stands in for the app's own backend: an HTTP server on 127.0.0.1 with its data in memory, seeded from stubdata/backend.json.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * Answers every path the app posts to (form fields in, JSON or text out, as each caller reads it)
 * and serves the app's pages under /app/ from stubdata/web.
 */
public class BackendServer implements HttpHandler {

	private static final Map<Integer, BackendServer> RUNNING = new HashMap<Integer, BackendServer>();
	/** Order states by orderStateType: 0 cancelled, 1 paid, 2 waiting for payment, 3 all tickets refunded. */
	private static final String[] ORDER_STATES = { "已取消", "已支付", "待支付", "已退票" };
	private static final Map<String, String> PAY_TYPES = Map.of("wxpay", "微信支付", "alipay", "支付宝支付", "qypay", "企业支付");
	private static final String TIME = "yyyy-MM-dd HH:mm:ss";

	private final JSONObject db;
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Random random = new Random();

	/** Form fields of one request; v(name) gives "" for a field that was not sent. */
	static class Form extends HashMap<String, String> {
		String v(String name) {
			return getOrDefault(name, "");
		}
	}

	/**
	 * Starts the server on the port unless this JVM serves it already: a second start (another
	 * Robolectric sandbox) finds the port in use and returns null.
	 */
	public static synchronized BackendServer start(int port) {
		if (RUNNING.containsKey(port)) {
			return RUNNING.get(port);
		}
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			BackendServer backend = new BackendServer();
			server.createContext("/", backend);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			RUNNING.put(port, backend);
			System.out.println("[backend] listening on 127.0.0.1:" + port);
			return backend;
		} catch (BindException e) {
			return null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		if (start(args.length > 0 ? Integer.parseInt(args[0]) : 18090) == null) {
			System.out.println("[backend] port in use");
			return;
		}
		Thread.currentThread().join();
	}

	/** Reads the seed; "@+3" or "@-2" in it stands for the date that many days from today. */
	private BackendServer() throws IOException {
		try (InputStream in = BackendServer.class.getResourceAsStream("/stubdata/backend.json")) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			db = JSONObject.fromObject(Pattern.compile("@([+-]\\d+)").matcher(text)
					.replaceAll(m -> LocalDate.now().plusDays(Integer.parseInt(m.group(1))).toString()));
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (Boolean.getBoolean("stubs.backend.down")) { // a test's backend that is down: every request fails
			ex.sendResponseHeaders(503, -1);
			ex.close();
			return;
		}
		String path = ex.getRequestURI().getPath();
		Form p = new Form();
		form(ex.getRequestURI().getRawQuery(), p);
		form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		System.out.println("[backend] " + path + " " + p);
		Object reply;
		try {
			synchronized (this) {
				reply = api(path, p);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = 500;
		}
		byte[] body = new byte[0];
		String type = "application/json;charset=UTF-8";
		int status = 200;
		if (reply instanceof Integer) {
			status = (Integer) reply;
		} else if (reply instanceof String) {
			body = ((String) reply).getBytes(StandardCharsets.UTF_8);
			type = "text/plain;charset=UTF-8";
		} else if (reply != null) {
			body = reply.toString().getBytes(StandardCharsets.UTF_8);
		} else {
			InputStream in = path.contains("..") || path.endsWith("/") ? null : getClass().getResourceAsStream("/stubdata/web" + path);
			if (in == null) {
				status = 404;
			} else {
				body = in.readAllBytes();
				in.close();
				type = path.endsWith(".html") ? "text/html;charset=UTF-8" : path.endsWith(".png") ? "image/png" : "application/octet-stream";
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	private static void form(String text, Form p) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String field : text.split("&")) {
			int i = field.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? field : field.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(field.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	/** The reply for a path: a JSONObject, a JSONArray, a String, an Integer status, or null for no such path. */
	private Object api(String path, Form p) {
		String userId = p.v("userId");
		switch (path) {
		case "/app/RegisterUser/loginUser":
			return login(p);
		case "/app/RegisterUser/verificationcode":
			return smsCode(p.v("userphone"));
		case "/app/RegisterUser/registerUser":
			return register(p);
		case "/app/RegisterUser/forgetUser":
			return resetPassword(p);
		case "/app/RegisterUser/applogout":
			return find("users", "id", p.v("userid")) == null ? obj("code", "false", "msg", "用户不存在") : obj("code", "true", "msg", "已退出登录");
		case "/app/version/getLatestVersion":
			return db.getJSONObject("version");
		case "/appSearchInfo/getHotSearchResult":
			return hotLines();
		case "/appSearchInfo/getSearchResult":
			return search(p);
		case "/appSearchInfo/getRouteAndStationInfoById":
			return routeInfo(find("routes", "id", p.v("routeId")));
		case "/appSearchInfo/getRouteAndStationInfoByTicketId": {
			JSONObject ticket = find("tickets", "id", p.v("ticketId"));
			JSONObject schedule = ticket == null ? null : find("schedules", "id", s(ticket.get("scheduleId")));
			return routeInfo(schedule == null ? null : find("routes", "id", s(schedule.get("routeId"))));
		}
		case "/appDriverScheduleController/getBusPosition":
			return busPosition(p.v("busPlateNo"));
		case "/appDriverScheduleController/saveServiceScore":
			return score(p);
		case "/app/ticket/getGoWorkTicketData":
			return tickets("1", p);
		case "/app/ticket/getTourismTicketData":
			return tickets("3", p);
		case "/app/ticket/getCarpoolTicketData":
			return tickets("4", p);
		case "/app/ticket/getCharteredTicketData":
			return tickets("6", p);
		case "/app/ticket/validateTicket":
			return validate(p);
		case "/apppayment/refund":
			return refund(p);
		case "/apppayment/getNumberList":
			return obj("numberList", orderNo());
		case "/apppayment/alipay":
			return pay(p, false);
		case "/apppayment/pyalipay":
			return pay(p, true);
		case "/appOrderManagerController/getShuttleBusOrderInfo":
			return orders(p.v("orderType"), p);
		case "/appOrderManagerController/getTourismOrderInfo":
			return orders("3", p);
		case "/appOrderManagerController/getCharteredOrderInfo":
			return orders("6", p);
		case "/appOrderManagerController/getShuttleOrderDetail":
		case "/appOrderManagerController/getTourismOrderDetail":
		case "/appOrderManagerController/getCharteredOrderDetial":
			return orderDetail(find("orders", "id", p.v("orderId")));
		case "/appOrderManagerController/cancelShuttleOrder":
		case "/appOrderManagerController/cancelTourismOrder":
		case "/appOrderManagerController/cancelCharteredOrder":
			return cancelOrder(find("orders", "id", p.v("orderId")));
		case "/app/charteredBusApp/getCharteredBusInfoList": {
			List<JSONObject> list = p.v("id").isEmpty() ? where("chartered", "userId", userId) : where("chartered", "id", p.v("id"));
			list.sort((a, b) -> b.getInt("id") - a.getInt("id"));
			return page(list, p, "start", "end");
		}
		case "/app/charteredBusApp/saveCharteredBusInfo": {
			if (find("users", "id", userId) == null) {
				return obj("success", false);
			}
			JSONObject request = JSONObject.fromObject(p);
			request.putAll(obj("type", num(p.v("type"), 2), "invoice", num(p.v("invoice"), 0), "seatNumber", num(p.v("seatNumber"), 0), "state", 0, "amount", "0.0"));
			return obj("success", true, "id", insert("chartered", request).get("id"));
		}
		case "/app/charteredBusApp/canceledCharteredCountOfToday":
			return obj("count", where("chartered", "cancelDate", LocalDate.now().toString()).size());
		case "/app/charteredBusApp/cancleCharteredBus": {
			JSONObject request = find("chartered", "id", p.v("id"));
			boolean cancel = request != null && request.getInt("state") >= 0 && request.getInt("state") <= 1;
			if (cancel) {
				request.putAll(obj("state", -1, "cancelDate", LocalDate.now().toString()));
			}
			return obj("success", cancel);
		}
		case "/app/aroundTourismApp/getAroundTourismInfo":
			return page(where("tours", null, null), p, "start", "end");
		case "/app/aroundTourismApp/getAroundTourismDetailInfo": {
			JSONObject tour = find("tours", "id", p.v("id"));
			return tour == null ? (Object) 404 : tour;
		}
		case "/app/aroundTourismApp/getGoOutDate":
			return tourDates(p.v("id"));
		case "/app/aroundTourismApp/getAbroadPlace":
			return arr(where("places", "tourId", p.v("id")));
		case "/app/aroundTourismApp/getGoOutDateByID": {
			JSONObject date = find("tourDates", "id", p.v("id"));
			return date == null ? obj("seatNumber", 0, "registrationNumber", 0) : date;
		}
		case "/app/passenger/getPassengerInfoByCondition":
			return arr(p.containsKey("id") ? where("passengers", "id", p.v("id")) : where("passengers", "userId", userId));
		case "/app/passenger/savePassengerInfo":
			return passenger(p, find("users", "id", userId) == null ? null : obj("userId", userId));
		case "/app/passenger/updatePassengerInfo":
			return passenger(p, find("passengers", "id", p.v("id")));
		case "/appcouponcontroller/getCouponsByCondition": {
			List<JSONObject> list = where("coupons", "userId", userId);
			list.removeIf(c -> c.optBoolean("used") || c.getString("usefulTime").compareTo(LocalDate.now().toString()) < 0);
			return arr(list);
		}
		case "/appUserRoute/getUserRouteByUserID":
		case "/appUserRoute/getUserRoute": {
			// The user's own proposals in full, or everyone else's a page at a time.
			boolean own = path.endsWith("ByUserID");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject r : where("userRoutes", null, null)) {
				JSONArray signUps = r.getJSONArray("signUps");
				if (own == s(r.get("userId")).equals(userId)) {
					rows.add(0, obj("id", r.get("id"), "startTime", r.get("startTime"), "startLocationName", r.get("startLocationName"), "endLocationName", r.get("endLocationName"),
							"count", signUps.size(), "launchTime", r.get("launchTime"), "hasCustomized", signUps.contains(userId) ? "1" : "0"));
				}
			}
			return own ? arr(rows) : page(rows, p, "start", "end");
		}
		case "/appUserRoute/signUp": {
			JSONObject r = find("userRoutes", "id", p.v("userRouteId"));
			if (r == null || find("users", "id", userId) == null) {
				return obj("success", false, "msg", "路线不存在");
			}
			JSONArray signUps = r.getJSONArray("signUps");
			boolean added = !signUps.contains(userId) && signUps.add(userId);
			return obj("success", added, "msg", added ? "报名成功" : "您已报名", "count", signUps.size());
		}
		case "/appUserRoute/recordUserRoute":
			if (find("users", "id", userId) == null) {
				return 400;
			}
			return insert("userRoutes", obj("userId", userId, "startLocationName", p.v("startName"), "endLocationName", p.v("endName"), "startLng", p.v("startLng"),
					"startLat", p.v("startLat"), "endLng", p.v("endLng"), "endLat", p.v("endLat"), "startTime", p.v("startTime"),
					"launchTime", now("yyyy-MM-dd HH:mm"), "signUps", arr(List.of(userId))));
		case "/appsuggestion/insertSuggestion":
			return insert("suggestions", obj("userId", userId, "content", p.v("content"), "time", now(TIME)));
		default:
			return null;
		}
	}

	// ---- users and SMS codes

	private JSONObject login(Form p) {
		JSONObject user = find("users", "phone", p.v("username"));
		if (user == null || !user.getString("password").equals(p.v("userpwd"))) {
			return obj("code", "false", "msg", "账号或密码错误");
		}
		user.put("pushToken", p.v("pushToken"));
		return obj("code", "true", "msg", "登录成功", "APPUSER", appUser(user));
	}

	private JSONArray smsCode(String phone) {
		if (!phone.matches("1\\d{10}")) {
			return arr(List.of(obj("code", "手机号码格式不正确")));
		}
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		System.out.println("[backend] SMS code for " + phone + ": " + code);
		return arr(List.of(obj("code", "验证码发送成功")));
	}

	/** The code last sent to the phone and not used yet, as the SMS would bring it (for tests). */
	public static synchronized String sentCode(String phone) {
		for (BackendServer b : RUNNING.values()) {
			synchronized (b) {
				return b.smsCodes.get(phone);
			}
		}
		return null;
	}

	/** True when the form's code is the one last sent to its phone; a code serves once. */
	private boolean codeMatches(Form p) {
		boolean ok = !p.v("code").isEmpty() && p.v("code").equals(smsCodes.get(p.v("userphone")));
		if (ok) {
			smsCodes.remove(p.v("userphone"));
		}
		return ok;
	}

	private JSONObject register(Form p) {
		String phone = p.v("userphone");
		if (find("users", "phone", phone) != null) {
			return obj("code", 1, "msg", "该手机号已注册");
		}
		if (!codeMatches(p)) {
			return obj("code", 2, "msg", "验证码错误");
		}
		JSONObject user = insert("users", obj("phone", phone, "password", p.v("userpwd"), "username", p.v("username").isEmpty() ? phone : p.v("username"), "pushToken", p.v("pushToken")));
		return obj("code", 0, "msg", "注册成功", "APPUSER", appUser(user));
	}

	private JSONObject resetPassword(Form p) {
		JSONObject user = find("users", "phone", p.v("userphone"));
		if (user == null) {
			return obj("code", 1, "msg", "该手机号未注册");
		}
		if (!codeMatches(p)) {
			return obj("code", 2, "msg", "验证码错误");
		}
		user.put("password", p.v("userpwd"));
		return obj("code", 0, "msg", "密码已重置", "APPUSER", appUser(user));
	}

	private static JSONObject appUser(JSONObject user) {
		return obj("id", user.get("id"), "phone", user.get("phone"), "username", user.get("username"));
	}

	// ---- routes, stations and buses

	/** One route row from stop i to stop j, all values as text (the rows travel on as String maps). */
	private static JSONObject line(JSONObject route, int i, int j) {
		JSONArray stations = route.getJSONArray("stations");
		JSONObject a = stations.getJSONObject(i), b = stations.getJSONObject(j);
		double metres = 0;
		for (int k = i; k < j; k++) {
			JSONObject x = stations.getJSONObject(k), y = stations.getJSONObject(k + 1);
			metres += dist(x.getDouble("stationLatitude"), x.getDouble("stationLongitude"), y.getDouble("stationLatitude"), y.getDouble("stationLongitude"));
		}
		LocalTime departure = LocalTime.parse(route.getString("departureTime"));
		return obj("lineId", s(route.get("lineId")), "routeId", s(route.get("id")), "stationGroupId", s(route.get("stationGroupId")),
				"stationStartId", s(a.get("id")), "stationEndId", s(b.get("id")), "stationNameStart", a.getString("stationName"), "stationNameEnd", b.getString("stationName"),
				"startDate", departure.plusMinutes(a.getInt("minute")).toString(), "endDate", departure.plusMinutes(b.getInt("minute")).toString(),
				"departureTime", route.getString("departureTime"), "useTime", s(b.getInt("minute") - a.getInt("minute")), "mileage", s(Math.round(metres)),
				"price", s(route.get("price")), "discount", s(route.get("discount")), "orderType", s(route.get("orderType")));
	}

	/** The index of the route's stop with this id; the first stop for none, the last for "last". */
	private static int stop(JSONObject route, Object id, boolean last) {
		JSONArray stations = route.getJSONArray("stations");
		for (int k = 0; k < stations.size(); k++) {
			if (s(stations.getJSONObject(k).get("id")).equals(s(id))) {
				return k;
			}
		}
		return last ? stations.size() - 1 : 0;
	}

	private JSONArray hotLines() {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Object id : db.getJSONArray("hotLines")) {
			JSONObject route = find("routes", "id", s(id));
			rows.add(line(route, 0, route.getJSONArray("stations").size() - 1));
		}
		return arr(rows);
	}

	private JSONArray search(Form p) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject route : where("routes", null, null)) {
			int i = near(route, p.v("startLocation"), p.v("startLocaionDetailY"), p.v("startLocaionDetailX"));
			int j = near(route, p.v("destination"), p.v("destinationDetailY"), p.v("destinationDetailX"));
			if (i >= 0 && j > i) {
				rows.add(line(route, i, j));
			}
		}
		return page(rows, p, "limitStart", "limitEnd");
	}

	/** The route's stop nearest the place, if within 3 km; else the first stop whose name matches the place's. */
	private static int near(JSONObject route, String name, String lat, String lng) {
		JSONArray stations = route.getJSONArray("stations");
		int best = -1;
		double bestMetres = 3000;
		for (int k = 0; k < stations.size(); k++) {
			JSONObject st = stations.getJSONObject(k);
			double metres = lat.isEmpty() || lng.isEmpty() ? bestMetres : dist(d(lat), d(lng), st.getDouble("stationLatitude"), st.getDouble("stationLongitude"));
			if (metres < bestMetres) {
				best = k;
				bestMetres = metres;
			}
		}
		for (int k = 0; best < 0 && !name.isEmpty() && k < stations.size(); k++) {
			String stationName = stations.getJSONObject(k).getString("stationName");
			best = stationName.contains(name) || name.contains(stationName) ? k : -1;
		}
		return best;
	}

	private static Object routeInfo(JSONObject route) {
		if (route == null) {
			return 404;
		}
		JSONArray points = route.getJSONArray("points"), line = new JSONArray();
		double lat = 0, lng = 0;
		for (int k = 0; k < points.size(); k++) {
			lat += points.getJSONArray(k).getDouble(0) / points.size();
			lng += points.getJSONArray(k).getDouble(1) / points.size();
		}
		for (int k = 0; k < points.size(); k++) {
			line.add(obj("pointLatitude", points.getJSONArray(k).get(0), "pointLongitude", points.getJSONArray(k).get(1), "lineColor", route.get("lineColor"),
					"zoomLevel", route.get("zoomLevel"), "centerLatitude", lat, "centerLongitude", lng));
		}
		return obj("route", line, "station", route.get("stations"));
	}

	/** Where the bus is now: it moves one point along its schedule's route every 10 seconds. */
	private Object busPosition(String plateNo) {
		JSONObject bus = find("buses", "plateNo", plateNo);
		JSONObject schedule = bus == null ? null : find("schedules", "busId", s(bus.get("id")));
		if (schedule == null) {
			return 404;
		}
		JSONArray points = find("routes", "id", s(schedule.get("routeId"))).getJSONArray("points");
		JSONArray at = points.getJSONArray((int) (System.currentTimeMillis() / 10000 % points.size()));
		return obj("scheduleType", s(schedule.get("type")), "scheduleId", s(schedule.get("id")), "latitude", at.get(0), "longitude", at.get(1));
	}

	// ---- tickets

	private JSONArray tickets(String type, Form p) {
		List<JSONObject> list = where("tickets", "userId", p.v("userId"));
		list.removeIf(t -> !s(t.get("type")).equals(type) || !p.v("id").isEmpty() && !s(t.get("id")).equals(p.v("id")));
		list.sort((a, b) -> b.getString("ridedate").compareTo(a.getString("ridedate")));
		return page(list, p, "start", "end");
	}

	/** Validates the ticket whose code is shown when the scanned text names the ticket's bus. */
	private JSONObject validate(Form p) {
		JSONObject ticket = null;
		for (JSONObject t : where("tickets", "vCode", p.v("ticket_code"))) {
			ticket = s(t.get("type")).equals(p.v("type")) ? t : ticket;
		}
		String error = ticket == null ? "车票不存在" : ticket.getInt("state") != 0 ? "车票已验过或已退票"
				: !ticket.getString("busNumber").equals(p.v("bus_id").trim()) ? "请乘坐" + ticket.getString("busNumber") : null;
		if (error != null) {
			return obj("result", false, "msg", error);
		}
		ticket.putAll(obj("state", 1, "validateTime", now(TIME)));
		return obj("result", true, "msg", "验票成功");
	}

	private JSONObject refund(Form p) {
		JSONObject ticket = find("tickets", "id", p.v("ticketId"));
		String error = ticket == null || !s(ticket.get("userId")).equals(p.v("userId")) ? "车票不存在" : ticket.getInt("state") != 0 ? "该车票不能退票"
				: "qypay".equals(ticket.get("payType")) ? "企业支付不支持退票" : ticket.getString("ridedate").compareTo(now(TIME)) < 0 ? "已过发车时间，不能退票" : null;
		if (error != null) {
			return obj("msg", error);
		}
		ticket.put("state", 2);
		JSONObject order = find("orders", "id", s(ticket.get("orderId")));
		if (where("tickets", "orderId", s(order.get("id"))).stream().allMatch(t -> t.getInt("state") == 2)) {
			order.put("orderStateType", 3);
		}
		JSONObject date = find("tourDates", "id", s(order.get("rideDateID")));
		if (date != null) {
			date.put("registrationNumber", date.getInt("registrationNumber") - 1);
		}
		return obj("msg", "退票成功，" + ticket.get("lastPrice") + "元将退回原支付账户");
	}

	private JSONObject score(Form p) {
		JSONObject ticket = find("tickets", "id", p.v("ticketId"));
		if (ticket == null || ticket.getInt("state") != 1 || ticket.containsKey("score")) {
			return obj("success", false);
		}
		ticket.put("score", p.v("score"));
		insert("scores", obj("ticketId", p.v("ticketId"), "driverId", p.v("driverId"), "score", p.v("score"), "remark", p.v("remark"), "time", now(TIME)));
		return obj("success", true);
	}

	// ---- orders and payment

	private JSONObject orders(String type, Form p) {
		List<JSONObject> list = where("orders", "userId", p.v("userId"));
		list.removeIf(o -> !s(o.get("orderType")).equals(type));
		list.sort((a, b) -> b.getString("orderCreateTime").compareTo(a.getString("orderCreateTime")));
		JSONArray rows = new JSONArray();
		for (Object x : page(list, p, "limitStart", "limitEnd")) {
			JSONObject o = (JSONObject) x;
			rows.add(obj("orderId", o.get("id"), "arriveTime", o.get("arriveTime"), "orderDate", o.get("selectdate"), "startStation", o.get("startStation"),
					"endStation", o.get("endStation"), "orderPrice", o.get("shouldPayPrice"), "orderState", ORDER_STATES[o.getInt("orderStateType")],
					"orderCreateTime", o.get("orderCreateTime")));
		}
		return obj("orderInfo", rows);
	}

	/** The order with its state and pay type as text; a route order also gives what buying it again needs. */
	private Object orderDetail(JSONObject order) {
		if (order == null) {
			return 404;
		}
		JSONObject info = JSONObject.fromObject(order);
		info.putAll(obj("orderState", ORDER_STATES[order.getInt("orderStateType")], "payTypeDesc", PAY_TYPES.getOrDefault(s(order.get("payType")), "未支付")));
		JSONObject route = find("routes", "id", s(order.get("routeId")));
		if (route == null) {
			return obj("orderDetialInfo", info);
		}
		JSONObject param = line(route, stop(route, order.get("stationStartId"), false), stop(route, order.get("stationEndId"), true));
		String id = String.join("-", param.getString("lineId"), param.getString("routeId"), param.getString("routeId"), param.getString("stationGroupId"),
				param.getString("stationStartId"), param.getString("stationEndId"));
		param.putAll(obj("id", id, "lineid", id, "startTime", param.get("startDate"), "start", param.get("stationNameStart"), "end", param.get("stationNameEnd"),
				"price", param.get("discount"), "costTime", param.get("useTime")));
		return obj("orderDetialInfo", info, "detailPageParam", param);
	}

	/** Cancels an order that waits for payment, giving back its seats, its chartered request and its coupon. */
	private Object cancelOrder(JSONObject order) {
		if (order == null || order.getInt("orderStateType") != 2) {
			return 409;
		}
		order.put("orderStateType", 0);
		JSONObject date = find("tourDates", "id", s(order.get("rideDateID")));
		if (date != null) {
			date.put("registrationNumber", date.getInt("registrationNumber") - order.getInt("sumTickets"));
		}
		JSONObject request = find("chartered", "id", s(order.get("charteredID")));
		if (request != null) {
			request.put("state", 1);
		}
		for (Object id : order.getJSONArray("usedCouponIdArray")) {
			find("coupons", "id", s(id)).put("used", false);
		}
		return obj("success", true);
	}

	private String orderNo() {
		String no;
		do {
			no = now("yyyyMMddHHmmss") + String.format("%04d", random.nextInt(10000));
		} while (find("orders", "orderNo", no) != null);
		return no;
	}

	/**
	 * Pays an order, creating it from the posted param first if its number is new. Enterprise
	 * payment settles it at once; WeChat and Alipay get what their SDKs need, and the order waits.
	 */
	private Object pay(Form p, boolean enterprise) {
		JSONObject order = find("orders", "orderNo", p.v("orderNumber"));
		order = order == null ? createOrder(p) : order;
		String error = order == null ? "订单信息有误" : !s(order.get("userId")).equals(p.v("userId")) ? "订单不属于当前用户"
				: order.getInt("orderStateType") != 2 ? "订单" + ORDER_STATES[order.getInt("orderStateType")]
				: enterprise && !"1".equals(order.get("orderType")) ? "该订单不支持企业支付" : null;
		if (error != null) {
			return enterprise ? obj("code", "false", "msg", error) : (Object) 400;
		}
		String no = order.getString("orderNo");
		if (enterprise) {
			settle(order, "qypay");
			return obj("code", "true", "msg", "支付成功");
		}
		if ("wxpay".equals(p.v("payType"))) {
			// The prepay id is built here from "wx" and the order number, and the app and partner
			// ids are fixed values. WeChat Pay, by contrast, issues a prepay id only in reply to
			// the merchant server's unified order request.
			JSONObject request = obj("appid", "YOUR_WECHAT_APP_ID", "partnerid", "1900000109", "prepayid", "wx" + no, "noncestr", Long.toHexString(random.nextLong()),
					"timestamp", s(System.currentTimeMillis() / 1000), "package", "Sign=WXPay");
			// The signature here is the uppercase MD5 of the sorted map's own text, such as
			// "{appid=..., noncestr=..., package=...}", with no merchant key added. WeChat Pay
			// instead signs the sorted pairs joined as key=value&key=value, with the merchant's
			// API key appended, before taking the uppercase MD5.
			request.put("sign", md5(new TreeMap<Object, Object>(request).toString()));
			return request;
		}
		String info = "partner=\"2088000000000000\"&out_trade_no=\"" + no + "\"&subject=\"" + order.get("startStation") + "-" + order.get("endStation")
				+ "\"&total_fee=\"" + order.get("shouldPayPrice") + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
		return info + "&sign=\"" + md5(info) + "\"&sign_type=\"MD5\"";
	}

	/** A new order waiting for payment, priced from the server's own data; null if the param names nothing bookable. */
	private JSONObject createOrder(Form p) {
		JSONObject param = JSONObject.fromObject(p.v("param").startsWith("{") ? p.v("param") : "{}");
		JSONObject user = find("users", "id", p.v("userId"));
		String type = s(param.get("orderType")), no = p.v("orderNumber");
		if (user == null) {
			return null;
		}
		JSONObject order = obj("orderNo", no.isEmpty() || "null".equals(no) ? orderNo() : no, "userId", user.get("id"), "orderType", type, "orderStateType", 2, "payType", "",
				"orderCreateTime", now(TIME), "phoneNo", param.optString("phone", user.getString("phone")), "usedCouponIdArray", new JSONArray());
		double sum;
		if ("1".equals(type) || "4".equals(type)) {
			JSONObject route = find("routes", "id", s(param.get("routeId")));
			String[] dates = s(param.get("selectdate")).split(",");
			if (route == null || dates[0].isEmpty()) {
				return null;
			}
			JSONObject line = line(route, stop(route, param.get("stationStartId"), false), stop(route, param.get("stationEndId"), true));
			int tickets = Math.max(1, num(s(param.get("goNum")), 1) / dates.length) * dates.length;
			sum = d(route.get("discount")) * tickets;
			JSONArray schedules = new JSONArray();
			for (JSONObject schedule : where("schedules", "routeId", s(route.get("id")))) {
				schedules.add(schedule.get("id"));
			}
			order.putAll(obj("routeId", route.get("id"), "stationStartId", line.get("stationStartId"), "stationEndId", line.get("stationEndId"), "startStation", line.get("stationNameStart"),
					"endStation", line.get("stationNameEnd"), "arriveTime", line.get("endDate"), "selectdate", String.join(",", dates), "sumTickets", tickets, "scheduleIdArray", schedules));
		} else if ("3".equals(type)) {
			JSONObject tour = find("tours", "id", s(param.get("zbtourismID"))), date = find("tourDates", "id", s(param.get("rideDateID")));
			JSONObject place = find("places", "id", s(param.get("abroadPlaceID")));
			JSONArray passengers = new JSONArray();
			for (Object id : param.optJSONArray("idCardID") == null ? new JSONArray() : param.getJSONArray("idCardID")) {
				JSONObject passenger = find("passengers", "id", s(id));
				if (passenger != null && s(passenger.get("userId")).equals(p.v("userId"))) {
					passengers.add(s(id));
				}
			}
			if (tour == null || date == null || place == null || passengers.isEmpty() || date.getInt("seatNumber") - date.getInt("registrationNumber") < passengers.size()) {
				return null;
			}
			date.put("registrationNumber", date.getInt("registrationNumber") + passengers.size());
			sum = d(tour.get("price")) * passengers.size();
			order.putAll(obj("zbtourismID", tour.get("id"), "rideDateID", date.get("id"), "abroadPlaceID", place.get("id"), "idCardID", passengers, "startStation", place.get("placeName"),
					"endStation", tour.get("title"), "arriveTime", date.get("goOutDate"), "sumTickets", passengers.size()));
		} else if ("6".equals(type)) {
			JSONObject request = find("chartered", "id", s(param.get("charteredID")));
			if (request == null || request.getInt("state") != 1) {
				return null;
			}
			request.put("state", 2);
			sum = d(request.get("amount"));
			order.putAll(obj("charteredID", request.get("id"), "startStation", request.get("startPointName"), "endStation", request.get("endPointName"),
					"arriveTime", request.get("rideDate"), "sumTickets", 1));
		} else {
			return null;
		}
		JSONObject coupon = find("coupons", "id", p.v("CouponsId"));
		double off = coupon != null && s(coupon.get("userId")).equals(p.v("userId")) && !coupon.optBoolean("used") && type.equals(coupon.get("type"))
				&& sum >= d(coupon.get("minCost")) ? d(coupon.get("cost")) : 0;
		if (off > 0) {
			coupon.put("used", true);
			order.getJSONArray("usedCouponIdArray").add(coupon.get("id"));
		}
		order.putAll(obj("sumPrice", m(sum), "preferentialPrice", m(off), "shouldPayPrice", m(sum - off)));
		return insert("orders", order);
	}

	/** Marks the order paid and issues its tickets: one per passenger and date. */
	private void settle(JSONObject order, String payType) {
		order.putAll(obj("orderStateType", 1, "payType", payType));
		String type = order.getString("orderType");
		JSONObject base = obj("orderId", order.get("id"), "userId", order.get("userId"), "type", type, "payType", payType, "phoneNumbmer", order.get("phoneNo"), "state", 0,
				"startingPoint", order.get("startStation"), "endingPoint", order.get("endStation"));
		if ("3".equals(type)) {
			JSONObject tour = find("tours", "id", s(order.get("zbtourismID")));
			base.putAll(obj("busNumber", tour.get("busNumber"), "name", tour.get("title"), "placeName", order.get("startStation"),
					"lastPrice", tour.get("price"), "price", tour.get("price"), "amount", tour.get("price")));
			for (Object id : order.getJSONArray("idCardID")) {
				base.put("passengerId", id);
				ticket(base, order.getString("arriveTime"));
			}
		} else if ("6".equals(type)) {
			JSONObject request = find("chartered", "id", s(order.get("charteredID")));
			request.put("state", 3);
			base.putAll(obj("busNumber", s(request.get("busNumber")), "lastPrice", order.get("sumPrice"), "price", order.get("sumPrice"), "amount", order.get("sumPrice")));
			ticket(base, request.getString("rideDate") + ":00");
		} else {
			JSONObject route = find("routes", "id", s(order.get("routeId")));
			JSONObject schedule = find("schedules", "routeId", s(route.get("id"))), bus = find("buses", "id", s(schedule.get("busId")));
			String start = line(route, stop(route, order.get("stationStartId"), false), stop(route, order.get("stationEndId"), true)).getString("startDate");
			String[] dates = order.getString("selectdate").split(",");
			base.putAll(obj("scheduleId", schedule.get("id"), "driverId", bus.get("driverId"), "busNumber", bus.get("plateNo"), "lastPrice", route.get("discount"),
					"price", route.get("discount"), "amount", route.get("discount")));
			for (String day : dates) {
				for (int k = 0; k < order.getInt("sumTickets") / dates.length; k++) {
					ticket(base, day + " " + start + ":00");
				}
			}
		}
	}

	private void ticket(JSONObject base, String ridedate) {
		JSONObject ticket = JSONObject.fromObject(base);
		ticket.putAll(obj("ridedate", ridedate, "vCode", String.format("%08d", random.nextInt(100000000))));
		insert("tickets", ticket);
	}

	// ---- tours and passengers

	/** The tour's coming departures; seatNumber here counts the seats still free. */
	private JSONArray tourDates(String tourId) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject date : where("tourDates", "tourId", tourId)) {
			String when = date.getString("goOutDate");
			if (when.compareTo(now(TIME)) > 0) {
				rows.add(obj("id", date.get("id"), "goOutDate", when, "weekDay", "周" + "一二三四五六日".charAt(LocalDate.parse(when.substring(0, 10)).getDayOfWeek().getValue() - 1),
						"seatNumber", date.getInt("seatNumber") - date.getInt("registrationNumber")));
			}
		}
		return arr(rows);
	}

	/** Saves a new passenger (one without an id yet) or updates a stored one. */
	private JSONObject passenger(Form p, JSONObject passenger) {
		if (passenger == null || p.v("name").isEmpty() || p.v("idCard").isEmpty()) {
			return obj("isSuccess", false, "msg", "乘客信息有误");
		}
		passenger.putAll(obj("name", p.v("name"), "idCard", p.v("idCard"), "phone", p.v("phone")));
		return obj("isSuccess", true, "data", passenger.containsKey("id") ? passenger : insert("passengers", passenger));
	}

	// ---- data helpers

	/** The records of a collection whose field, as text, equals the value (all of them for a null field). */
	private List<JSONObject> where(String collection, String field, String value) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Object o : db.getJSONArray(collection)) {
			if (field == null || s(((JSONObject) o).get(field)).equals(value)) {
				list.add((JSONObject) o);
			}
		}
		return list;
	}

	private JSONObject find(String collection, String field, String value) {
		List<JSONObject> list = where(collection, field, value);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Stores the record under the next id and returns the stored copy. */
	private JSONObject insert(String collection, JSONObject record) {
		JSONArray all = db.getJSONArray(collection);
		int id = 0;
		for (Object o : all) {
			id = Math.max(id, ((JSONObject) o).getInt("id"));
		}
		record.put("id", id + 1);
		all.add(record);
		return all.getJSONObject(all.size() - 1);
	}

	/** The rows from offset form[start], at most form[size] (default 10) of them. */
	private static JSONArray page(List<JSONObject> rows, Form p, String start, String size) {
		int from = Math.max(0, num(p.v(start), 0));
		return arr(rows.subList(Math.min(from, rows.size()), Math.min(rows.size(), from + num(p.v(size), 10))));
	}

	private static JSONArray arr(Collection<?> items) {
		JSONArray a = new JSONArray();
		a.addAll(items);
		return a;
	}

	private static JSONObject obj(Object... pairs) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			o.put(pairs[i], pairs[i + 1]);
		}
		return o;
	}

	private static String s(Object o) {
		return o == null || o instanceof JSONNull ? "" : String.valueOf(o);
	}

	private static double d(Object o) {
		try {
			return Double.parseDouble(s(o));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int num(String text, int otherwise) {
		try {
			return (int) Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** An amount of money as text: 24.0 gives "24", 12.5 gives "12.5". */
	private static String m(double amount) {
		return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	private static String now(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	private static double dist(double lat1, double lng1, double lat2, double lng2) {
		double x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)), y = Math.toRadians(lat2 - lat1);
		return Math.sqrt(x * x + y * y) * 6371000;
	}

	private static String md5(String text) {
		try {
			return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
