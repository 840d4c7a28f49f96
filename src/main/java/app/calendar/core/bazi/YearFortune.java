/*
 * Keeps only the gan-zhi name of one LiuNian, read once when built, and returns it unchanged.
 */
package app.calendar.core.bazi;

import com.nlf.calendar.eightchar.LiuNian;

/** One year within a luck period (cn.6tail LiuNian). */
public class YearFortune {
    private final String pillar;

    YearFortune(LiuNian liuNian) {
        pillar = liuNian.getGanZhi();
    }

    public String getPillar() { return pillar; }
}
