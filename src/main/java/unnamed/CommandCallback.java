package unnamed;

import com.selviro.ai.data.VoiceAssistantTask;

/**
 * Receives a spoken command that CommandParser recognised in the voice assistant's input.
 */
public interface CommandCallback {
    void onCommand(VoiceAssistantTask task);
}
