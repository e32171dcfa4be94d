/*
 * Application service of job assessment application bills.
 */
package kd.tdc.tjga.business.application.jobassessapply;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tdc.tjga.common.enums.AssessStatusEnum;

public class JobAssessApplicationService {

    /**
     * Terminates the bills: terminated status, the reason, the time and the current user, then
     * saves them.
     */
    public static void batchTermination(DynamicObject[] applyBills, String terReason) {
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject applyBill : applyBills) {
            applyBill.set("assessstatus", AssessStatusEnum.TERMINATED.getValue());
            applyBill.set("terreason", terReason);
            applyBill.set("terminatetime", now);
            applyBill.set("terminaterid", userId);
        }
        SaveServiceHelper.save(applyBills);
    }
}
