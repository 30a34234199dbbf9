/*
 * Mutable holder filled through setters, with no constructor arguments; any field left unset stays
 * null.
 */
package com.selviro.ai.data;

/** Result of one machine translation. */
public class TranslateData {
    private String tag;
    private String srcLang;
    private String outLang;
    /**
     * srcText is the input and outText the translated result, in srcLang and outLang respectively.
     */
    private String srcText;
    private String outText;

    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public String getSrcLang() { return srcLang; }
    public void setSrcLang(String srcLang) { this.srcLang = srcLang; }
    public String getOutLang() { return outLang; }
    public void setOutLang(String outLang) { this.outLang = outLang; }
    public String getSrcText() { return srcText; }
    public void setSrcText(String srcText) { this.srcText = srcText; }
    public String getOutText() { return outText; }
    public void setOutText(String outText) { this.outText = outText; }

    @Override
    public String toString() {
        // Prints tag, then srcLang->outLang, then srcText -> outText, with unset fields as null,
        // e.g. TranslateData{tag=null, en->de, hi -> hallo}.
        return "TranslateData{tag=" + tag + ", " + srcLang + "->" + outLang + ", " + srcText + " -> " + outText + "}";
    }
}
