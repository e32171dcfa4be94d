/* Stand-in for the host platform: a shown form. */
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    String getPageId();

    FormShowParameter getFormShowParameter();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setStatus(OperationStatus status);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showOperationResult(OperationResult result);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object returnData);

    void close();

    void updateView(String key);
}
