/*
 * Stand-in for the opencc Android library's ConversionType (com.zqc.opencc.android.lib), which is
 * not served: the OpenCC conversion configurations (S2T = simplified to traditional, S2TW = to
 * Taiwan standard, T2S = traditional to simplified, ...).
 */
package com.zqc.opencc.android.lib;

public enum ConversionType {
    HK2S, HK2T, JP2T, S2HK, S2T, S2TW, S2TWP, T2HK, T2JP, T2S, T2TW, TW2S, TW2SP, TW2T
}
