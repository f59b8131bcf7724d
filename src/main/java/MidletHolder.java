/**
 * Holds the running MIDlet so that GameCanvas can quit and call platformRequest.
 */
final class MidletHolder {
    /**
     * This stays null until GameMidlet's constructor has run.
     */
    static GameMidlet instance;

    private MidletHolder() {
    }
}
