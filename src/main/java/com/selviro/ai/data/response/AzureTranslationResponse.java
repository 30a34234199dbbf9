/*
 * Models one answer element and reaches its first translation without a null or index failure.
 */
package com.selviro.ai.data.response;

import java.util.List;

/** Azure Translator answer for one input text: {"translations": [...]}. */
public class AzureTranslationResponse {
    private List<AzureTranslation> translations;

    public List<AzureTranslation> getTranslations() { return translations; }

    public AzureTranslation getFirstTranslation() {
        // Null both when the JSON had no translations field and when the array was empty.
        return translations == null || translations.isEmpty() ? null : translations.get(0);
    }
}
