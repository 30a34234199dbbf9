/*
 * Part of the iFlytek SparkChain SDK stand-in (see com.iflytek.sparkchain.core.SparkChain); the
 * real SDK is not served. Called members only.
 */
package com.iflytek.sparkchain.core.asr;

/** Service region of the recognizers. */
public enum RegionType {
    CN_TYPE, CN_LLM_TYPE, EU_TYPE, SG_TYPE, US_TYPE
}
