/*
 * Writes messages and stack traces to standard error, each prefixed by the current local time.
 */
package Common;

import java.time.LocalDateTime;

public class CLog {

    public static void log(String message) {
        System.err.println(LocalDateTime.now() + " " + message);
    }

    public static void logStackTrace(Exception ex) {
        System.err.print(LocalDateTime.now() + " ");
        ex.printStackTrace();
    }
}
