package common.exception;

import java.util.ArrayList;
import java.util.List;

/** A failed check, carrying the codes of its errors. */
public class InspectorException extends Exception {

    private final List<String> errorCodes = new ArrayList<String>();

    public void addErrorCode(String code) {
        errorCodes.add(code);
    }
}
