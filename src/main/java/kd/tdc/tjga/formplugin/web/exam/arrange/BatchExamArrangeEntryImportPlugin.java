/*
 * Registers a custom validator for the exam arrangement entry import and narrows assessment plan
 * lookups. Imported plan codes or names then resolve only to plans whose planstatus is "1".
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

public class BatchExamArrangeEntryImportPlugin implements HREntryImportPlugin {

    private static final Log LOG = LogFactory.getLog(BatchExamArrangeEntryImportPlugin.class);

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs e) {
        // BatchExamArrangeEntryImportValidate runs after the basic checks, then rejects rows or
        // fills in linked record IDs.
        e.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, new BatchExamArrangeEntryImportValidate());
    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs e) {
        String baseDataName = e.getBaseDataName();
        QFilter[] filters = e.getFilters();
        List<QFilter> filtersList = Arrays.stream(filters).collect(Collectors.toList());
        // 评定计划：增加计划状态过滤条件
        if ("tjga_assessplan".equals(baseDataName)) {
            // The status filter is added to the filters already supplied. Other base data types
            // keep their original filters.
            filtersList.add(new QFilter("planstatus", "=", "1"));
            e.setFilters(filtersList.toArray(new QFilter[0]));
        }
    }
}
