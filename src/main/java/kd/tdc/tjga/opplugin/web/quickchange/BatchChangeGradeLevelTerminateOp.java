/*
 * Operation plugin of the batch grade/level change bill's terminate operation. Of the selected
 * bills, those getProcessingBills finds terminable get the reason (variable terreason), their
 * employees still to adjust become terminated, and they are saved.
 */
package kd.tdc.tjga.opplugin.web.quickchange;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tdc.tjga.business.formservice.BatchChangeGradeLevelFormService;
import kd.tdc.tjga.common.constants.QuickChangeConstants;

public class BatchChangeGradeLevelTerminateOp extends AbstractOperationServicePlugIn implements QuickChangeConstants {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> billIds = Arrays.stream(e.getDataEntities()).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> bills = new BatchChangeGradeLevelFormService().getProcessingBills(billIds);
        for (DynamicObject bill : bills) {
            bill.set("terreason", this.getOption().getVariableValue("terreason"));
            for (DynamicObject row : bill.getDynamicObjectCollection("changeentry")) {
                if (ADJUST_STATUS_WAIT.equals(row.getString("adjuststatus"))) {
                    row.set("adjuststatus", ADJUST_STATUS_TERMINATED);
                }
            }
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }
}
