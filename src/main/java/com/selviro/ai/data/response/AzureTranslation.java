package com.selviro.ai.data.response;

/** One translation of an Azure Translator answer: {"text": "...", "to": "en"}. */
public class AzureTranslation {
    private String text;
    private String to;

    public String getText() { return text; }
    public String getTo() { return to; }
}
