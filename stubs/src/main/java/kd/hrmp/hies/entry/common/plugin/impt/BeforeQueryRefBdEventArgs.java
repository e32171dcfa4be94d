/* Stand-in for the host platform: the event before base data are looked up for an imported field. */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeQueryRefBdEventArgs {

    private final String baseDataName;

    private final String fieldId;

    private QFilter[] filters;

    public BeforeQueryRefBdEventArgs(String baseDataName, String fieldId, QFilter[] filters) {
        this.baseDataName = baseDataName;
        this.fieldId = fieldId;
        this.filters = filters;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public String getFieldId() {
        return fieldId;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    /**
     * This stub always returns true, whereas the platform reports whether the look-up was raised
     * by an import.
     */
    public boolean isImportInvoke() {
        return true;
    }

    public List<QFilter> arrayToList(QFilter[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
