package unnamed;

/**
 * Kind of a voice-assistant task: open a screen (the task names its activity class) or a common
 * action identified by its task code.
 */
public enum VoiceAssistantTaskType {
    JUMP_ACTIVITY,
    COMMON
}
