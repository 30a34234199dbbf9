package unnamed;

import android.content.Context;

import com.selviro.ai.data.VoiceAssistantTask;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Recognises spoken commands for the voice assistant. parse returns the common task whose phrase
 * the text contains (task codes as the home screens handle them: 1 AI chat, 3 AI draw, 21 play,
 * 22 next, 23 previous, 24 pause, 25 volume up, 26 volume down, 27 dial), or null when the text is
 * no command. Until init has run no phrase is known.
 */
public class CommandParser {

    public static final String TAG = "CommandParser";

    private static final CommandParser INSTANCE = new CommandParser();

    private final Map<String, Integer> commands = new LinkedHashMap<>();

    public static CommandParser getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        commands.clear();
        commands.put("打开ai聊天", 1);
        commands.put("open ai chat", 1);
        commands.put("打开ai绘画", 3);
        commands.put("open ai draw", 3);
        // Pause before play: "暂停播放音乐" holds the play phrase too.
        commands.put("暂停播放", 24);
        commands.put("pause music", 24);
        commands.put("播放音乐", 21);
        commands.put("play music", 21);
        commands.put("下一首", 22);
        commands.put("next song", 22);
        commands.put("上一首", 23);
        commands.put("previous song", 23);
        commands.put("调大音量", 25);
        commands.put("volume up", 25);
        commands.put("调小音量", 26);
        commands.put("volume down", 26);
        commands.put("打电话给", 27);
        commands.put("dial ", 27);
    }

    public synchronized VoiceAssistantTask parse(String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        String normalized = text.toLowerCase(Locale.ROOT).trim();
        for (Map.Entry<String, Integer> entry : commands.entrySet()) {
            if (normalized.contains(entry.getKey())) {
                return new VoiceAssistantTask(VoiceAssistantTaskType.COMMON, entry.getValue());
            }
        }
        return null;
    }
}
