/*
 * Checks the language tables: lookup by alternative codes, which table LanguageHelper serves
 * depending on the AppSettings flags, and the pairing rule for restricted languages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanguageTableTest {

    @After
    public void tearDown() {
        // AppSettings is a shared instance, so both flags go back to false for whatever test runs
        // next.
        AppSettings.getInstance().setUseMicrosoftTranslation(false);
        AppSettings.getInstance().setOversea(false);
    }

    @Test
    public void findsALanguageByAnyOfItsCodes() {
        List<LanguageEntry> speech = DefaultLanguageTable.getSpeechLanguages();
        assertEquals("cn", DefaultLanguageTable.findLanguage("zh-Hans", speech).getCode());   // Microsoft Translator code
        assertEquals("cn", DefaultLanguageTable.findLanguage("zh-CN", speech).getCode());     // tag
        assertEquals("fr", DefaultLanguageTable.findLanguage("fr-CA", speech).getCode());     // same language, other region
        assertNull(DefaultLanguageTable.findLanguage("cn_sichuanese", speech));               // dialects are not spoken
        assertNull(DefaultLanguageTable.findLanguage("xx", speech));
    }

    @Test
    public void helperServesTheTableOfTheBackend() {
        AppSettings.getInstance().setUseMicrosoftTranslation(false);
        AppSettings.getInstance().setOversea(false);
        assertEquals("cn", LanguageHelper.getDefaultLanguage());
        // The first entry of the supported list is the default language in both tables: "cn" here
        // and "zh-CN" below.
        assertEquals("cn", LanguageHelper.getSupportedLanguages().get(0).getCode());
        assertEquals("English", LanguageHelper.getLanguageName(RuntimeEnvironment.getApplication(), "en"));

        // Only the Microsoft flag changes and oversea stays false. That flag alone therefore
        // switches to the Microsoft table, whose codes carry regions such as "zh-CN".
        AppSettings.getInstance().setUseMicrosoftTranslation(true);
        assertEquals("zh-CN", LanguageHelper.getDefaultLanguage());
        List<LanguageEntry> ms = LanguageHelper.getSupportedLanguages();
        assertEquals("zh-CN", ms.get(0).getCode());
        assertNull(LanguageHelper.findLanguage("wuu-CN", ms));   // filtered out for Microsoft
        assertTrue(LanguageValidator.isValid("ja-JP"));
        // The validator accepts the region-tagged "ja-JP" but rejects the bare "ja".
        assertFalse(LanguageValidator.isValid("ja"));
    }

    @Test
    public void restrictedLanguagesPairOnlyWithTheirPartner() {
        // As the three cases show, the last two arguments name a restricted language and its only
        // partner. A pair that contains the restricted language is allowed only with that partner,
        // and a pair without it is unaffected.
        assertTrue(StringUtils.isPairAllowed("cn_tibetan", "cn", "cn_tibetan", "cn"));
        assertFalse(StringUtils.isPairAllowed("en", "cn_tibetan", "cn_tibetan", "cn"));
        assertTrue(StringUtils.isPairAllowed("en", "fr", "cn_tibetan", "cn"));
    }
}
