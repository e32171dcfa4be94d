/* Stand-in for the host platform: the base of HR list plugins. */
package kd.hr.hbp.formplugin.web;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public class HRDataBaseList extends AbstractFormPlugin {

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }
}
