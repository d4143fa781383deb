package com.obtania.forummaoyt.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared constants: the filing (备案) text shown in the settings and the names of the IM groups
 * by their id, filled when the group list arrives.
 */
public class Constants {

    public static final String FILING_INFO = "ICP备案号：示例ICP备00000000号-1";

    public static final Map<String, String> Group_Name_Cache = new HashMap<>();
}
