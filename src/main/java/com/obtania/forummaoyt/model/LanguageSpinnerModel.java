package com.obtania.forummaoyt.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A target language of the chat translation: its Chinese label and the English name sent to the
 * translation request.
 */
public class LanguageSpinnerModel {
    private static final String[][] LANGUAGES = {
            {"英语", "English"},
            {"中文", "Chinese"},
            {"日语", "Japanese"},
            {"韩语", "Korean"},
            {"法语", "French"},
            {"德语", "German"},
            {"西班牙语", "Spanish"},
            {"葡萄牙语", "Portuguese"},
            {"意大利语", "Italian"},
            {"俄语", "Russian"},
            {"阿拉伯语", "Arabic"}
    };

    private final String cn;
    private final String en;

    private LanguageSpinnerModel(String cn, String en) {
        this.cn = cn;
        this.en = en;
    }

    public String getCn() {
        return cn;
    }

    public String getEn() {
        return en;
    }

    /** A new list of all languages, English first. */
    public static List<LanguageSpinnerModel> getList() {
        List<LanguageSpinnerModel> list = new ArrayList<>();
        for (String[] language : LANGUAGES) {
            list.add(new LanguageSpinnerModel(language[0], language[1]));
        }
        return list;
    }

    /** The position of the language with this English name in getList(), or 0 (English). */
    public static int getLanguageIndexByEn(String en) {
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i][1].equals(en)) {
                return i;
            }
        }
        return 0;
    }
}
