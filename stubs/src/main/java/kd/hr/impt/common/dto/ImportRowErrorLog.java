/* Stand-in for the host platform: the errors of one imported row. */
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ImportRowErrorLog {

    private final List<String> errors = new ArrayList<>();

    public List<String> getErrors() {
        return errors;
    }
}
