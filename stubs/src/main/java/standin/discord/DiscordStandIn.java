package standin.discord;

/**
 * Stand-in for Discord (skeleton; the Discord stand-in task fills it in).
 */
public final class DiscordStandIn {

    private DiscordStandIn() {
    }

    /** Starts the stand-in once per JVM (idempotent). */
    public static synchronized void start() {
    }

    /** Runs one console line after the word "discord", e.g. "say <user> <#channel> <text>". */
    public static void console(String line) {
        System.out.println("[Discord] stand-in not started: " + line);
    }
}
