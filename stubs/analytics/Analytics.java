package analytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the analytics services (Firebase Analytics, Facebook app events), which are not
 * served here: it prints each event and keeps it, as "source:name params", in events.
 */
public class Analytics {
    public static final List<String> events = new CopyOnWriteArrayList<>();

    public static void logEvent(String source, String name, String params) {
        String line = source + ":" + name + (params == null ? "" : " " + params);
        System.out.println("[analytics] " + line);
        events.add(line);
    }
}
