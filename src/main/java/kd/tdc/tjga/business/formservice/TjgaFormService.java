/*
 * Form helpers shared by the plugins: the bill header card and the host's operation result.
 */
package kd.tdc.tjga.business.formservice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TjgaFormService {

    /** Shows each path's value of the bill in the header card label card_<path with "_" for ".">. */
    public static void showHeadBillCard(IFormView view, String... paths) {
        DynamicObject bill = view.getModel().getDataEntity();
        for (String path : paths) {
            Object value = bill.get(path);
            String text = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(value)
                    : value == null ? "" : value.toString();
            Label label = view.getControl("card_" + path.replace('.', '_'));
            label.setText(text);
        }
    }

    /** Shows the host's operation result: the title and one line per message. */
    public void showBosOperationResult(String title, List<String> messages, AbstractFormPlugin plugin) {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.setMessage(title);
        result.getDetails().addAll(messages);
        plugin.getView().showOperationResult(result);
    }
}
