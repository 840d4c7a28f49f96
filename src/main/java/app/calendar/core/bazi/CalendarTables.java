/*
 * Copies the chart tables out of cn.6tail's LunarUtil once, in the static block, and builds the
 * name-to-index maps from the copied stem and branch arrays. Every map and every hidden-stem list
 * is wrapped read-only, and the two arrays are copies.
 */
package app.calendar.core.bazi;

import com.nlf.calendar.I18n;
import com.nlf.calendar.util.LunarUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lookup tables for the four-pillars chart, all copied from cn.6tail's LunarUtil
 * (after its I18n tables are loaded, so keys and values are Chinese characters).
 */
public final class CalendarTables {
    /** "" then 甲..癸; a 0-based stem index i is named STEMS[i + 1]. */
    public static final String[] STEMS;
    /** "" then 子..亥; a 0-based branch index i is named BRANCHES[i + 1]. */
    public static final String[] BRANCHES;
    /** Day stem + other stem (e.g. "甲乙") to ten god (劫财). */
    public static final Map<String, String> TEN_GODS;
    /** Branch to its hidden stems, main stem first. */
    public static final Map<String, List<String>> HIDDEN_STEMS;
    /** Gan-zhi pair (e.g. "甲子") to na yin (海中金). */
    public static final Map<String, String> NA_YIN;
    /** Branch to 0..11 (子 = 0), the offset used by the twelve-stage arithmetic. */
    public static final Map<String, Integer> BRANCH_INDEX;
    /** Stem to 0..9 (甲 = 0); odd values are yin stems. */
    public static final Map<String, Integer> STEM_INDEX;

    static {
        // Runs before any copy so that the LunarUtil tables read below already hold their names.
        I18n.init();
        // A copy, so writing into STEMS or BRANCHES leaves LunarUtil's own arrays unchanged.
        STEMS = LunarUtil.GAN.clone();
        BRANCHES = LunarUtil.ZHI.clone();
        TEN_GODS = Collections.unmodifiableMap(new HashMap<String, String>(LunarUtil.SHI_SHEN_GAN));
        Map<String, List<String>> hidden = new HashMap<String, List<String>>();
        // Each list is copied and wrapped as well, so the inner lists are read-only too, not just
        // the outer map.
        for (Map.Entry<String, List<String>> e : LunarUtil.ZHI_HIDE_GAN.entrySet())
            hidden.put(e.getKey(), Collections.unmodifiableList(new ArrayList<String>(e.getValue())));
        HIDDEN_STEMS = Collections.unmodifiableMap(hidden);
        NA_YIN = Collections.unmodifiableMap(new HashMap<String, String>(LunarUtil.NAYIN));
        Map<String, Integer> branchIndex = new HashMap<String, Integer>();
        // Starts at 1 to skip the leading "", so 子 maps to 0 and 亥 to 11; the STEMS loop below
        // does the same, giving 甲 0 and 癸 9.
        for (int i = 1; i < BRANCHES.length; i++) branchIndex.put(BRANCHES[i], i - 1);
        BRANCH_INDEX = Collections.unmodifiableMap(branchIndex);
        Map<String, Integer> stemIndex = new HashMap<String, Integer>();
        for (int i = 1; i < STEMS.length; i++) stemIndex.put(STEMS[i], i - 1);
        STEM_INDEX = Collections.unmodifiableMap(stemIndex);
    }

    /**
     * Holds only static tables, so it is never instantiated.
     */
    private CalendarTables() {}
}
