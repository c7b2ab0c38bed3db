/*
 * Stand-in for the EXTENSION server, which cannot be had here: a small HTTP server on 127.0.0.1 on
 * the JDK's com.sun.net.httpserver, with only what the Android client calls. Users, sessions,
 * devices and alerts are held in memory, and every answer is computed from them. Tests and the start
 * run it in-process; it also runs alone: java stubs/com/valnofen/stub/ExtensionServer.java [PORT]
 */
package com.valnofen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ExtensionServer
{
	public static class User
	{
		public final int id;
		public final String name;
		public String password;
		public String pin;
		public boolean passwordExpired;
		public boolean pinExpired;
		public int failedPinTries;
		public String phoneNumber;
		public String deviceId;
		public String deviceToken;

		User(int id, String name, String password, String pin)
		{
			this.id = id;
			this.name = name;
			this.password = password;
			this.pin = pin;
		}

		public boolean pinLocked()
		{
			return failedPinTries >= 3;
		}
	}

	public static class Alert
	{
		public final int id;
		public final User user;
		public final String category;
		public final String text;
		public final String sound;
		public final String link;
		public boolean delivered;
		public String mdt;
		public String dsid;

		Alert(int id, User user, String category, String text, String sound)
		{
			this.id = id;
			this.user = user;
			this.category = category;
			this.text = text;
			this.sound = sound;
			this.link = "/alert/" + id;
		}
	}

	/** The top-level pages: label, path and icon, in navigation order. */
	public final List<String[]> pages = new ArrayList<>(java.util.Arrays.asList(new String[][] {
		{ "Home", "/home", "home.png" }, { "Form", "/form", "pencil.png" }, { "Links", "/links", "link.png" },
		{ "Directory", "/directory", "directory.png" }, { "Schedule", "/schedule", "calendar.png" },
		{ "Help", "/help", "help.png" } }));

	public final Map<String, User> users = new LinkedHashMap<>();
	public final List<Alert> alerts = new ArrayList<>();
	public final Map<String, User> sessions = new LinkedHashMap<>();
	/** Each request's path and query, in order. */
	public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
	/** Whether an expiry notice carries the account's update form. */
	public boolean expiryForm = true;
	/** Session ids are at least this long; a server that signs its sessions hands out long ones. */
	public int sessionIdLength = 36;
	private HttpServer server;

	public ExtensionServer()
	{
		addUser("ann", "ann-pass", null);
		addUser("ben", "ben-pass", "1234");
		addUser("cal", "cal-pass", null).passwordExpired = true;
		addUser("dee", "dee-pass", "4321").pinExpired = true;
		User both = addUser("eve", "eve-pass", "5678");
		both.passwordExpired = true;
		both.pinExpired = true;
		addUser("eisupport", "support-pass", null);
		for (User user : users.values())
		{
			raise(user.name, "Lab Results", "Potassium 6.1 for bed 12", "labresult.wav");
			raise(user.name, "Lab Results", "Glucose 45 for bed 3", "genhi.wav");
			raise(user.name, "Code Blue", "Code blue in room 204", "codeblue2.wav");
		}
	}

	public User addUser(String name, String password, String pin)
	{
		User user = new User(users.size() + 1, name, password, pin);
		users.put(name, user);
		return user;
	}

	/** A new undelivered alert for the user; the push service then carries it to the phone. */
	public Alert raise(String userName, String category, String text, String sound)
	{
		Alert alert = new Alert(alerts.size() + 1, users.get(userName), category, text, sound);
		alerts.add(alert);
		return alert;
	}

	public int undelivered(User user, String category)
	{
		int count = 0;
		for (Alert alert : alerts)
			if (alert.user == user && !alert.delivered && (category == null || alert.category.equals(category)))
				count++;
		return count;
	}

	/** Starts on 127.0.0.1 and the given port (0: a free one); returns the port. */
	public int start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop()
	{
		if (server != null)
			server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		int port = new ExtensionServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Listening on 127.0.0.1:" + port);
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> values = new LinkedHashMap<>();
		if (raw != null)
			for (String pair : raw.split("&"))
			{
				int equals = pair.indexOf('=');
				if (pair.length() > 0)
					values.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
			}
		return values;
	}

	private static String decode(String text)
	{
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The user a request's session cookie or Basic credentials sign in, and whether it is new. */
	private synchronized User signIn(HttpExchange exchange, boolean[] newSession)
	{
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie != null)
		{
			for (String part : cookie.split(";"))
				if (part.trim().startsWith("session=") && sessions.containsKey(part.trim().substring(8)))
					return sessions.get(part.trim().substring(8));
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic "))
			return null;
		String credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		User user = users.get(credentials.substring(0, Math.max(colon, 0)));
		if (user == null || colon < 0)
			return null;
		String secret = credentials.substring(colon + 1);
		if (!secret.equals(user.password))
		{
			if (user.pin == null)
				return null;
			if (!secret.equals(user.pin) || user.pinLocked())
			{
				user.failedPinTries++;
				return null;
			}
			user.failedPinTries = 0;
		}
		newSession[0] = true;
		return user;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			requests.add(exchange.getRequestURI().toString());
			boolean[] newSession = { false };
			User user = path.equals("/accounts/login_has_pin") || path.equals("/alert_count") ? null : signIn(exchange, newSession);
			if (newSession[0])
			{
				String id = UUID.randomUUID().toString();
				while (id.length() < sessionIdLength)
					id += UUID.randomUUID().toString();
				synchronized (this)
				{
					sessions.put(id, user);
				}
				exchange.getResponseHeaders().add("Set-Cookie", "session=" + id + "; path=/");
			}
			route(exchange, path, query, user);
		}
		catch (RuntimeException e)
		{
			send(exchange, 500, "text/plain", e.toString());
		}
	}

	private static String pinState(User user)
	{
		if (user.pin == null)
			return "no";
		return user.pinLocked() ? "locked" : user.pinExpired ? "expired" : "yes";
	}

	private synchronized void route(HttpExchange exchange, String path, Map<String, String> query, User user) throws IOException
	{
		if (path.equals("/accounts/login_has_pin"))
		{
			User named = users.get(query.get("login"));
			send(exchange, 200, "text/plain", named == null ? "no" : pinState(named));
		}
		else if (path.equals("/alert_count"))
		{
			for (User each : users.values())
				if (each.phoneNumber != null && each.phoneNumber.equals(query.get("device-number")))
				{
					send(exchange, 200, "text/plain", Integer.toString(undelivered(each, null)));
					return;
				}
			send(exchange, 404, "text/plain", "Unknown device");
		}
		else if (user == null)
			send(exchange, 401, "text/html", "<html><body><h1>Please sign in</h1></body></html>");
		else if (path.startsWith("/users/update/") && exchange.getRequestMethod().equals("POST"))
			updateUser(exchange, path, user);
		else if (path.equals("/accounts/has_pin"))
			send(exchange, 200, "text/plain", pinState(user));
		else if (path.equals("/accounts/set_pin"))
		{
			String pin = query.getOrDefault("pin", "");
			if (!pin.matches("[0-9]{4,}"))
				send(exchange, 200, "text/plain", "A PIN must have four digits or more.");
			else
			{
				user.pin = pin;
				user.pinExpired = false;
				user.failedPinTries = 0;
				send(exchange, 200, "text/plain", "ok");
			}
		}
		else if (path.equals("/spa_menu"))
			menu(exchange, query, user);
		else
		{
			String page = page(path, query, user);
			if (page == null)
				send(exchange, 404, "text/html", "<html><body><h1>Not found</h1></body></html>");
			else
				send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<form><view>\n" + page + "</view></form>\n");
		}
	}

	private void menu(HttpExchange exchange, Map<String, String> query, User user) throws IOException
	{
		if (user.passwordExpired || user.pinExpired)
		{
			String what = user.passwordExpired && user.pinExpired ? "Your password and PIN have both expired"
					: user.passwordExpired ? "Your password has expired" : "Your PIN has expired";
			send(exchange, 200, "text/html", "<html><body><p>" + what + ".</p>\n" + (expiryForm ? "<form action=\"/users/" + user.id
					+ "\" method=\"post\"><input type=\"submit\" value=\"Update\"/></form>" : "") + "</body></html>");
			return;
		}
		user.deviceId = query.get("device_id");
		user.deviceToken = query.get("device_token");
		user.phoneNumber = query.get("smartphone_number");
		StringBuilder xml = new StringBuilder("<section type=\"navigation\">\n");
		for (String[] page : pages)
			xml.append("<button type=\"link\"><label>").append(page[0]).append("</label><link-to>").append(page[1])
					.append("</link-to><icon>").append(page[2]).append("</icon></button>\n");
		xml.append("</section>\n<section type=\"contents\">\n").append(categories(user)).append("</section>\n");
		send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<form><view>\n" + xml + "</view></form>\n");
	}

	/** A selection of the user's alert categories, "Name (N)" with N its undelivered alerts. */
	private String categories(User user)
	{
		List<String> names = new ArrayList<>();
		for (Alert alert : alerts)
			if (alert.user == user && !names.contains(alert.category))
				names.add(alert.category);
		StringBuilder xml = new StringBuilder("<selection>\n");
		for (String name : names)
			xml.append("<item>").append(escape(name)).append(" (").append(undelivered(user, name)).append(")<link-to>/category/")
					.append(name.replace(" ", "%20")).append("</link-to></item>\n");
		return xml.append("</selection>\n").toString();
	}

	private static String header(String title)
	{
		return "<section type=\"header\"><heading>" + escape(title) + "</heading></section>\n";
	}

	private static String link(String label, String link)
	{
		return "<button type=\"link\"><label>" + escape(label) + "</label><link-to>" + escape(link) + "</link-to></button>\n";
	}

	/** The XML sections of a page, or null when there is no such page. */
	private String page(String path, Map<String, String> query, User user)
	{
		if (path.equals("/home"))
			return header("Home") + "<section type=\"contents\">\n" + categories(user) + "</section>\n";
		if (path.startsWith("/category/"))
		{
			String category = path.substring(10);
			StringBuilder xml = new StringBuilder(header(category) + "<section type=\"contents\">\n<selection>\n");
			for (int i = alerts.size() - 1; i >= 0; i--)
			{
				Alert alert = alerts.get(i);
				if (alert.user == user && alert.category.equals(category))
					xml.append("<item>").append(escape(alert.text)).append("<link-to>").append(alert.link).append("</link-to></item>\n");
			}
			return xml.append("</selection>\n</section>\n").toString();
		}
		if (path.startsWith("/alert/"))
		{
			int id = Integer.parseInt(path.substring(7));
			if (id < 1 || id > alerts.size() || alerts.get(id - 1).user != user)
				return null;
			Alert alert = alerts.get(id - 1);
			if ("Delivered".equals(query.get("deliveryStatus")) && query.containsKey("mdt") && query.containsKey("dsid"))
			{
				alert.delivered = true;
				alert.mdt = query.get("mdt");
				alert.dsid = query.get("dsid");
			}
			return header("Alert") + "<section type=\"contents\">\n<heading color=\"red\" size=\"large\">" + escape(alert.category)
					+ "</heading>\n<text>" + escape(alert.text) + "</text>\n<button type=\"dial\"><label>Call back</label><source-num>"
					+ alert.sound + "</source-num><dest-num>555010" + alert.id + "</dest-num></button>\n"
					+ link(alert.category, "/category/" + alert.category.replace(" ", "%20")) + link("Home", "/home") + "</section>\n";
		}
		if (path.equals("/form"))
			return header("Form") + "<section type=\"contents\">\n<heading>Request</heading>\n"
					+ "<field name=\"name\"><label>Name</label>Ann</field>\n<field name=\"token\" hidden=\"true\">t0k</field>\n"
					+ "<number-field name=\"count\"><label>Count</label>1</number-field>\n"
					+ "<text-box name=\"notes\" rows=\"3\"><label>Notes</label>none</text-box>\n"
					+ "<button type=\"submit\"><label>Send</label><link-to>/form/submit</link-to></button>\n</section>\n";
		if (path.equals("/form/submit"))
		{
			StringBuilder xml = new StringBuilder(header("Received") + "<section type=\"contents\">\n");
			for (Map.Entry<String, String> value : query.entrySet())
				xml.append("<text>").append(escape(value.getKey() + " = " + value.getValue())).append("</text>\n");
			return xml.append("</section>\n").toString();
		}
		if (path.equals("/links"))
			return header("Links") + "<section type=\"contents\">\n<heading color=\"blue\" size=\"medium\">Elsewhere</heading>\n"
					+ "<text color=\"green\" size=\"small\">Pages on this server and beyond.</text>\n"
					+ link("Example site", "http://www.example.org/") + link("Form", "/form")
					+ "<button type=\"link\" display-as-button=\"true\" color=\"orange\"><label>Directory</label><link-to>/directory</link-to></button>\n"
					+ "<button type=\"submit\" size=\"large\"><label>Home</label><link-to>/home</link-to></button>\n"
					+ "</section>\n<section type=\"footer\"><text color=\"darkgray\">Links footer</text></section>\n";
		if (path.equals("/directory"))
		{
			StringBuilder xml = new StringBuilder(header("Directory") + "<section type=\"contents\">\n<selection>\n");
			for (User each : users.values())
				xml.append("<item>").append(escape(each.name)).append("<link-to>/directory/").append(each.id).append("</link-to></item>\n");
			return xml.append("</selection>\n</section>\n").toString();
		}
		if (path.startsWith("/directory/"))
		{
			int id = Integer.parseInt(path.substring(11));
			for (User each : users.values())
				if (each.id == id)
					return header(each.name) + "<section type=\"contents\">\n<heading>" + escape(each.name) + "</heading>\n<text>Phone: "
							+ (each.phoneNumber == null ? "none" : escape(each.phoneNumber)) + "</text>\n</section>\n";
			return null;
		}
		if (path.equals("/schedule"))
			return header("Schedule") + "<section type=\"contents\">\n<heading>Today</heading>\n<text>Day shift</text>\n</section>\n";
		if (path.equals("/help"))
			return header("Help") + "<section type=\"contents\">\n<text>Touch a tab to open its page.</text>\n</section>\n"
					+ "<section type=\"footer\"><text>Help footer</text></section>\n";
		return null;
	}

	private void updateUser(HttpExchange exchange, String path, User user) throws IOException
	{
		Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		List<String> errors = new ArrayList<>();
		if (!path.equals("/users/update/" + user.id))
			errors.add("You must sign in as this user.");
		else
		{
			String password = form.get("user[password]");
			String pin = form.get("user[pin]");
			if (password != null && password.isEmpty())
				errors.add("Password can't be blank");
			if (password != null && !password.equals(form.get("user[password_confirmation]")))
				errors.add("Password doesn't match confirmation");
			if (pin != null && !pin.matches("[0-9]{4,}"))
				errors.add("PIN must have four digits or more");
			if (pin != null && !pin.equals(form.get("user[pin_confirmation]")))
				errors.add("PIN doesn't match confirmation");
			if (password == null && pin == null)
				errors.add("Nothing to update");
			if (errors.isEmpty())
			{
				if (password != null)
				{
					user.password = password;
					user.passwordExpired = false;
				}
				if (pin != null)
				{
					user.pin = pin;
					user.pinExpired = false;
					user.failedPinTries = 0;
				}
			}
		}
		StringBuilder html = new StringBuilder("<html><body>\n");
		if (errors.isEmpty())
			html.append("<p>Your account was updated.</p>\n");
		else
		{
			html.append("<div id=\"errorExplanation\"><ul>");
			for (String error : errors)
				html.append("<li>").append(escape(error)).append("</li>");
			html.append("</ul></div>\n");
		}
		send(exchange, errors.isEmpty() ? 200 : 422, "text/html", html.append("</body></html>").toString());
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
