// Stand-in for the app's servers: alerts.example, service.example, search-service.example and
// maps-image.example. A URLStreamHandlerFactory whose http/https connections are answered in this
// process (StubAnswers computes each answer from the request and the data files under /servers/);
// every other host gets IOException("no network"). This class also holds the switches that runs
// set (alert text, servers down, forced HTTP status, image date) and the logs they read.
package servers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class StubServers implements URLStreamHandlerFactory {
    public static final String ALERTS = "alerts.example";
    public static final String FILTERS = "service.example";
    public static final String SEARCH = "search-service.example";
    public static final String IMAGES = "maps-image.example";
    public static final Set<String> HOSTS = Set.of(ALERTS, FILTERS, SEARCH, IMAGES);
    /** 2020-01-01 00:00:00 GMT, the Last-Modified of every map image until a run changes it. */
    public static final long DEFAULT_IMAGE_LAST_MODIFIED = 1577836800000L;

    /** Text the alert server answers as welcome_msg; null answers {"welcome_msg": null}. */
    public static volatile String alertText;
    /** A server that is down refuses the connection (ConnectException, an IOException). */
    public static volatile boolean alertsDown, filtersDown, searchDown, imagesDown;
    /** host -> HTTP status: that server answers this status with an HTML error page. */
    public static final Map<String, Integer> forcedStatus = new ConcurrentHashMap<>();
    /** Search answers hold only stations within this many miles of the point (default: no limit). */
    public static volatile double searchRadiusMiles = Double.POSITIVE_INFINITY;
    /** Last-Modified of map images (ms since epoch, sent with second precision). */
    public static volatile long imageLastModified = DEFAULT_IMAGE_LAST_MODIFIED;
    /** While held, connections wait before they open (a run holds the servers while it starts the app). */
    public static volatile boolean held;
    /** Every request, in order: {host, method, body, url}; body is "" without one. */
    public static final List<String[]> requests = new CopyOnWriteArrayList<>();
    /** uid -> number of map-image GETs. */
    public static final Map<String, Integer> imageDownloads = new ConcurrentHashMap<>();

    private static volatile JSONArray stations, places;
    private static volatile JSONObject filterOptions;

    /** Sets the factory once per JVM; later calls (and an already set factory) are no-ops. */
    public static synchronized void install() {
        try {
            URL.setURLStreamHandlerFactory(new StubServers());
        } catch (Error alreadySet) {
            // set by an earlier run in this JVM
        }
    }

    /** Clears logs and switches and drops the loaded data files (they are read again on use). */
    public static synchronized void reset() {
        alertText = null;
        alertsDown = filtersDown = searchDown = imagesDown = held = false;
        forcedStatus.clear();
        imageLastModified = DEFAULT_IMAGE_LAST_MODIFIED;
        searchRadiusMiles = Double.POSITIVE_INFINITY;
        requests.clear();
        imageDownloads.clear();
        stations = null;
        places = null;
        filterOptions = null;
    }

    /** The most recent request to host, or null. */
    public static String[] lastRequest(String host) {
        String[] last = null;
        for (String[] r : requests) {
            if (r[0].equals(host)) last = r;
        }
        return last;
    }

    /** Decodes an application/x-www-form-urlencoded body (or query) into name -> value. */
    public static Map<String, String> form(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) return map;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    public static int imageDownloads(String uid) {
        return imageDownloads.getOrDefault(uid, 0);
    }

    /** The station data (a run may change it; reset() reloads it). */
    public static JSONArray stations() {
        if (stations == null) stations = (JSONArray) parse("stations.json");
        return stations;
    }

    public static JSONArray places() {
        if (places == null) places = (JSONArray) parse("places.json");
        return places;
    }

    public static JSONObject filterOptions() {
        if (filterOptions == null) filterOptions = (JSONObject) parse("filters.json");
        return filterOptions;
    }

    private static Object parse(String name) {
        try (InputStream in = StubServers.class.getResourceAsStream("/servers/" + name)) {
            if (in == null) throw new IllegalStateException("missing resource /servers/" + name);
            return new JSONTokener(new String(in.readAllBytes(), StandardCharsets.UTF_8)).nextValue();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read /servers/" + name, e);
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "http".equals(protocol) || "https".equals(protocol) ? new Forwarder() : null;
    }

    /**
     * Opens a connection to one of the stand-in hosts. Public so that the installed factory, which
     * may come from another class loader (another Robolectric sandbox), reaches the copy of this
     * class that the calling thread's sandbox uses, and with it that copy's switches and logs.
     */
    public static URLConnection open(URL url) throws IOException {
        if (!HOSTS.contains(url.getHost())) throw new IOException("no network: " + url.getHost());
        // Waits here, inside openConnection, with no bound and no regard to a connect timeout; the
        // JDK's openConnection never blocks and opens nothing until connect().
        while (held) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return new Connection(url);
    }

    private static final class Forwarder extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            Class<?> target = StubServers.class;
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try {
                if (loader != null) target = Class.forName(StubServers.class.getName(), true, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                // keep this copy
            }
            if (target == StubServers.class) return open(url);
            try {
                return (URLConnection) target.getMethod("open", URL.class).invoke(null, url);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
                throw new IOException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
    }

    private static boolean isDown(String host) {
        switch (host) {
            case ALERTS: return alertsDown;
            case FILTERS: return filtersDown;
            case SEARCH: return searchDown;
            default: return imagesDown;
        }
    }

    /** An HttpURLConnection answered in process: the body is collected, the answer made on first read. */
    private static final class Connection extends HttpURLConnection {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private StubAnswers.Reply reply;

        Connection(URL url) {
            super(url);
        }

        @Override
        public synchronized void connect() throws IOException {
            if (connected) return;
            if (isDown(url.getHost())) {
                requests.add(new String[] {url.getHost(), method, "", url.toString()});
                throw new ConnectException("connection refused: " + url.getHost());
            }
            connected = true;
        }

        @Override
        public synchronized OutputStream getOutputStream() throws IOException {
            if (!doOutput) throw new ProtocolException("cannot write to a URLConnection if doOutput=false");
            if (reply != null) throw new ProtocolException("cannot write request body after response has been read");
            if ("GET".equals(method)) method = "POST"; // as the JDK does
            connect();
            return body;
        }

        private synchronized StubAnswers.Reply reply() throws IOException {
            connect();
            if (reply == null) {
                String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
                requests.add(new String[] {url.getHost(), method, text, url.toString()});
                reply = StubAnswers.answer(url, method, text);
            }
            return reply;
        }

        @Override
        public int getResponseCode() throws IOException {
            return reply().code;
        }

        @Override
        public String getResponseMessage() throws IOException {
            return reply().message;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            StubAnswers.Reply r = reply();
            if (r.code == HTTP_NOT_FOUND || r.code == HTTP_GONE) throw new FileNotFoundException(url.toString());
            if (r.code >= 400) throw new IOException("Server returned HTTP response code: " + r.code + " for URL: " + url);
            return new ByteArrayInputStream("HEAD".equals(method) ? new byte[0] : r.body);
        }

        @Override
        public synchronized InputStream getErrorStream() {
            if (reply == null || reply.code < 400 || reply.body.length == 0 || "HEAD".equals(method)) return null;
            return new ByteArrayInputStream(reply.body);
        }

        /**
         * Unlike the JDK's HTTP connection, this map has no null key holding the status line;
         * getHeaderField(0) gives that line instead.
         */
        @Override
        public Map<String, List<String>> getHeaderFields() {
            try {
                Map<String, List<String>> map = new LinkedHashMap<>();
                for (String[] h : reply().headers()) map.put(h[0], Collections.singletonList(h[1]));
                return Collections.unmodifiableMap(map);
            } catch (IOException e) {
                return Collections.emptyMap();
            }
        }

        @Override
        public String getHeaderField(String name) {
            for (Map.Entry<String, List<String>> e : getHeaderFields().entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) return e.getValue().get(0);
            }
            return null;
        }

        @Override
        public String getHeaderFieldKey(int n) {
            List<String> keys = new ArrayList<>(getHeaderFields().keySet());
            return n > 0 && n <= keys.size() ? keys.get(n - 1) : null;
        }

        @Override
        public String getHeaderField(int n) {
            if (n == 0) {
                try {
                    return "HTTP/1.1 " + reply().code + " " + reply().message;
                } catch (IOException e) {
                    return null;
                }
            }
            List<List<String>> values = new ArrayList<>(getHeaderFields().values());
            return n > 0 && n <= values.size() ? values.get(n - 1).get(0) : null;
        }

        @Override
        public void disconnect() {
            // nothing held open
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
