/*
 * Queries of jobs and of their grade and level schemes.
 */
package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tjga.common.constants.QuickChangeConstants;

public class HbjmRepository {

    private static final HRBaseServiceHelper JOB_HELPER = new HRBaseServiceHelper(QuickChangeConstants.JOB_ENTITY);

    public static DynamicObject[] queryJobByFilter(QFilter[] filters, String fields) {
        return JOB_HELPER.query(fields, filters);
    }

    public static boolean existsJobByFilter(QFilter[] filters) {
        return JOB_HELPER.isExists(filters);
    }

    /** One grade scheme (with its grade rows in entryentity), or null. */
    public static DynamicObject queryJobScmByFilter(QFilter[] filters) {
        return new HRBaseServiceHelper(QuickChangeConstants.JOB_GRADE_SCM_ENTITY).queryOne("id,entryentity", filters);
    }

    /** One level scheme (with its level rows in entryentity), or null. */
    public static DynamicObject queryJobLevelScmByFilter(QFilter[] filters) {
        return new HRBaseServiceHelper(QuickChangeConstants.JOB_LEVEL_SCM_ENTITY).queryOne("id,entryentity", filters);
    }
}
