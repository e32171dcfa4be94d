/* Stand-in for the host platform: a base-data field; click opens its picker over the entity's stored records. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {

    private final String baseDataEntity;

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, String baseDataEntity) {
        super(key);
        this.baseDataEntity = baseDataEntity;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The records the picker offers, after the listeners, in the list's order ("property asc|desc"). */
    public List<DynamicObject> click() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(baseDataEntity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this::getKey, parameter);
        listeners.forEach(listener -> listener.beforeF7Select(event));
        List<DynamicObject> records = Arrays.asList(Store.query(baseDataEntity, event.getCustomQFilters().toArray(new QFilter[0])));
        // Only one property, read as a number, is sorted on here, whereas the platform's order
        // string can name several fields of any type.
        String orderBy = parameter.getListFilterParameter().getOrderBy();
        if (orderBy != null) {
            String[] parts = orderBy.split(" ");
            Comparator<DynamicObject> order = Comparator.comparingLong(record -> record.getLong(parts[0]));
            records.sort(parts.length > 1 && "desc".equals(parts[1]) ? order.reversed() : order);
        }
        return records;
    }
}
