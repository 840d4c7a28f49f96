// Stand-in for the weather, city-lookup and authorization service that the app's SDK code calls
// and that cannot be reached here: the city table (read from cities.csv) and the lookups on it.
package weather.replacement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** One row of cities.csv; two-element arrays hold {Chinese, English}. */
record City(String id, String[] name, String[] adm2, String[] adm1, String[] country, ZoneId tz,
        String latText, String lonText, double lat, double lon, int elev, double[] temp, double[] wet, int rank) {

    static final List<City> ALL = load();

    String name(boolean en) { return name[en ? 1 : 0]; }

    boolean china() { return "China".equals(country[1]); }

    private static List<City> load() {
        List<City> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                City.class.getResourceAsStream("cities.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split(",", -1);
                out.add(new City(f[0], new String[]{f[1], f[2]},
                        new String[]{f[3].isEmpty() ? f[1] : f[3], f[4].isEmpty() ? f[2] : f[4]},
                        new String[]{f[5], f[6]}, new String[]{f[7], f[8]}, ZoneId.of(f[9]), f[10], f[11],
                        Double.parseDouble(f[10]), Double.parseDouble(f[11]), Integer.parseInt(f[12]),
                        Arrays.stream(f[13].trim().split(" +")).mapToDouble(Double::parseDouble).toArray(),
                        f[14].chars().mapToDouble(ch -> (ch - '0') / 10.0).toArray(),
                        10 + out.size() / 10 * 10)); // the file lists cities roughly by prominence
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return List.copyOf(out);
    }

    static City byId(String id) {
        return ALL.stream().filter(c -> c.id.equals(id.trim())).findFirst().orElse(null);
    }

    /** Nearest city by great-circle distance, optionally only cities in China. */
    static City nearest(double lat, double lon, boolean chinaOnly) {
        return ALL.stream().filter(c -> !chinaOnly || c.china())
                .min(Comparator.comparingDouble(c -> -(Math.sin(Math.toRadians(lat)) * Math.sin(Math.toRadians(c.lat))
                        + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(c.lat)) * Math.cos(Math.toRadians(lon - c.lon)))))
                .orElse(null);
    }

    /** Cities whose Chinese or English name (or id) equals, or for fuzzy contains, the query; best first. */
    static List<City> find(String query, boolean exact) {
        String k = norm(query);
        return ALL.stream().filter(c -> score(c, k) < (exact ? 1 : 3))
                .sorted(Comparator.comparingInt(c -> score(c, k))).toList();
    }

    private static int score(City c, String k) {
        int s = c.id.equals(k) ? 0 : 3;
        for (String n : c.name) {
            String m = norm(n);
            s = Math.min(s, m.equals(k) ? 0 : m.startsWith(k) ? 1 : m.contains(k) ? 2 : 3);
        }
        return k.isEmpty() ? 3 : s;
    }

    private static String norm(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[\\s'\u2019.-]", "");
    }
}
