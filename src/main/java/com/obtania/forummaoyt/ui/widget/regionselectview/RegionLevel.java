package com.obtania.forummaoyt.ui.widget.regionselectview;

/**
 * How many levels RegionSelectDialog offers: province, city and zone, or those and an area.
 */
public enum RegionLevel {
    LEVEL_THREE,
    LEVEL_FOUR
}
