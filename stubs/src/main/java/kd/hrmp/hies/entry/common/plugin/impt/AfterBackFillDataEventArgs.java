/* Stand-in for the host platform: the event after imported rows were written into the form. */
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class AfterBackFillDataEventArgs {

    private final IFormView formView;

    public AfterBackFillDataEventArgs(IFormView formView) {
        this.formView = formView;
    }

    public IDataModel getDataModel() {
        return formView.getModel();
    }

    public IFormView getFormView() {
        return formView;
    }
}
