/* Stand-in for the host platform: an entry grid; binding packs each row's operation columns through the listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.operatecol.OperationColItem;

public class EntryGrid extends Control {

    /** Operation column key -> the operation keys of its items. */
    private final Map<String, List<String>> operationColumns;

    private final List<PackageDataListener> listeners = new ArrayList<>();

    private final List<List<OperationColItem>> packedItems = new ArrayList<>();

    public EntryGrid(String key, Map<String, List<String>> operationColumns) {
        super(key);
        this.operationColumns = operationColumns;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        listeners.add(listener);
    }

    public void bindData(List<DynamicObject> rows) {
        packedItems.clear();
        for (DynamicObject row : rows) {
            List<OperationColItem> rowItems = new ArrayList<>();
            operationColumns.forEach((column, operationKeys) -> {
                List<OperationColItem> items = operationKeys.stream().map(OperationColItem::new).collect(Collectors.toList());
                PackageDataEvent event = new PackageDataEvent(new OperationColumn(column), row, items);
                listeners.forEach(listener -> listener.packageData(event));
                rowItems.addAll(items);
            });
            packedItems.add(rowItems);
        }
    }

    /** The operation column items of a row as last packed. */
    public List<OperationColItem> getPackedItems(int rowIndex) {
        return packedItems.get(rowIndex);
    }
}
