/* Stand-in for the host platform: the row errors of an import, by sheet and row index. */
package kd.hr.impt.common.dto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImportLog {

    private final Map<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = new ConcurrentHashMap<>();

    public Map<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        rowErrors.computeIfAbsent(sheetName, key -> new ConcurrentHashMap<>())
                .computeIfAbsent(startIndex, key -> new ImportRowErrorLog()).getErrors().add(message);
    }
}
