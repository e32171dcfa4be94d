/*
 * Form plugin of the termination reason dialog (tjga_terminationapply). OK with a typed reason
 * returns it to the parent as terReason (read by the application bill) and as iscofirm/details
 * (read by the batch change list), then closes; closing without OK returns nothing.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

public class TerminationApplyPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("ok".equals(opKey) && HRStringUtils.isEmpty((String) this.getModel().getValue("reason"))) {
            this.getView().showMessage(ResManager.loadKDString("请填写终止原因。", "TerminationApplyPlugin_0", "tdc-tjga-formplugin"));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("ok".equals(args.getOperateKey())) {
            String reason = (String) this.getModel().getValue("reason");
            Map<String, Object> returnDataMap = new HashMap<>(4);
            returnDataMap.put("terReason", reason);
            returnDataMap.put("iscofirm", true);
            returnDataMap.put("details", reason);
            this.getView().returnDataToParent(returnDataMap);
            this.getView().close();
        }
    }
}
