/*
 * Builds the chart once in the constructor from a Date through cn.6tail's Solar, Lunar and
 * EightChar. It turns each pillar's stem and branch name into a 0-based index with CalendarTables.
 * The analysis fields start as copies of those indices and are public, so callers can change them
 * without touching the chart. The getters keep returning names from the chart itself.
 */
package app.calendar.core.bazi;

import com.nlf.calendar.EightChar;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.util.Calendar;
import java.util.Date;

/**
 * The four pillars (year, month, day, hour) of a moment, as cn.6tail's EightChar gives them
 * with its default sect (year and month change at 立春 and the solar terms, the day at 00:00).
 * All indices are 0-based, so STEMS[i + 1] / BRANCHES[i + 1] is the name.
 */
public class FourPillars {
    public int yearStemIndex, yearBranchIndex, monthStemIndex, monthBranchIndex;
    public int dayStemIndex, dayBranchIndex, hourStemIndex, hourBranchIndex;
    /** The pillars the analysis reads; the same solar-term based year and month as above. */
    public int analysisYearStemIndex, analysisYearBranchIndex;
    public int analysisMonthStemIndex, analysisMonthBranchIndex;
    public int analysisDayBranchIndex;
    /** Day branch under cn.6tail's other sect (day changes at 23:00), read when mode == 2. */
    public int altDayBranchIndex;
    /** Set by the caller; null until then. */
    public PillarAnalyzer pillarAnalyzer;

    private final EightChar eightChar;

    public FourPillars(Date date) {
        // The picked wall-clock time in the device's zone, as the user chose it.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.MONTH is zero-based while Solar.fromYmdHms takes months 1..12, hence the + 1;
        // March is 2 here and is passed as 3.
        Lunar lunar = Solar.fromYmdHms(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)).getLunar();
        // Kept so that the getters and PillarAnalyzer read names straight from the library chart.
        eightChar = lunar.getEightChar();
        yearStemIndex = stem(eightChar.getYearGan());
        yearBranchIndex = branch(eightChar.getYearZhi());
        monthStemIndex = stem(eightChar.getMonthGan());
        monthBranchIndex = branch(eightChar.getMonthZhi());
        dayStemIndex = stem(eightChar.getDayGan());
        dayBranchIndex = branch(eightChar.getDayZhi());
        hourStemIndex = stem(eightChar.getTimeGan());
        hourBranchIndex = branch(eightChar.getTimeZhi());
        // These are copies, not links: later changes to them leave the eight indices above and the
        // chart as they were.
        analysisYearStemIndex = yearStemIndex;
        analysisYearBranchIndex = yearBranchIndex;
        analysisMonthStemIndex = monthStemIndex;
        analysisMonthBranchIndex = monthBranchIndex;
        analysisDayBranchIndex = dayBranchIndex;
        altDayBranchIndex = lunar.getDayZhiIndexExact();
    }

    /**
     * The map gives null for a name it does not hold, and unboxing that null to int throws
     * NullPointerException.
     */
    private static int stem(String s) { return CalendarTables.STEM_INDEX.get(s); }
    private static int branch(String b) { return CalendarTables.BRANCH_INDEX.get(b); }

    public String getYearPillar() { return eightChar.getYear(); }
    public String getMonthPillar() { return eightChar.getMonth(); }
    public String getHourPillar() { return eightChar.getTime(); }
    public String getMonthBranch() { return eightChar.getMonthZhi(); }
    public String getHourBranch() { return eightChar.getTimeZhi(); }
    /**
     * Package-private, so only classes in this package reach the library chart.
     */
    EightChar getEightChar() { return eightChar; }
}
