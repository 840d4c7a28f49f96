/*
 * Reads cn.6tail's Yun from the analyzer's chart once and keeps its start date and its DaYun
 * array, which LuckPeriod then indexes.
 */
package app.calendar.core.bazi;

import com.nlf.calendar.Solar;
import com.nlf.calendar.eightchar.DaYun;
import com.nlf.calendar.eightchar.Yun;

/** When the luck periods start (cn.6tail Yun) for a chart and gender (1 male, 0 female). */
public class LuckStartInfo {
    /** Solar date the first luck period starts. */
    public final int startYear, startMonth, startDay;
    /** cn.6tail's ten periods; index 0 is the time before luck starts. */
    final DaYun[] periods;

    public LuckStartInfo(PillarAnalyzer analyzer, int gender) {
        // Reaches the chart through analyzer.pillars, so that field must be set; gender is passed
        // to getYun unchanged.
        Yun yun = analyzer.pillars.getEightChar().getYun(gender);
        Solar start = yun.getStartSolar();
        startYear = start.getYear();
        startMonth = start.getMonth();
        startDay = start.getDay();
        periods = yun.getDaYun();
    }
}
