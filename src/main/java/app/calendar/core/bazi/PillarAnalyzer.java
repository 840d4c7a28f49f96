/*
 * Reads values relative to the day stem from the FourPillars chart it holds. Names come straight
 * from cn.6tail's EightChar, and ten gods come from CalendarTables lookups keyed by the day stem
 * plus the other stem. Twelve stages come from STAGE_START, stepped forward or backward by the
 * stem's yin or yang. Every reading goes through pillars on each call, so reassigning pillars
 * changes later results.
 */
package app.calendar.core.bazi;

import com.nlf.calendar.EightChar;
import com.nlf.calendar.util.LunarUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Derived readings of a chart, relative to its day stem. */
public class PillarAnalyzer {
    /** 长生 沐浴 冠带 临官 帝旺 衰 病 死 墓 绝 胎 养. */
    public static final String[] STAGE_NAMES;
    /**
     * Day stem to the index in STAGE_NAMES of its stage on branch offset 0 (子). The stage on
     * branch offset b is STAGE_START + b for yang stems and STAGE_START - b for yin stems,
     * wrapped into 0..11.
     */
    public static final Map<String, Integer> STAGE_START;

    static {
        // Touching CalendarTables runs its static block, and with it I18n.init, before CHANG_SHENG
        // is copied on the next line.
        CalendarTables.STEMS.getClass(); // loads cn.6tail's I18n tables first
        STAGE_NAMES = LunarUtil.CHANG_SHENG.clone();
        STAGE_START = Collections.unmodifiableMap(new HashMap<String, Integer>(LunarUtil.CHANG_SHENG_OFFSET));
    }

    /** 1 reads analysisDayBranchIndex for the day stage, 2 reads altDayBranchIndex. */
    public int mode;
    public FourPillars pillars;

    public PillarAnalyzer(FourPillars pillars) {
        this.pillars = pillars;
        this.mode = 1;
    }

    private EightChar chart() { return pillars.getEightChar(); }

    public String getDayStem() { return chart().getDayGan(); }
    public String getDayBranch() { return chart().getDayZhi(); }
    public String getDayPillar() { return chart().getDay(); }

    public List<String> getYearBranchTenGods() {
        // The + 1 steps past the leading "" in BRANCHES.
        return getBranchTenGods(CalendarTables.BRANCHES[pillars.analysisYearBranchIndex + 1]);
    }

    /** Ten gods of the branch's hidden stems relative to the day stem, main stem first. */
    public List<String> getBranchTenGods(String branch) {
        List<String> gods = new ArrayList<String>();
        // A branch that is not a key gives null here, and the loop then throws
        // NullPointerException.
        for (String stem : CalendarTables.HIDDEN_STEMS.get(branch))
            gods.add(CalendarTables.TEN_GODS.get(getDayStem() + stem));
        return gods;
    }

    /** Twelve-stage name of the day stem on the branch with 0-based index branchIndex. */
    public String getStage(int branchIndex) {
        String dayStem = getDayStem();
        // Even STEM_INDEX values are yang stems and count forward through the branches; odd (yin)
        // stems count backward.
        int offset = CalendarTables.STEM_INDEX.get(dayStem) % 2 == 0 ? branchIndex : -branchIndex;
        // The + 12 and second % 12 wrap negative sums into range: a start of 3 with offset -5
        // gives (-2 + 12) % 12 = 10.
        int stage = ((STAGE_START.get(dayStem) + offset) % 12 + 12) % 12;
        return STAGE_NAMES[stage];
    }

    /** 胎元. */
    public String getConceptionPillar() { return chart().getTaiYuan(); }
    /** 命宫. */
    public String getLifePalace() { return chart().getMingGong(); }
    /** 身宫. */
    public String getBodyPalace() { return chart().getShenGong(); }
}
