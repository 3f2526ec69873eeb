package common.exception;

/** The errors of an InspectorException, as reported to the caller. */
public class ErrorList {

    private final InspectorException exception;

    public ErrorList(InspectorException exception) {
        this.exception = exception;
    }
}
