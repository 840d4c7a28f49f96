/*
 * Builds FourPillars and PillarAnalyzer charts for 2001-02-03 at chosen hours and compares each
 * derived value with the EightChar and Yun objects of the com.nlf.calendar library for the same
 * moment. Pillars, ten gods, hidden stems, growth stages, na yin, conception pillar, palaces and
 * luck periods are each compared as lists, so one assertion covers all four pillars. The pillar
 * index fields start at 0, while STEMS and BRANCHES are read one slot further on, which is why
 * every lookup adds 1.
 */
package app.calendar.core.bazi;

import static app.calendar.core.bazi.CalendarTables.*;
import static app.calendar.core.bazi.PillarAnalyzer.*;
import static org.junit.Assert.assertEquals;

import com.nlf.calendar.*;
import com.nlf.calendar.eightchar.*;
import java.util.*;
import org.junit.Test;

/** Charts built as ThirdFragment does, checked against cn.6tail. */
public class FourPillarsTest {
    // 2001-02-03 (before 立春, day 丁), the device's wall clock
    static Date at(int h) {
        // getInstance uses the default time zone, and month 1 is February; milliseconds are left
        // as they are.
        Calendar c = Calendar.getInstance();
        c.set(2001, 1, 3, h, 0, 0);
        return c.getTime();
    }

    /**
     * Solar months are 1-based, so this is the same day and hour as at(h).
     */
    static EightChar ref(int h) { return Solar.fromYmdHms(2001, 2, 3, h, 0, 0).getLunar().getEightChar(); }

    static PillarAnalyzer chart(int h) {
        FourPillars p = new FourPillars(at(h));
        // The analyzer is stored back on the chart before it is returned, so the chart and its
        // analyzer point at each other.
        return p.pillarAnalyzer = new PillarAnalyzer(p);
    }

    /**
     * Returns a mutable list, because the luck test appends yearly pillars to it.
     */
    static List<Object> l(Object... o) { return new ArrayList<>(Arrays.asList(o)); }

    /**
     * Example: indices 6 and 4 read STEMS[7] and BRANCHES[5].
     */
    static String gz(int s, int b) { return STEMS[s + 1] + BRANCHES[b + 1]; }

    @Test public void chartMatchesEightChar() {
        EightChar e = ref(22);
        PillarAnalyzer a = chart(22);
        FourPillars p = a.pillars;
        Map<String, String> god = TEN_GODS, ny = NA_YIN;
        Map<String, List<String>> hid = HIDDEN_STEMS;
        String dm = a.getDayStem(), mb = p.getMonthBranch(), db = a.getDayBranch(), hb = p.getHourBranch();
        // Pins the reference chart itself, so a change in the library shows up here and not as a
        // mismatch further down.
        assertEquals("庚辰 己丑 丁酉 辛亥", e.toString());
        assertEquals(l(e.getYear(), e.getMonth(), e.getDay(), e.getTime()), l(gz(p.yearStemIndex, p.yearBranchIndex),
                gz(p.monthStemIndex, p.monthBranchIndex), gz(p.dayStemIndex, p.dayBranchIndex), p.getHourPillar()));
        // Ten-god keys are the day stem followed by the other stem; year and month use the
        // analysis indices.
        assertEquals(l(e.getYearShiShenGan(), e.getMonthShiShenGan(), e.getTimeShiShenGan()),
                l(god.get(dm + STEMS[p.analysisYearStemIndex + 1]), god.get(dm + STEMS[p.analysisMonthStemIndex + 1]),
                        god.get(dm + STEMS[p.hourStemIndex + 1])));
        assertEquals(l(e.getYearShiShenZhi(), e.getMonthShiShenZhi(), e.getDayShiShenZhi(), e.getTimeShiShenZhi()),
                l(a.getYearBranchTenGods(), a.getBranchTenGods(mb), a.getBranchTenGods(db), a.getBranchTenGods(hb)));
        assertEquals(l(e.getYearHideGan(), e.getMonthHideGan(), e.getDayHideGan(), e.getTimeHideGan()),
                l(hid.get(BRANCHES[p.analysisYearBranchIndex + 1]), hid.get(mb), hid.get(db), hid.get(hb)));
        assertEquals(l(e.getYearDiShi(), e.getMonthDiShi(), e.getDayDiShi(), e.getTimeDiShi()),
                l(a.getStage(p.analysisYearBranchIndex), a.getStage(p.analysisMonthBranchIndex),
                        a.getStage(p.analysisDayBranchIndex), a.getStage(p.hourBranchIndex)));
        // t is the conception pillar, m the life palace and s the body palace; each is checked
        // together with its na yin.
        String t = a.getConceptionPillar(), m = a.getLifePalace(), s = a.getBodyPalace();
        assertEquals(l(e.getYearNaYin(), e.getMonthNaYin(), e.getDayNaYin(), e.getTimeNaYin(), e.getTaiYuan(),
                        e.getTaiYuanNaYin(), e.getMingGong(), e.getMingGongNaYin(), e.getShenGong(),
                        e.getShenGongNaYin()),
                l(ny.get(p.getYearPillar()), ny.get(p.getMonthPillar()), ny.get(a.getDayPillar()),
                        ny.get(p.getHourPillar()), t, ny.get(t), m, ny.get(m), s, ny.get(s)));
    }

    @Test public void yinDayStemStagesRunBackwardsOnAllBranches() {
        // Each even hour falls in a different two-hour branch, so twelve steps cover every branch.
        for (int h = 0; h < 24; h += 2) { // all twelve hour branches under day stem 丁
            PillarAnalyzer a = chart(h);
            String b = a.pillars.getHourBranch(), want = ref(h).getTimeDiShi();
            // Counts from 丁's STAGE_START, stepping backwards by the branch index when 丁's
            // STEM_INDEX is odd and forwards when it is even.
            int st = STAGE_START.get("丁") + (STEM_INDEX.get("丁") % 2 != 0 ? -1 : 1) * BRANCH_INDEX.get(b);
            // Wraps the stage into 0..11; for example, -3 becomes 9 and 13 becomes 1.
            st = st >= 12 ? st - 12 : st < 0 ? st + 12 : st; // ThirdFragment's arithmetic
            assertEquals(l("丁", want, want), l(a.getDayStem(), a.getStage(a.pillars.hourBranchIndex), STAGE_NAMES[st]));
        }
    }

    @Test public void luckMatchesDaYunForBothGenders() {
        for (int g = 0; g <= 1; g++) {
            Yun yun = ref(22).getYun(g);
            // For this year, Yun runs forward only when g is 1.
            assertEquals(g == 1, yun.isForward()); // yang year
            DaYun[] dy = yun.getDaYun();
            Solar st = yun.getStartSolar();
            LuckStartInfo info = new LuckStartInfo(chart(22), g);
            assertEquals(l(st.getYear(), st.getMonth(), st.getDay()),
                    l(info.startYear, info.startMonth, info.startDay));
            // Compares the first ten luck periods, each with its pillar, start year and start age.
            for (int i = 0; i < 10; i++) {
                LuckPeriod lp = new LuckPeriod(info, i);
                List<Object> want = l(dy[i].getGanZhi(), dy[i].getStartYear(), dy[i].getStartAge());
                List<Object> got = l(lp.getPillar(), lp.startYear, lp.startAge);
                // The yearly pillars are appended to both lists, so any difference in order or
                // count fails the same assertion.
                for (LiuNian n : dy[i].getLiuNian()) want.add(n.getGanZhi());
                for (YearFortune y : lp.getYearFortunes()) got.add(y.getPillar());
                assertEquals(want, got);
            }
        }
    }
}
