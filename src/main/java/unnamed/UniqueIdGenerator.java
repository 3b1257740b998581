package unnamed;

/**
 * Makes an id unique within the running applet, of letters, digits and
 * dots only (message ids are split at '_').
 */
public class UniqueIdGenerator {
    private static long sequence = 0;
    private final String id;

    public UniqueIdGenerator() {
        long next;
        synchronized (UniqueIdGenerator.class) {
            next = ++sequence;
        }
        id = Long.toString(System.currentTimeMillis(), 36) + "." + next;
    }

    public String toString() {
        return id;
    }
}
