// Stand-in for the app's servers: computes the answer of each request StubServers receives.
// alerts.example: the welcome message the run set; service.example: filter options from
// /servers/filters.json; search-service.example: stations from /servers/stations.json near the
// requested point (lat/lng, or an address looked up in /servers/places.json), filtered, nearest
// first; maps-image.example: a small PNG whose colour derives from the station uid.
package servers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StubAnswers {
    private StubAnswers() {
    }

    /** One HTTP answer: status, content type, body and (for images) the Last-Modified time. */
    static final class Reply {
        final int code;
        final String message;
        final String type;
        final byte[] body;
        final long lastModified;

        Reply(int code, String type, byte[] body, long lastModified) {
            this.code = code;
            this.message = message(code);
            this.type = type;
            this.body = body;
            this.lastModified = lastModified;
        }

        /**
         * Sends no Date header, which HTTP/1.1 servers with a clock send on every answer.
         */
        List<String[]> headers() {
            List<String[]> h = new ArrayList<>();
            h.add(new String[] {"Content-Type", type});
            h.add(new String[] {"Content-Length", String.valueOf(body.length)});
            if (lastModified != 0) {
                SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("GMT"));
                h.add(new String[] {"Last-Modified", f.format(new Date(lastModified))});
            }
            return h;
        }
    }

    static Reply answer(URL url, String method, String body) {
        String host = url.getHost();
        Integer forced = StubServers.forcedStatus.get(host);
        if (forced != null) return error(forced);
        if (StubServers.IMAGES.equals(host)) return image(url, method);
        if (!"/api/index.php".equals(url.getPath())) return error(404);
        if (!"POST".equals(method)) return error(405);
        Map<String, String> form = StubServers.form(body);
        String function = form.getOrDefault("functionCall", "");
        try {
            if (StubServers.ALERTS.equals(host) && function.equals("get_welcome_msg")) {
                String text = StubServers.alertText;
                return json(new JSONObject().put("welcome_msg", text == null ? JSONObject.NULL : text));
            }
            if (StubServers.FILTERS.equals(host) && function.startsWith("get_")) {
                JSONArray options = StubServers.filterOptions().optJSONArray(function.substring(4));
                return options == null ? error(404) : json(options);
            }
            if (StubServers.SEARCH.equals(host) && function.equals("search")) return search(form);
        } catch (JSONException e) {
            return error(500);
        }
        return error(404);
    }

    private static Reply search(Map<String, String> p) throws JSONException {
        double[] at = null;
        if (p.containsKey("lat") && p.containsKey("lng")) {
            try {
                at = new double[] {Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng"))};
            } catch (NumberFormatException e) {
                at = null;
            }
        } else if (p.containsKey("address")) {
            at = locate(p.get("address"));
        }
        if (at == null) return json(new JSONObject().put("success", false));
        int max = 10;
        try {
            max = Integer.parseInt(p.getOrDefault("numOfLocations", "10").trim());
        } catch (NumberFormatException e) {
            // keep 10
        }
        boolean classic = "true".equalsIgnoreCase(p.get("classic"));
        JSONArray stations = StubServers.stations();
        List<Object[]> hits = new ArrayList<>(); // {miles, station}
        for (int i = 0; i < stations.length(); i++) {
            JSONObject s = stations.getJSONObject(i);
            if (!holdsAll(s, "fuel_categories", p.get("fuel_categories")) || !holdsAll(s, "comforts", p.get("comforts"))
                    || !holdsAll(s, "facilities", p.get("facilities")) || !isOneOf(s.optString("brand"), p.get("brands"))
                    || !isOneOf(s.optString("network"), p.get("networks"))
                    || (classic && !holdsAll(s, "comforts", "CARDLESS_ACCEPTANCE"))) {
                continue;
            }
            double miles = miles(at[0], at[1], s.getDouble("latitude"), s.getDouble("longitude"));
            if (miles <= StubServers.searchRadiusMiles) hits.add(new Object[] {miles, s});
        }
        hits.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        JSONArray sites = new JSONArray();
        for (int i = 0; i < hits.size() && i < max; i++) {
            JSONObject site = new JSONObject(hits.get(i)[1].toString());
            site.put("distance", Math.round((Double) hits.get(i)[0] * 100) / 100.0);
            sites.put(site);
        }
        return json(new JSONObject().put("success", true).put("sites", sites));
    }

    private static Set<String> split(String list) {
        Set<String> set = new HashSet<>();
        for (String v : list.split(",")) {
            if (!v.trim().isEmpty()) set.add(v.trim());
        }
        return set;
    }

    /** True when no value is selected or the station's list holds every selected value. */
    private static boolean holdsAll(JSONObject station, String key, String selected) throws JSONException {
        if (selected == null) return true;
        Set<String> held = new HashSet<>();
        JSONArray a = station.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) held.add(a.getString(i));
        return held.containsAll(split(selected));
    }

    /** True when no value is selected or value is one of the selected ones. */
    private static boolean isOneOf(String value, String selected) {
        Set<String> set = selected == null ? null : split(selected);
        return set == null || set.isEmpty() || set.contains(value);
    }

    /** Great-circle distance in miles (haversine). */
    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * Looks up "street city, ST zip" (any part may be missing) in the places table: a known ZIP
     * first, else the city (in the given state, if one is given), else the state alone.
     */
    static double[] locate(String address) throws JSONException {
        List<String> words = new ArrayList<>(Arrays.asList(address.trim().split("\\s+")));
        words.remove("");
        String zip = null, state = null;
        if (!words.isEmpty() && words.get(words.size() - 1).matches("\\d{5}(-\\d{4})?")) {
            zip = words.remove(words.size() - 1).substring(0, 5);
        }
        if (!words.isEmpty() && words.get(words.size() - 1).matches("[A-Z]{2}")) state = words.remove(words.size() - 1);
        String rest = String.join(" ", words).replaceAll(",$", "").trim().toLowerCase(Locale.US);
        JSONArray places = StubServers.places();
        JSONObject inText = null, byState = null;
        for (int i = 0; i < places.length(); i++) {
            JSONObject pl = places.getJSONObject(i);
            if (zip != null && zip.equals(pl.optString("zip"))) return point(pl);
        }
        for (int i = 0; i < places.length(); i++) {
            JSONObject pl = places.getJSONObject(i);
            String city = pl.optString("city").toLowerCase(Locale.US);
            if (state != null && !state.equals(pl.optString("state"))) continue;
            if (city.isEmpty()) {
                if (state != null && byState == null) byState = pl;
            } else if (rest.equals(city) || rest.endsWith(" " + city)) {
                return point(pl);
            } else if (inText == null && (" " + rest + " ").contains(" " + city + " ")) {
                inText = pl;
            }
        }
        JSONObject found = inText != null ? inText : byState;
        return found == null ? null : point(found);
    }

    private static double[] point(JSONObject place) throws JSONException {
        return new double[] {place.getDouble("lat"), place.getDouble("lng")};
    }

    private static Reply image(URL url, String method) {
        if (!"/staticmap".equals(url.getPath())) return error(404);
        if (!"GET".equals(method) && !"HEAD".equals(method)) return error(405);
        String query = url.getQuery() == null ? "" : url.getQuery();
        String uid = StubServers.form(query).getOrDefault("uid", query);
        if ("GET".equals(method)) StubServers.imageDownloads.merge(uid, 1, Integer::sum);
        int h = uid.hashCode() * 0x9E3779B1;
        int rgb = ((64 + (h & 0x7f)) << 16) | ((64 + ((h >>> 8) & 0x7f)) << 8) | (64 + ((h >>> 16) & 0x7f));
        return new Reply(200, "image/png", png(64, 64, rgb), StubServers.imageLastModified);
    }

    /** A w x h RGB PNG of one colour with a dark 8x8 dot in the middle (the station). */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0); // filter type None
                    for (int x = 0; x < w; x++) {
                        int c = Math.abs(x - w / 2) < 4 && Math.abs(y - h / 2) < 4 ? 0x202020 : rgb;
                        z.write(c >> 16 & 255);
                        z.write(c >> 8 & 255);
                        z.write(c & 255);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[] {8, 2, 0, 0, 0}); // 8 bits, truecolour, deflate, no filter, no interlace
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static Reply json(Object value) {
        return new Reply(200, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8), 0);
    }

    private static Reply error(int code) {
        String page = "<html><body><h1>" + code + " " + message(code) + "</h1></body></html>";
        return new Reply(code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), 0);
    }

    private static String message(int code) {
        switch (code) {
            case 200: return "OK";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            default: return "Error";
        }
    }
}
