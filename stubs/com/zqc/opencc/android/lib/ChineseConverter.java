/*
 * Stand-in for the opencc Android library's ChineseConverter (com.zqc.opencc.android.lib, not
 * served). The conversion is real: it is handed on to the served opencc4j (com.github.houbb),
 * whose dictionaries convert simplified to traditional (generic or Taiwan) and back. Conversions
 * opencc4j lacks (Japanese kanji) return the text unchanged.
 */
package com.zqc.opencc.android.lib;

import android.content.Context;

import com.github.houbb.opencc4j.util.ZhConverterUtil;
import com.github.houbb.opencc4j.util.ZhTwConverterUtil;

public class ChineseConverter {

    public static String convert(String text, ConversionType type, Context context) {
        if (text == null || text.isEmpty() || type == null) {
            return text;
        }
        switch (type) {
            case S2T:
            case S2HK:
            case T2HK:
                return ZhConverterUtil.toTraditional(text);
            case S2TW:
            case S2TWP:
            case T2TW:
                return ZhTwConverterUtil.toTraditional(text);
            case T2S:
            case HK2S:
                return ZhConverterUtil.toSimple(text);
            case TW2S:
            case TW2SP:
                return ZhTwConverterUtil.toSimple(text);
            case HK2T:
            case TW2T:
                return ZhConverterUtil.toTraditional(ZhTwConverterUtil.toSimple(text));
            default:
                return text;
        }
    }
}
