package entlib.bas;

/** Builds the error text that the beans log and throw. */
public class expHad {

    public String expHad(int level, String message) {
        return "[" + level + "] " + message;
    }
}
