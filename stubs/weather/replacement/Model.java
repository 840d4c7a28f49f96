// Stand-in for the weather, city-lookup and authorization service that the app's SDK code calls
// and that cannot be reached here: weather, sun/moon, air quality and warnings computed from the
// climate baseline in cities.csv, deterministically from city, date and hour.
package weather.replacement;

import java.time.LocalDate;
import java.util.*;

final class Model {
    record Day(double tMax, double tMin, int codeDay, int codeNight, double precip, int humidity,
               int dirDay, double windDay, int dirNight, double windNight, double pressure) {}

    record Hour(double temp, int code, int dir, double wind, int humidity, int pop, double precip, double pressure, int cloud, double vis) {}

    static final Map<Integer, String[]> TEXT = new HashMap<>(); // code -> {zh, en}
    static {
        for (String s : ("100晴Sunny,101多云Cloudy,102少云Few Clouds,103晴间多云Partly Cloudy,104阴Overcast,150晴Clear,151多云Cloudy,"
                + "152少云Few Clouds,153晴间多云Partly Cloudy,300阵雨Shower Rain,301强阵雨Heavy Shower Rain,302雷阵雨Thundershower,"
                + "305小雨Light Rain,306中雨Moderate Rain,307大雨Heavy Rain,310暴雨Storm,311大暴雨Heavy Storm,350阵雨Shower Rain,"
                + "351强阵雨Heavy Shower Rain,400小雪Light Snow,401中雪Moderate Snow,402大雪Heavy Snow,403暴雪Snowstorm,404雨夹雪Sleet,"
                + "406阵雨夹雪Rain And Snow Showers,407阵雪Snow Flurry,456阵雨夹雪Rain And Snow Showers,457阵雪Snow Flurry,501雾Foggy,"
                + "502霾Haze,900热Hot,901冷Cold,999未知Unknown").split(",")) {
            int i = 3;
            while (s.charAt(i) > 127) i++;
            TEXT.put(Integer.valueOf(s.substring(0, 3)), new String[]{s.substring(3, i), s.substring(i)});
        }
    }

    static String text(int code, boolean en) { return TEXT.getOrDefault(code, TEXT.get(999))[en ? 1 : 0]; }

    static String pick(String list, int i, boolean en) { return list.split("/")[en ? 1 : 0].split(",")[i]; }

    static String dir(int deg, boolean en) {
        return pick("北风,东北风,东风,东南风,南风,西南风,西风,西北风/North,Northeast,East,Southeast,South,Southwest,West,Northwest",
                (int) Math.round(deg / 45.0) % 8, en);
    }

    static int scale(double kmh) { // Beaufort
        int s = 0;
        for (int t : new int[]{1, 6, 12, 20, 29, 39, 50, 62, 75, 89, 103, 118}) if (kmh >= t) s++;
        return s;
    }

    /** Uniform [0,1) from (city, date, salt). */
    static double rnd(City c, LocalDate d, int salt) {
        long z = c.id().hashCode() * 0x9E3779B97F4A7C15L + d.toEpochDay() * 0xBF58476D1CE4E5B9L + salt * 0x94D049BB133111EBL;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return ((z ^ (z >>> 31)) >>> 11) * 0x1.0p-53;
    }

    /** Monthly value interpolated to the day (values sit mid-month). */
    static double seasonal(double[] a, LocalDate d) {
        double x = d.getMonthValue() - 1.5 + (d.getDayOfMonth() - .5) / d.lengthOfMonth(), f = x - Math.floor(x);
        int i = (int) Math.floor(x) + 12;
        return a[i % 12] * (1 - f) + a[(i + 1) % 12] * f;
    }

    static boolean wet(int code) { return code >= 300 && code < 500; }

    static boolean winter(LocalDate d) { return d.getMonthValue() >= 11 || d.getMonthValue() <= 2; }

    static int night(int code) {
        return code == 100 || code >= 900 ? 150 : code > 100 && code < 104 || code == 300 || code == 301 || code == 406 || code == 407 ? code + 50 : code;
    }

    /** Daily precipitation (mm) typical of a code; r in [0,1) picks within the band. */
    static double amount(int code, double r) {
        return switch (code == 350 || code == 351 || code == 456 || code == 457 ? code - 50 : code) {
            case 300, 305 -> 1 + 8 * r; case 301 -> 8 + 12 * r; case 302 -> 3 + 12 * r; case 306 -> 10 + 14 * r; case 307 -> 25 + 24 * r;
            case 310 -> 50 + 49 * r; case 311 -> 100 + 100 * r; case 400, 407 -> .5 + 2 * r; case 401 -> 2.5 + 2.5 * r;
            case 402 -> 5 + 5 * r; case 403 -> 10 + 10 * r; case 404, 406 -> 1 + 4 * r; default -> 0;
        };
    }

    /** Rain below the wet share, snow under freezing, else fog/haze sometimes, else cloud cover. */
    static int condition(City c, LocalDate d, double t, double wetShare, int salt) {
        double u = rnd(c, d, salt), v = rnd(c, d, salt + 1);
        if (u < wetShare) {
            if (t < -1.5) return v < .3 ? 407 : v < .7 ? 400 : v < .88 ? 401 : v < .97 ? 402 : 403;
            if (t < 1.5) return v < .5 ? 404 : 406;
            if (t > 18 && v < .35) return v < .2 ? 300 : v < .28 ? 302 : 301;
            return v < .5 ? 305 : v < .78 ? 306 : v < .92 ? 307 : v < .98 ? 310 : 311;
        }
        if (rnd(c, d, salt + 2) < .03 + (wetShare > .3 ? .03 : 0) + (c.china() && c.lat() >= 32 && winter(d) ? .15 : 0))
            return wetShare > .3 && t > 0 ? 501 : 502;
        int code = new int[]{100, 102, 103, 101, 104}[(int) Math.min(4, v * (3 + 4 * wetShare))];
        return code == 100 && t >= 33 ? 900 : code == 100 && t <= -25 ? 901 : code;
    }

    static Day day(City c, LocalDate d) {
        double ws = seasonal(c.wet(), d), t = seasonal(c.temp(), d) // day-to-day spread shrinks towards the tropics
                + (rnd(c, d, 1) + rnd(c, d, 2) + rnd(c, d, 3) - 1.5) * 4 * Math.min(1, .35 + Math.abs(c.lat()) / 40);
        int cd = condition(c, d, t, ws, 10), cn = night(condition(c, d, t - 3, ws, 20));
        boolean rain = wet(cd) || wet(cn), fog = cd >= 500 && cd < 900;
        double range = Math.max(3, 11 - 6 * ws + c.elev() / 800.0 - (wet(cd) ? 4 : fog ? 2 : 0));
        double wind = 5 + rnd(c, d, 7) * 15 + (c.lat() > 35 && winter(d) ? 5 : 0) + (cd == 302 || cd == 310 || cd == 311 || cd == 403 ? 10 : 0);
        return new Day(t + range / 2, t - range / 2, cd, cn, (amount(cd, rnd(c, d, 4)) + amount(cn, rnd(c, d, 5))) / 2,
                (int) Math.min(100, 25 + 50 * ws + (rain ? 20 : 0) + (fog ? 25 : 0) + rnd(c, d, 6) * 10), (int) (rnd(c, d, 8) * 360), wind,
                (int) (rnd(c, d, 9) * 360), wind * (.55 + .3 * rnd(c, d, 11)),
                1013 * Math.exp(-c.elev() / 8400.0) + (15 - t) * .4 - (rain ? 5 : 0) + rnd(c, d, 12) * 6 - 3);
    }

    private static double blend(double a, double b, double f) { return a + (b - a) * (1 - Math.cos(Math.PI * f)) / 2; }

    /** Temperature at local hour h: minimum near 05:00, maximum near 14:00. */
    static double tempAt(City c, LocalDate d, double h) {
        Day x = day(c, d);
        return h < 5 ? blend(day(c, d.minusDays(1)).tMax(), x.tMin(), (h + 10) / 15)
                : h <= 14 ? blend(x.tMin(), x.tMax(), (h - 5) / 9) : blend(x.tMax(), day(c, d.plusDays(1)).tMin(), (h - 14) / 15);
    }

    /** Hour h of date d; on wet days about two hours in three bring precipitation, the others are overcast. */
    static Hour hour(City c, LocalDate d, int h) {
        Day x = day(c, d);
        boolean night = h < 6 || h >= 20;
        int code = night ? x.codeNight() : x.codeDay(), pop;
        double r = rnd(c, d, 100 + h), precip = 0, temp = tempAt(c, d, h);
        if (!wet(code)) pop = (int) (seasonal(c.wet(), d) * 30 * r);
        else if (r < .65) {
            precip = amount(code, rnd(c, d, 130 + h)) / 15;
            pop = 60 + (int) (r * 55);
        } else {
            code = 104;
            pop = 30 + (int) ((r - .65) * 50);
        }
        int hum = (int) Math.max(5, Math.min(100, x.humidity() + ((x.tMax() + x.tMin()) / 2 - temp) * 2.5 + (precip > 0 ? 10 : 0)));
        return new Hour(temp, code, ((night ? x.dirNight() : x.dirDay()) + (int) (rnd(c, d, 160 + h) * 40) + 340) % 360,
                (night ? x.windNight() : x.windDay()) * (.75 + .5 * rnd(c, d, 190 + h)), hum, pop, precip,
                x.pressure() + Math.cos(Math.PI * (h - 10) / 6), cloud(code, rnd(c, d, 220 + h)), vis(code, rnd(c, d, 250 + h)));
    }

    static int cloud(int code, double r) {
        int k = code % 50;
        return (int) (r * 15) + (code >= 900 || code < 200 && k == 0 ? 0 : code > 200 || k == 4 ? 85 : k == 2 ? 15 : k == 3 ? 35 : 60);
    }

    static double vis(int code, double r) {
        return code == 501 ? .5 + r : code == 502 ? 2 + 3 * r : code >= 400 && code < 500 ? 1 + 4 * r
                : code >= 307 && code < 350 ? 3 + 4 * r : wet(code) ? 6 + 6 * r : code == 104 ? 12 + 8 * r : 20 + 15 * r;
    }

    static double feels(double t, int hum, double kmh) { // apparent temperature (Steadman)
        return t + .33 * hum / 100 * 6.105 * Math.exp(17.27 * t / (237.7 + t)) - .7 * kmh / 3.6 - 4;
    }

    static double dew(double t, int hum) { // Magnus
        double g = Math.log(Math.max(hum, 1) / 100.0) + 17.62 * t / (243.12 + t);
        return 243.12 * g / (17.62 - g);
    }

    private static double decl(LocalDate d) { return 23.44 * Math.sin(2 * Math.PI * (284 + d.getDayOfYear()) / 365.0); }

    static int uv(City c, LocalDate d, int cloud) {
        double s = Math.max(0, Math.cos(Math.toRadians(c.lat() - decl(d))));
        return (int) Math.round(12.5 * Math.pow(s, 2.5) * (1 - .75 * cloud / 100) * (1 + c.elev() / 8000.0));
    }

    /** Local sunrise and sunset in decimal hours, null in polar day/night. */
    static double[] sun(City c, LocalDate d) {
        double b = 2 * Math.PI * (d.getDayOfYear() - 81) / 364, eot = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
        double noon = 12 - c.lon() / 15 + c.tz().getRules().getOffset(d.atTime(12, 0).atZone(c.tz()).toInstant()).getTotalSeconds() / 3600.0 - eot / 60;
        double p = Math.toRadians(c.lat()), e = Math.toRadians(decl(d));
        double cw = (Math.sin(Math.toRadians(-.833)) - Math.sin(p) * Math.sin(e)) / (Math.cos(p) * Math.cos(e));
        return Math.abs(cw) > 1 ? null : new double[]{noon - Math.toDegrees(Math.acos(cw)) / 15, noon + Math.toDegrees(Math.acos(cw)) / 15};
    }

    /** Days since new moon (reference 2000-01-06 18:14 UTC) at noon. */
    static double moonAge(LocalDate d) { return ((d.toEpochDay() + .5 - 10962.76) % 29.530589 + 29.530589) % 29.530589; }

    static String moonPhase(LocalDate d, boolean en) {
        return pick("新月,蛾眉月,上弦月,盈凸月,满月,亏凸月,下弦月,残月/New Moon,Waxing Crescent,First Quarter,Waxing Gibbous,"
                + "Full Moon,Waning Gibbous,Last Quarter,Waning Crescent", (int) Math.floor(moonAge(d) / 29.530589 * 8 + .5) % 8, en);
    }

    /** Worse in Chinese cities, northern Chinese winters, fog/haze and summer sun; rain and wind clean up. */
    static int aqi(City c, LocalDate d, int h) {
        Day x = day(c, d);
        int m = d.getMonthValue(), cd = x.codeDay(), cn = x.codeNight();
        double a = 25 + rnd(c, d, 300) * 35 + (c.china() ? 20 : 0) + (c.china() && c.lat() >= 32 && winter(d) ? 50 : 0)
                + (cd == 502 || cn == 502 ? 90 : cd == 501 || cn == 501 ? 30 : 0) + (m >= 5 && m <= 9 && cd < 300 ? 20 : 0);
        a = (a * (wet(cd) || wet(cn) ? .6 : 1) - x.windDay() * .8) * (1 + .15 * Math.cos(2 * Math.PI * (h - 8) / 24));
        return (int) Math.max(8, Math.min(450, a));
    }

    /** aqi, level, category, primary, pm10, pm2p5, no2, so2, co, o3 */
    static List<String> air(City c, LocalDate d, int aqi, boolean en) {
        int level = aqi <= 50 ? 1 : aqi <= 100 ? 2 : aqi <= 150 ? 3 : aqi <= 200 ? 4 : aqi <= 300 ? 5 : 6, m = d.getMonthValue();
        String p = aqi <= 50 ? "NA" : m >= 5 && m <= 9 && day(c, d).codeDay() < 300 ? "O3" : seasonal(c.wet(), d) < .1 ? "PM10" : "PM2.5";
        return List.of("" + aqi, "" + level, pick("优,良,轻度污染,中度污染,重度污染,严重污染/Excellent,Good,Lightly Polluted,"
                        + "Moderately Polluted,Heavily Polluted,Severely Polluted", level - 1, en), p, "" + Math.round(aqi * (p.equals("PM10") ? 1.5 : 1)),
                "" + Math.round(aqi * (p.equals("PM2.5") ? .75 : .45)), "" + Math.round(8 + aqi * .3), "" + Math.round(3 + aqi * .04),
                String.format(Locale.ROOT, "%.1f", .3 + aqi * .005), "" + Math.round(p.equals("O3") ? aqi * 1.6 : 30 + aqi * .2));
    }

    /** Warnings for date d, each {type, name, text, level 0..3 = blue..red}, by thresholds on the computed day. */
    static List<Object[]> warnings(City c, LocalDate d, boolean en) {
        Day x = day(c, d);
        List<Object[]> w = new ArrayList<>();
        long hi = Math.round(x.tMax()), lo = Math.round(x.tMin());
        int rain = -1, snow = -1;
        for (int k : new int[]{x.codeDay(), x.codeNight()}) {
            if (k == 307 || k == 310 || k == 311) rain = Math.max(rain, k == 307 ? 0 : k - 309);
            if (k == 402 || k == 403) snow = Math.max(snow, k - 402);
        }
        if (hi >= 35) w.add(warn(0, hi >= 40 ? 3 : hi >= 37 ? 2 : 1, hi, en));
        if (lo <= -15) w.add(warn(1, lo <= -35 ? 2 : lo <= -25 ? 1 : 0, lo, en));
        if (rain >= 0) w.add(warn(2, rain, text(rain == 0 ? 307 : 309 + rain, en), en));
        if (snow >= 0) w.add(warn(3, snow, text(402 + snow, en), en));
        for (int f = 501; f <= 502; f++) if (x.codeDay() == f || x.codeNight() == f) w.add(warn(f - 497, 1, text(f, en), en));
        return w;
    }

    private static Object[] warn(int type, int level, Object value, boolean en) {
        return new Object[]{"" + (1001 + type), pick("高温,寒潮,暴雨,暴雪,大雾,霾/High Temperature,Cold Wave,Rainstorm,Snowstorm,Fog,Haze", type, en),
                String.format(pick("预计今天最高气温将达%s℃，请注意防暑降温。,预计今天最低气温将降至%s℃，请注意防寒保暖。,预计今天有%s，请注意防范积涝。,"
                        + "预计今天有%s，请注意道路结冰。,预计今天有%s，能见度低，请注意交通安全。,预计今天有%s，请减少户外活动。/"
                        + "The maximum temperature today is expected to reach %s°C.,The minimum temperature today is expected to fall to %s°C.,"
                        + "%s is expected today; beware of flooding.,%s is expected today; beware of icy roads.,"
                        + "%s is expected today with low visibility.,%s is expected today; limit outdoor activity.", type, en), value), level};
    }
}
