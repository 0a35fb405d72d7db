/*
 * STAND-IN: replaces the app's backend servers (video lists, search, topics and likes, feedback,
 * app update, event log, images and media), which cannot be had. The app reaches it as its HTTP
 * proxy (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so every host the app names
 * (host.example, img.host.example, appupdate.host.example, feedback.host.example, log.host.example)
 * lands here; answers are computed from the request and stubs/server/data/data.json.
 * Run from the project root: java stubs/server/stubserver/StandInServer.java [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The stand-in backend: one HttpServer routing on the request's host and path.
 */
public class StandInServer {

	static final String DATA = "stubs/server/data/";
	static final String HOST = "http://host.example/";
	static final String IMGHOST = "http://img.host.example/";
	static final String UPDATEHOST = "http://appupdate.host.example/";

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Map<String, Object> mData;
	private final List<Map<String, Object>> mVideos;
	private final List<Map<String, Object>> mTopics;
	private final List<Map<String, Object>> mAds;
	private final byte[] mImage;
	/** sid -> cid -> last action (1 like, 0 unlike, -1 hate). */
	private final Map<String, Map<String, Integer>> mActions = new HashMap<>();
	/** Last sid seen from a peer address, for requests that carry none. */
	private final Map<String, String> mPeerSid = new HashMap<>();
	private final Map<String, List<Map<String, Object>>> mFeedback = new HashMap<>();
	private final Map<String, Integer> mUnread = new HashMap<>();
	private int mLogCount;

	@SuppressWarnings("unchecked")
	private StandInServer(int port) throws IOException {
		mData = (Map<String, Object>) parse(Files.readString(Paths.get(DATA + "data.json")), new int[1]);
		mVideos = (List<Map<String, Object>>) mData.get("videos");
		mTopics = (List<Map<String, Object>>) mData.get("topics");
		mAds = (List<Map<String, Object>>) mData.get("ads");
		mVideos.sort(Comparator.comparingLong((Map<String, Object> v) -> lng(v.get("createTime"), 0)).reversed());
		mImage = Files.readAllBytes(Paths.get(DATA + "thumb.png"));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
	}

	public static StandInServer start(int port) {
		try {
			StandInServer s = new StandInServer(port);
			s.mServer.start();
			return s;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public static void main(String[] args) {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("stand-in server on 127.0.0.1 port " + s.getPort());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
			Map<String, String> q = params(uri.getRawQuery());
			boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
			if (post) {
				q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			Object answer;
			synchronized (this) {
				answer = route(host, uri.getPath(), q, post, ex.getRemoteAddress().getAddress().getHostAddress());
			}
			if (answer == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else if (answer instanceof String) {
				send(ex, 200, "text/plain", ((String) answer).getBytes(StandardCharsets.UTF_8));
			} else if (answer instanceof byte[]) {
				String path = uri.getPath();
				send(ex, 200, path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".apk")
						? "application/vnd.android.package-archive" : "image/png", (byte[]) answer);
			} else {
				StringBuilder b = new StringBuilder();
				write(b, answer);
				send(ex, 200, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Local hosts (a plain request to 127.0.0.1) reach every route but the log. */
	private static boolean at(String host, String name) {
		return host.equals(name) || host.equals("127.0.0.1") || host.equals("localhost");
	}

	private Object route(String host, String path, Map<String, String> q, boolean post, String peer) {
		String client = client(q, peer);
		Matcher m;
		if (host.equals("log.host.example")) {
			return map("success", true, "count", ++mLogCount);
		}
		if (at(host, "img.host.example")) {
			if ((m = match("/thumbnails/\\w\\w/\\w\\w/\\w{3}/(\\w+)\\.jpg", path)) != null)
				return find(mVideos, "wid", m.group(1)) != null ? mImage : null;
			if ((m = match("/topics/icon/(\\w+)\\.jpg", path)) != null)
				return find(mTopics, "cid", m.group(1)) != null ? mImage : null;
			if ((m = match("/ads/(\\w+)\\.png", path)) != null)
				return find(mAds, "app", m.group(1)) != null ? mImage : null;
		}
		if (at(host, "appupdate.host.example")) {
			if (path.equals("/m/and"))
				return update(q);
			if ((m = match("/apk/(\\w+)\\.apk", path)) != null)
				return apk(m.group(1));
		}
		if (at(host, "feedback.host.example")) {
			Object fb = feedback(path, q, client, post);
			if (fb != null)
				return fb;
		}
		if (!at(host, "host.example"))
			return null;
		if ((m = match("/media/(\\w+)", path)) != null)
			return media(m.group(1), q.getOrDefault("resolu", "NORMAL"));
		if ((m = match("/media/(\\w+)/(\\d+)\\.mp4", path)) != null)
			return segment(m.group(1), Integer.parseInt(m.group(2)), q.getOrDefault("resolu", "NORMAL"));
		if ((m = match("/v2(?:\\.1)?/m/and/c/[^/]+/(\\w+)\\.json", path)) != null)
			return page(videosOf(m.group(1)), q, "c", true, client);
		if ((m = match("/v2(?:\\.1)?/m/and/(?:v/)?[^/]+/(\\w+)\\.json", path)) == null)
			return null;
		String cid = q.get("cid");
		switch (m.group(1)) {
		case "pv": {
			String scanned = "~" + q.getOrDefault("scanned", "");
			Map<String, Integer> acts = actions(client);
			List<Map<String, Object>> list = (cid == null ? mVideos : videosOf(cid)).stream()
					.filter(v -> !scanned.contains("~" + v.get("wid") + "~"))
					.filter(v -> topicIds(v).stream().noneMatch(t -> acts.getOrDefault(t, 0) == -1))
					.collect(Collectors.toList());
			return page(list, q, "pv", true, client);
		}
		case "nv":
			return page(sorted(mVideos, "hotness", "watchCount"), q, "nv", false, client);
		case "rankings":
			return page(sorted(cid == null ? mVideos : videosOf(cid), "watchCount", "hotness"), q, "rk", false, client);
		case "s":
			return search(q, client);
		case "vrv":
			return related(q.get("wid"), num(q.get("size"), 10), client);
		case "hq":
			return map("queryList", mData.get("hotQueries"));
		case "ss":
			return map("queryList", tips(q.getOrDefault("q", ""), num(q.get("size"), 10)));
		case "hotTopics":
			return map("datas", mTopics.stream().filter(t -> t.get("parent") == null)
					.map(t -> topic(t, client)).collect(Collectors.toList()));
		case "recommTopics":
			return map("datas", mTopics.stream().filter(t -> mTopics.stream().noneMatch(c -> t.get("cid").equals(c.get("parent"))))
					.filter(t -> actions(client).getOrDefault(t.get("cid"), 0) == 0)
					.sorted(Comparator.comparingLong((Map<String, Object> t) -> likeCount(t)).reversed())
					.limit(num(q.get("size"), 20)).map(t -> topic(t, client)).collect(Collectors.toList()));
		case "like":
			if (post) {
				if (find(mTopics, "cid", q.get("cid")) == null || !q.containsKey("action"))
					return map("success", false);
				actions(client).put(q.get("cid"), num(q.get("action"), 0));
				return map("success", true);
			}
			return map("datas", mTopics.stream().filter(t -> actions(client).getOrDefault(t.get("cid"), 0) == 1)
					.map(t -> topic(t, client)).collect(Collectors.toList()));
		case "upref":
			return mData.get("prefs");
		default:
			return null;
		}
	}

	/** The sid of the request; without one, the last sid its peer sent (or the peer address). */
	private String client(Map<String, String> q, String peer) {
		String sid = q.get("sid");
		if (sid != null && !sid.isEmpty()) {
			mPeerSid.put(peer, sid);
			return sid;
		}
		return mPeerSid.getOrDefault(peer, peer);
	}

	private Map<String, Integer> actions(String client) {
		return mActions.computeIfAbsent(client, k -> new HashMap<>());
	}

	/**
	 * A page of videos. By time, start is the createTime of the last video sent (older ones
	 * follow); otherwise start is an offset. last_post is the start of the next page.
	 */
	private Map<String, Object> page(List<Map<String, Object>> list, Map<String, String> q, String ctag,
			boolean byTime, String client) {
		int size = num(q.get("size"), 10);
		String start = q.getOrDefault("start", "");
		int from = 0;
		if (byTime) {
			long before = lng(start, Long.MAX_VALUE);
			while (from < list.size() && lng(list.get(from).get("createTime"), 0) >= before)
				from++;
		} else {
			from = Math.min(num(start, 0), list.size());
		}
		List<Map<String, Object>> sub = list.subList(from, Math.min(from + size, list.size()));
		String last = sub.isEmpty() ? start : byTime
				? String.valueOf(sub.get(sub.size() - 1).get("createTime")) : String.valueOf(from + sub.size());
		return map("datas", sub.stream().map(v -> video(v, ctag, client)).collect(Collectors.toList()),
				"last_post", last, "ads", ads(size == 0 ? 0 : from / size));
	}

	/** Title or topic-name match on q; topics are those of all matches, cid narrows the videos. */
	private Map<String, Object> search(Map<String, String> q, String client) {
		String key = q.getOrDefault("q", "").toLowerCase();
		List<Map<String, Object>> found = mVideos.stream().filter(v -> ((String) v.get("title")).toLowerCase().contains(key)
				|| topicIds(v).stream().anyMatch(t -> ((String) find(mTopics, "cid", t).get("name")).contains(key)))
				.collect(Collectors.toList());
		List<Object> topics = found.stream().flatMap(v -> topicIds(v).stream()).distinct()
				.map(t -> topic(find(mTopics, "cid", t), client)).collect(Collectors.toList());
		String cid = q.get("cid");
		if (cid != null)
			found = found.stream().filter(v -> topicIds(v).contains(cid)).collect(Collectors.toList());
		Map<String, Object> r = page(found, q, "s", false, client);
		r.put("last_pos", Math.min(num(q.get("start"), 0), found.size()) + ((List<?>) r.get("datas")).size());
		r.put("topics", topics);
		return r;
	}

	/** Videos sharing a topic with wid, most shared topics first, then the hottest. */
	private Map<String, Object> related(String wid, int size, String client) {
		Map<String, Object> cur = find(mVideos, "wid", wid);
		List<Object> datas = new ArrayList<>();
		if (cur != null) {
			List<String> own = topicIds(cur);
			Comparator<Map<String, Object>> shared = Comparator.comparingLong(v -> topicIds(v).stream().filter(own::contains).count());
			datas = mVideos.stream().filter(v -> v != cur && topicIds(v).stream().anyMatch(own::contains))
					.sorted(shared.thenComparingLong(v -> lng(v.get("hotness"), 0)).reversed())
					.limit(size).map(v -> video(v, "vrv", client)).collect(Collectors.toList());
		}
		return map("datas", datas, "last_post", "", "ads", ads(0));
	}

	private List<String> tips(String key, int size) {
		List<String> names = new ArrayList<>();
		mTopics.forEach(t -> names.add((String) t.get("name")));
		mVideos.forEach(v -> names.add((String) v.get("title")));
		return names.stream().filter(n -> !key.isEmpty() && n.toLowerCase().contains(key.toLowerCase()))
				.limit(size).collect(Collectors.toList());
	}

	private Object feedback(String path, Map<String, String> q, String client, boolean post) {
		List<Map<String, Object>> msgs = mFeedback.computeIfAbsent(client, k -> new ArrayList<>());
		@SuppressWarnings("unchecked")
		Map<String, Object> fb = (Map<String, Object>) mData.get("feedback");
		int unread = mUnread.getOrDefault(client, 0);
		switch (path) {
		case "/send.json": {
			String content = q.get("content");
			if (!post || content == null || content.isEmpty())
				return map("success", false);
			msgs.add(map("content", content, "contact", q.getOrDefault("contact", ""), "reply", false,
					"time", System.currentTimeMillis()));
			msgs.add(map("content", String.format((String) fb.get("reply"), content), "reply", true,
					"time", System.currentTimeMillis()));
			mUnread.put(client, unread + 1);
			return map("success", true);
		}
		case "/user_msg.json":
			mUnread.put(client, 0);
			return map("datas", new ArrayList<>(msgs));
		case "/lm.json": {
			if (unread == 0)
				return "";
			Map<String, Object> r = map("count", unread);
			for (Map<String, Object> msg : msgs)
				if (Boolean.TRUE.equals(msg.get("reply")))
					r.put("msg", msg);
			return r;
		}
		case "/fetch_new_count.json": {
			Map<String, Object> r = map("count", unread);
			if ("1".equals(q.get("fetchPreset"))) {
				r.put("appPreset", fb.get("appPreset"));
				r.put("videoPreset", fb.get("videoPreset"));
			}
			return r;
		}
		default:
			return null;
		}
	}

	/** The latest version, only for a client whose versionCode is older. */
	@SuppressWarnings("unchecked")
	private Object update(Map<String, String> q) {
		Map<String, Object> v = (Map<String, Object>) mData.get("version");
		int client = num(q.get("versionCode"), 0);
		long latest = lng(v.get("versionCode"), 0);
		if (client >= latest)
			return map();
		return map("versionCode", latest, "versionName", v.get("versionName"), "description", v.get("description"),
				"mustUpdate", client < lng(v.get("minVersionCode"), 0), "url", UPDATEHOST + "apk/update" + latest + ".apk");
	}

	/** An apk (a zip) for an ad's app or for the latest update. */
	private Object apk(String name) {
		if (find(mAds, "app", name) == null && !name.equals("update" + ((Map<?, ?>) mData.get("version")).get("versionCode")))
			return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("stand-in.txt"));
			zip.write(("stand-in apk " + name + "\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** Each started play or download counts as a watch. */
	private Object media(String wid, String resolu) {
		Map<String, Object> v = find(mVideos, "wid", wid);
		if (v == null)
			return null;
		v.put("watchCount", lng(v.get("watchCount"), 0) + 1);
		List<String> urls = new ArrayList<>();
		for (int i = 0; i < segments(v); i++)
			urls.add(HOST + "media/" + wid + "/" + i + ".mp4?resolu=" + resolu);
		return map("urls", urls);
	}

	/** A segment: an mp4 "ftyp" box and a "free" box whose size grows with the resolution. */
	private Object segment(String wid, int n, String resolu) {
		Map<String, Object> v = find(mVideos, "wid", wid);
		if (v == null || n >= segments(v))
			return null;
		int level = resolu.equals("SUPER") ? 3 : 1;
		byte[] fill = (wid + "/" + n + "/" + resolu + " ").getBytes(StandardCharsets.US_ASCII);
		int free = 2048 * level;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
		b.writeBytes(new byte[] {(byte) (free >> 24), (byte) (free >> 16), (byte) (free >> 8), (byte) free, 'f', 'r', 'e', 'e'});
		for (int i = 8; i < free; i++)
			b.write(fill[i % fill.length]);
		return b.toByteArray();
	}

	/** One segment per started minute. */
	private static int segments(Map<String, Object> v) {
		return (int) ((lng(v.get("duration"), 0) + 59) / 60);
	}

	/** A video as the app's models read it (Gson names = Java field names). */
	private Map<String, Object> video(Map<String, Object> v, String ctag, String client) {
		Map<String, Object> r = new LinkedHashMap<>(v);
		r.put("topics", topicIds(v).stream().map(t -> topic(find(mTopics, "cid", t), client)).collect(Collectors.toList()));
		r.put("url", HOST + "media/" + v.get("wid"));
		r.put("ctag", ctag);
		r.put("sourceType", lng(v.get("hotness"), 0) >= 4 ? 2 : 3);
		r.put("predl", segments(v) > 1);
		return r;
	}

	private Map<String, Object> topic(Map<String, Object> t, String client) {
		String cid = (String) t.get("cid");
		List<Map<String, Object>> videos = videosOf(cid);
		Map<String, Object> r = map("cid", cid, "name", t.get("name"), "likeCount", likeCount(t),
				"videoCount", videos.size(), "lastUpdate", videos.isEmpty() ? 0 : videos.get(0).get("createTime"),
				"liked", actions(client).getOrDefault(cid, 0) == 1);
		List<Object> children = mTopics.stream().filter(c -> cid.equals(c.get("parent")))
				.map(c -> topic(c, client)).collect(Collectors.toList());
		if (!children.isEmpty())
			r.put("children", children);
		return r;
	}

	private long likeCount(Map<String, Object> t) {
		return lng(t.get("likeCount"), 0) + mActions.values().stream().filter(a -> a.getOrDefault(t.get("cid"), 0) == 1).count();
	}

	/** Newest first: the videos of a topic or of its children. */
	private List<Map<String, Object>> videosOf(String cid) {
		return mVideos.stream().filter(v -> topicIds(v).stream().anyMatch(t -> t.equals(cid)
				|| cid.equals(find(mTopics, "cid", t).get("parent")))).collect(Collectors.toList());
	}

	private List<Object> ads(int page) {
		List<Object> r = new ArrayList<>();
		if (!mAds.isEmpty()) {
			Map<String, Object> ad = new LinkedHashMap<>(mAds.get(page % mAds.size()));
			ad.put("bannerImage", IMGHOST + "ads/" + ad.get("app") + ".png");
			ad.put("apkUrl", UPDATEHOST + "apk/" + ad.get("app") + ".apk");
			r.add(ad);
		}
		return r;
	}

	@SuppressWarnings("unchecked")
	private static List<String> topicIds(Map<String, Object> v) {
		return (List<String>) v.get("topics");
	}

	private static List<Map<String, Object>> sorted(List<Map<String, Object>> list, String first, String second) {
		List<Map<String, Object>> r = new ArrayList<>(list);
		r.sort(Comparator.comparingLong((Map<String, Object> v) -> lng(v.get(first), 0))
				.thenComparingLong(v -> lng(v.get(second), 0)).reversed());
		return r;
	}

	private static Map<String, Object> find(List<Map<String, Object>> list, String key, String value) {
		for (Map<String, Object> m : list)
			if (m.get(key).equals(value))
				return m;
		return null;
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static int num(String s, int def) {
		return (int) lng(s, def);
	}

	private static long lng(Object o, long def) {
		try {
			return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> m = new LinkedHashMap<>();
		if (query == null || query.isEmpty())
			return m;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/** JSON into LinkedHashMap, ArrayList, String, Long, Double, Boolean and null. */
	private static Object parse(String s, int[] p) {
		while (Character.isWhitespace(s.charAt(p[0])))
			p[0]++;
		char c = s.charAt(p[0]);
		if (c == '{' || c == '[') {
			p[0]++;
			Map<String, Object> obj = new LinkedHashMap<>();
			List<Object> arr = new ArrayList<>();
			while (true) {
				while (Character.isWhitespace(s.charAt(p[0])) || s.charAt(p[0]) == ',')
					p[0]++;
				if (s.charAt(p[0]) == (c == '{' ? '}' : ']')) {
					p[0]++;
					return c == '{' ? obj : arr;
				}
				if (c == '[') {
					arr.add(parse(s, p));
				} else {
					String key = (String) parse(s, p);
					while (s.charAt(p[0]) != ':')
						p[0]++;
					p[0]++;
					obj.put(key, parse(s, p));
				}
			}
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (p[0]++; s.charAt(p[0]) != '"'; p[0]++) {
				char ch = s.charAt(p[0]);
				if (ch == '\\') {
					ch = s.charAt(++p[0]);
					if (ch == 'u') {
						ch = (char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16);
						p[0] += 4;
					} else if (ch == 'n' || ch == 't' || ch == 'r') {
						ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : '\r';
					}
				}
				b.append(ch);
			}
			p[0]++;
			return b.toString();
		}
		int end = p[0];
		while (end < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(end)) < 0)
			end++;
		String word = s.substring(p[0], end);
		p[0] = end;
		if (word.equals("true") || word.equals("false"))
			return Boolean.valueOf(word);
		if (word.equals("null"))
			return null;
		return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
	}

	private static void write(StringBuilder b, Object o) {
		if (o instanceof String) {
			b.append('"');
			for (char ch : ((String) o).toCharArray()) {
				if (ch == '"' || ch == '\\')
					b.append('\\').append(ch);
				else if (ch < 0x20)
					b.append(String.format("\\u%04x", (int) ch));
				else
					b.append(ch);
			}
			b.append('"');
		} else if (o instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				write(b, e.getKey());
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			String sep = "";
			for (Object e : (List<?>) o) {
				b.append(sep);
				write(b, e);
				sep = ",";
			}
			b.append(']');
		} else {
			b.append(o);
		}
	}
}
