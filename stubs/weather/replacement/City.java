// Stand-in for the weather, city-lookup and authorization service that the app's SDK code calls
// and that cannot be reached here: the city table from cities.csv and lookups on it.
package weather.replacement;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.*;

/** A row of cities.csv; arrays hold {Chinese, English}. */
record City(String id, String[] name, String[] adm2, String[] adm1, String[] country, ZoneId tz, String latText,
        String lonText, double lat, double lon, int elev, double[] temp, double[] wet, int rank) {
    static final List<City> ALL = new ArrayList<>();
    static {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(City.class.getResourceAsStream("cities.csv"), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) {
                if (l.isBlank() || l.startsWith("#")) continue;
                String[] f = l.split(",", -1);
                boolean cn = f[8].isEmpty();
                ALL.add(new City(f[0], new String[]{f[1], f[2]}, new String[]{or(f[3], f[1]), or(f[4], f[2])},
                        new String[]{f[5], f[6]}, new String[]{cn ? "中国" : f[7], cn ? "China" : f[8]}, ZoneId.of(or(f[9], "Asia/Shanghai")),
                        f[10], f[11], Double.parseDouble(f[10]), Double.parseDouble(f[11]), Integer.parseInt(f[12]),
                        Arrays.stream(f[13].split(" ")).mapToDouble(Double::parseDouble).toArray(),
                        f[14].chars().mapToDouble(ch -> (ch - '0') / 10.0).toArray(), 10 + ALL.size() / 10 * 10)); // file order = prominence
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String or(String s, String dflt) { return s.isEmpty() ? dflt : s; }

    String name(boolean en) { return name[en ? 1 : 0]; }

    boolean china() { return "China".equals(country[1]); }

    static City byId(String id) { return ALL.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null); }

    /** Nearest by great-circle distance (largest cosine of the central angle). */
    static City nearest(double lat, double lon, boolean chinaOnly) {
        double a = Math.toRadians(lat);
        return ALL.stream().filter(c -> !chinaOnly || c.china()).max(Comparator.comparingDouble(c -> Math.sin(a) * Math.sin(Math.toRadians(c.lat))
                + Math.cos(a) * Math.cos(Math.toRadians(c.lat)) * Math.cos(Math.toRadians(lon - c.lon)))).orElse(null);
    }

    /** Cities whose id or a name equals (exact) or contains (fuzzy) the query, case-insensitive; best match first. */
    static List<City> find(String query, boolean exact) {
        String k = norm(query);
        return ALL.stream().filter(c -> score(c, k) < (exact ? 1 : 3)).sorted(Comparator.comparingInt(c -> score(c, k))).toList();
    }

    private static int score(City c, String k) {
        int s = c.id.equals(k) ? 0 : 3;
        for (String n : c.name) s = Math.min(s, norm(n).equals(k) ? 0 : norm(n).startsWith(k) ? 1 : norm(n).contains(k) ? 2 : 3);
        return k.isEmpty() ? 3 : s;
    }

    private static String norm(String s) { return s.toLowerCase(Locale.ROOT).replaceAll("[\\s'.-]", ""); }
}
