/*
 * Wraps one DaYun entry of LuckStartInfo; start year and age are read once, while the pillar and
 * years come from the library on each call.
 */
package app.calendar.core.bazi;

import com.nlf.calendar.eightchar.DaYun;
import com.nlf.calendar.eightchar.LiuNian;

/** One ten-year luck period (cn.6tail DaYun); period 0 precedes the start and has no pillar. */
public class LuckPeriod {
    public final int startYear, startAge;
    private final DaYun daYun;

    /**
     * i indexes info.periods, so it must lie in 0..periods.length - 1 or the array access throws.
     */
    public LuckPeriod(LuckStartInfo info, int i) {
        daYun = info.periods[i];
        startYear = daYun.getStartYear();
        startAge = daYun.getStartAge();
    }

    public String getPillar() { return daYun.getGanZhi(); }

    /** The years of this period, in order. */
    public YearFortune[] getYearFortunes() {
        LiuNian[] years = daYun.getLiuNian();
        YearFortune[] out = new YearFortune[years.length];
        for (int i = 0; i < years.length; i++) out[i] = new YearFortune(years[i]);
        return out;
    }
}
