/*
 * Part of the iFlytek SparkChain SDK stand-in (see com.iflytek.sparkchain.core.SparkChain); the
 * real SDK is not served. Called members only.
 */
package com.iflytek.sparkchain.core.its;

/** Translation engine of ITS. */
public enum TransType {
    ITRANS, NIUTRANS, GTRANS
}
