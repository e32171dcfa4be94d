/* Stand-in for the host platform: one cell of an entry grid being packed for display. */
package kd.bos.form.events;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent {

    private final Object source;

    private final DynamicObject rowData;

    private final Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        this.source = source;
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public Object getSource() {
        return source;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }
}
