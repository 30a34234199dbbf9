package unnamed;

/** State of a recognition session, carried in StateInfo. */
public enum RecognitionState {
    IDLE, STARTING, RUNNING, STOPPED, START_FAILED
}
