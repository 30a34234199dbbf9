package com.selviro.ai.data.request;

import com.selviro.ai.data.ChatGptMessages;

import java.util.List;

/**
 * Body of an Azure-OpenAI style chat-completions request: the messages of the conversation.
 */
public class ChatCompletionsAzureRequestBody {
    private List<ChatGptMessages> messages;

    public List<ChatGptMessages> getMessages() {
        return messages;
    }

    public void setMessages(List<ChatGptMessages> messages) {
        this.messages = messages;
    }
}
