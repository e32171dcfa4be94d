/*
 * Queries of job assessment application bills.
 */
package kd.tdc.tjga.business.domain.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tjga.common.constants.JobAssessApplyConstants;

/**
 * Reads application bills by id through one shared helper.
 */
public class ApplyBillRepository {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(JobAssessApplyConstants.APPLY_BILL_ENTITY);

    /**
     * Returns the one bill with that id and only the comma-separated fields asked for. The return
     * value is null when no bill has that id.
     */
    public static DynamicObject queryApplyBillById(String fields, Object id) {
        return HELPER.queryOne(fields, new QFilter[] {new QFilter("id", "=", id)});
    }

    /**
     * Returns the bills whose id is in the list. Unknown ids are skipped.
     */
    public static DynamicObject[] queryApplyBillByIds(String fields, List<Long> ids) {
        return HELPER.query(fields, new QFilter[] {new QFilter("id", "in", ids)});
    }
}
