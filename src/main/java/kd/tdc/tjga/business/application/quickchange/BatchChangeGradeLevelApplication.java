/*
 * Application service of the batch job grade/level change.
 */
package kd.tdc.tjga.business.application.quickchange;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tjga.common.constants.QuickChangeConstants;

/**
 * Reads employees' current job records for the batch grade/level change.
 */
public class BatchChangeGradeLevelApplication {

    /** Employee id -> that employee's current job record. */
    public Map<Long, DynamicObject> queryEmpJobInfo(List<Long> employeeIds) {
        // The query takes the listed fields and keeps only records of the given employees with
        // iscurrentversion "1".
        DynamicObject[] empJobs = new HRBaseServiceHelper(QuickChangeConstants.EMP_JOB_ENTITY).query(
                "employee,hrbu,job,jobgradescm,jobgrade,joblevelscm,joblevel,jobscm,startdate,jobseq,jobfamily,jobclass",
                new QFilter[] {new QFilter("employee", "in", employeeIds), new QFilter("iscurrentversion", "=", "1")});
        // The map is keyed by employee.id. The merge function keeps the first record, so two
        // current records for one employee do not make toMap throw. Employees with no record get
        // no key.
        return Arrays.stream(empJobs).collect(Collectors.toMap(empJob -> empJob.getLong("employee.id"), empJob -> empJob,
                (first, second) -> first));
    }
}
