/* Stand-in for the host platform: the template rows about to be written, and each row's primary keys. */
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

public class BeforeWriteDataEventArgs {

    private final List<Map<Integer, Map<String, Object>>> tplDataRows;

    private final Map<Integer, Map<String, Object>> rowDataPkIds;

    public BeforeWriteDataEventArgs(List<Map<Integer, Map<String, Object>>> tplDataRows,
                                    Map<Integer, Map<String, Object>> rowDataPkIds) {
        this.tplDataRows = tplDataRows;
        this.rowDataPkIds = rowDataPkIds;
    }

    /** Row -> column index -> cell {"key": column key, "val": value}. */
    public List<Map<Integer, Map<String, Object>>> getTplDataRows() {
        return tplDataRows;
    }

    /** Row number (from 1) -> entity -> primary key. */
    public Map<Integer, Map<String, Object>> getRowDataPkIds() {
        return rowDataPkIds;
    }
}
