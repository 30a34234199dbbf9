package com.selviro.ai.data.request;

import com.google.gson.annotations.SerializedName;

/** One text of an Azure Translator request body: {"Text": "..."}. */
public class Text {
    @SerializedName("Text")
    private String text;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
