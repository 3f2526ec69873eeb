package common.log;

import java.sql.Timestamp;

/** Writes one line per entry to standard error: time, level, caller's IP and user, class.method, message. */
public class Logger {

    public void writeLog(String level, String ip, String user, String className, String method, String message) {
        System.err.println(new StringBuilder().append(new Timestamp(System.currentTimeMillis())).append(' ').append(level)
                .append(" [").append(ip).append(' ').append(user).append("] ").append(className).append('.')
                .append(method).append(": ").append(message).toString());
    }
}
