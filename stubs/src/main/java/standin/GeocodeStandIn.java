/*
 * Answers geocode-server requests from the work orders held in the shared store: each request
 * first takes a snapshot of their addresses under the store's lock, then serves the service
 * description, suggestions or address candidates from that snapshot. A suggestion's magicKey is
 * its work order id, and findAddressCandidates keeps a key's address only when SingleLine equals
 * that address's label.
 */
package standin;

/*
 * Stand-in for the world geocoding service that the map's address search asks (a geocode server's
 * REST API, here /geocode/arcgis/rest/services/World/GeocodeServer): suggests and finds the
 * addresses of the work orders the data server holds, each at its work order's location, nearest
 * to the asked location first. It offers no reverse geocoding. The map SDK stand-in's LocatorTask
 * is pointed at it by the system property arcgisruntime.worldGeocoder.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GeocodeStandIn implements HttpHandler {

    private static final String SERVICE = "arcgis/rest/services/World/GeocodeServer";
    private static final Pattern POINT = Pattern.compile("(?:(\\d+);)?\\s*POINT\\s*\\(\\s*(\\S+)\\s+(\\S+)\\s*\\)", Pattern.CASE_INSENSITIVE);

    private final Store store;

    GeocodeStandIn(Store store) {
        this.store = store;
    }

    /** A work order's address: its label and its location in WGS84. */
    private static final class Address {
        final long workOrderId;
        final String label;
        final double x;
        final double y;
        final JsonNode fields;

        Address(long workOrderId, String label, double x, double y, JsonNode fields) {
            this.workOrderId = workOrderId;
            this.label = label;
            this.x = x;
            this.y = y;
            this.fields = fields;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String rest = Web.rest(ex);
            Map<String, String> q = Web.form(ex);
            List<Address> addresses;
            synchronized (store) {
                addresses = addresses();
            }
            if (rest.equals(SERVICE)) {
                ObjectNode info = Web.object();
                info.put("currentVersion", 10.91);
                info.put("serviceDescription", "Addresses of the organisation's work orders");
                // Only Geocode and Suggest are offered, and any other operation, such as
                // reverseGeocode, which the public World GeocodeServer offers, gets the error body
                // below.
                info.put("capabilities", "Geocode,Suggest");
                info.putObject("spatialReference").put("wkid", 4326).put("latestWkid", 4326);
                info.putObject("singleLineAddressField").put("name", "SingleLine").put("type", "esriFieldTypeString");
                Web.json(ex, 200, info);
            } else if (rest.equals(SERVICE + "/suggest")) {
                ObjectNode reply = Web.object();
                ArrayNode suggestions = reply.putArray("suggestions");
                for (Address a : matching(addresses, q.getOrDefault("text", ""), q.get("location"), limit(q.get("maxSuggestions"), 5))) {
                    suggestions.addObject().put("text", a.label).put("magicKey", String.valueOf(a.workOrderId)).put("isCollection", false);
                }
                Web.json(ex, 200, reply);
            } else if (rest.equals(SERVICE + "/findAddressCandidates")) {
                Web.json(ex, 200, candidates(addresses, q));
            } else {
                ObjectNode error = Web.object();
                error.putObject("error").put("code", 400).put("message", "Unable to complete operation.")
                        .putArray("details").add("The requested operation is not supported by this service.");
                Web.json(ex, 200, error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Web.json(ex, 500, Web.error(e.toString()));
        }
    }

    /** The addresses of the work orders held now that have a point location. */
    private List<Address> addresses() {
        List<Address> result = new ArrayList<>();
        for (ObjectNode wo : store.workOrders.values()) {
            JsonNode address = wo.path("address");
            Matcher m = POINT.matcher(wo.path("geometry").asText(""));
            if (!address.isObject() || !m.find()) continue;
            List<String> parts = new ArrayList<>();
            for (String field : new String[]{"address1", "address2", "city", "postCode"}) {
                String part = address.path(field).asText("").trim();
                if (!part.isEmpty()) parts.add(part);
            }
            if (parts.isEmpty()) continue;
            double[] p = wgs84(m.group(1), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)));
            result.add(new Address(wo.path("id").asLong(), String.join(", ", parts), p[0], p[1], address));
        }
        return result;
    }

    /** Addresses whose label holds every word of the text as the start of one of its words, nearest to location first. */
    private static List<Address> matching(List<Address> addresses, String text, String location, int limit) {
        String[] words = text.toLowerCase(Locale.ROOT).split("[\\s,]+");
        List<Address> result = new ArrayList<>();
        for (Address a : addresses) {
            String label = " " + a.label.toLowerCase(Locale.ROOT).replace(",", " ");
            boolean all = true;
            for (String w : words) all &= w.isEmpty() || label.contains(" " + w);
            if (all && result.stream().noneMatch(r -> r.label.equals(a.label))) result.add(a);
        }
        if (location != null && location.contains(",")) {
            String[] xy = location.split(",");
            double x = Double.parseDouble(xy[0].trim()), y = Double.parseDouble(xy[1].trim());
            result.sort(Comparator.comparingDouble(a -> Math.hypot(a.x - x, a.y - y)));
        }
        return result.subList(0, Math.min(limit, result.size()));
    }

    /** findAddressCandidates: the suggested address of a magic key, otherwise the addresses matching the single line. */
    private static ObjectNode candidates(List<Address> addresses, Map<String, String> q) {
        String text = q.getOrDefault("SingleLine", "");
        List<Address> found = new ArrayList<>();
        for (Address a : addresses) {
            if (String.valueOf(a.workOrderId).equals(q.get("magicKey")) && a.label.equals(text)) found.add(a);
        }
        if (found.isEmpty()) found = matching(addresses, text, q.get("location"), limit(q.get("maxLocations"), 50));
        int outSr = limit(q.get("outSR"), 4326);
        boolean mercator = outSr == 3857 || outSr == 102100;
        ObjectNode reply = Web.object();
        reply.putObject("spatialReference").put("wkid", mercator ? 102100 : 4326).put("latestWkid", mercator ? 3857 : 4326);
        ArrayNode candidates = reply.putArray("candidates");
        for (Address a : found) {
            double[] p = mercator ? mercator(a.x, a.y) : new double[]{a.x, a.y};
            ObjectNode c = candidates.addObject();
            c.put("address", a.label);
            c.putObject("location").put("x", p[0]).put("y", p[1]);
            // Scores here are only 100, for a label equal to the text ignoring case, or 90
            // otherwise, whereas the public service scores each candidate anywhere from 0 to 100.
            c.put("score", a.label.equalsIgnoreCase(text) ? 100 : 90);
            // These attributes are the same fixed set whatever outFields asks for, while the
            // public service returns the fields that outFields names.
            ObjectNode attributes = c.putObject("attributes");
            attributes.put("Match_addr", a.label);
            attributes.put("LongLabel", a.label);
            attributes.put("ShortLabel", a.fields.path("address1").asText(a.label));
            attributes.put("Addr_type", "StreetAddress");
            attributes.put("City", a.fields.path("city").asText(""));
            attributes.put("Region", a.fields.path("county").asText(""));
            attributes.put("Postal", a.fields.path("postCode").asText(""));
            attributes.put("X", a.x);
            attributes.put("Y", a.y);
        }
        return reply;
    }

    private static int limit(String value, int fallback) {
        try {
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A point in WGS84 from one given with the spatial reference id of its WKT (WGS84 when none, or Web Mercator). */
    private static double[] wgs84(String wkid, double x, double y) {
        if (!"3857".equals(wkid) && !"102100".equals(wkid)) return new double[]{x, y};
        return new double[]{Math.toDegrees(x / 6378137.0), Math.toDegrees(2 * Math.atan(Math.exp(y / 6378137.0)) - Math.PI / 2)};
    }

    static double[] mercator(double lon, double lat) {
        return new double[]{Math.toRadians(lon) * 6378137.0, Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * 6378137.0};
    }
}
