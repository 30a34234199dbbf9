package unnamed;

import java.util.Locale;

/**
 * Texts of the face-to-face screen, each in the language of the half it is shown on (the halves
 * face two people speaking different languages, so they cannot follow the device locale): the
 * idle hint under a talk button, the hint while that side speaks and the welcome text of an empty
 * half. Chinese codes ("cn", "zh-CN", "yue-HK", ...) get Chinese, every other language English.
 */
public final class ConvHintTexts {

    private ConvHintTexts() {
    }

    public static String getIdleHint(String lang) {
        return isChinese(lang) ? "点击按钮开始说话" : "Tap the button to speak";
    }

    public static String getSpeakingHint(String lang) {
        return isChinese(lang) ? "正在聆听，再次点击结束" : "Listening, tap again to finish";
    }

    public static String getWelcomeText(String lang) {
        return isChinese(lang) ? "你好，点击下方按钮说话，我来为你翻译" : "Hello, tap the button below and speak, I will translate for you";
    }

    static boolean isChinese(String lang) {
        if (lang == null) return false;
        String code = lang.toLowerCase(Locale.ROOT);
        return code.startsWith("cn") || code.startsWith("zh") || code.startsWith("yue") || code.startsWith("wuu");
    }
}
