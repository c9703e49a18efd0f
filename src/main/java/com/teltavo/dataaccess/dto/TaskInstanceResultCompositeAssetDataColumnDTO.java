/*
 * Extends the asset result cell with a path of up to ten composite level names kept in one fixed
 * array; numbered getters and setters map level N to slot N-1, and two helpers turn the path into
 * a map or an ordered list.
 */
package com.teltavo.dataaccess.dto;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * The value of one task result column for one asset, date and composite level path (up to ten
 * level names, level1 outermost).
 */
public class TaskInstanceResultCompositeAssetDataColumnDTO<T> extends TaskInstanceResultAssetDataColumnDTO<T> {
    public static final int MAX_LEVELS = 10;

    /**
     * Fixed at MAX_LEVELS slots from construction and never resized; unset levels stay null.
     */
    private final String[] levels = new String[MAX_LEVELS];

    public String getLevel1() {
        return levels[0];
    }

    public void setLevel1(String level) {
        levels[0] = level;
    }

    public String getLevel2() {
        return levels[1];
    }

    public void setLevel2(String level) {
        levels[1] = level;
    }

    public String getLevel3() {
        return levels[2];
    }

    public void setLevel3(String level) {
        levels[2] = level;
    }

    public String getLevel4() {
        return levels[3];
    }

    public void setLevel4(String level) {
        levels[3] = level;
    }

    public String getLevel5() {
        return levels[4];
    }

    public void setLevel5(String level) {
        levels[4] = level;
    }

    public String getLevel6() {
        return levels[5];
    }

    public void setLevel6(String level) {
        levels[5] = level;
    }

    public String getLevel7() {
        return levels[6];
    }

    public void setLevel7(String level) {
        levels[6] = level;
    }

    public String getLevel8() {
        return levels[7];
    }

    public void setLevel8(String level) {
        levels[7] = level;
    }

    public String getLevel9() {
        return levels[8];
    }

    public void setLevel9(String level) {
        levels[8] = level;
    }

    public String getLevel10() {
        return levels[9];
    }

    public void setLevel10(String level) {
        levels[9] = level;
    }

    /**
     * The set levels keyed "level1".."level10".
     */
    public Map<String, String> getLevelNamesAsMap() {
        // Keys are one-based and unset slots are skipped: with level1 "A" and level3 "C" set, the
        // map is {level1=A, level3=C}; the HashMap gives no key order.
        Map<String, String> map = Maps.newHashMap();
        for (int i = 0; i < MAX_LEVELS; i++) {
            if (levels[i] != null) {
                map.put("level" + (i + 1), levels[i]);
            }
        }
        return map;
    }

    /**
     * The level names in order, up to the last one that is set.
     */
    public List<String> getLevelNamesAsList() {
        int count = MAX_LEVELS;
        // Counts back from the end past trailing nulls only, so inner gaps stay: with level1 "A"
        // and level3 "C", count stops at 3 and the list is [A, null, C]; with nothing set it is
        // empty.
        while (count > 0 && levels[count - 1] == null) {
            count--;
        }
        List<String> list = Lists.newArrayList();
        for (int i = 0; i < count; i++) {
            list.add(levels[i]);
        }
        return list;
    }
}
