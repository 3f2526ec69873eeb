package common.log;

import java.sql.Timestamp;

/** Writes one line per entry to standard error: time, level, caller's IP and user, class.method, message. */
public class Logger {

    public void writeLog(String level, String ip, String user, String className, String method, String message) {
        System.err.println(new Timestamp(System.currentTimeMillis()) + " " + level + " [" + ip + " " + user + "] "
                + className + "." + method + ": " + message);
    }
}
