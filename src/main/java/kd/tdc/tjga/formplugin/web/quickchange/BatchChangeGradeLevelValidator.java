/*
 * Checks each imported row of a batch grade and level change sheet and, for rows that pass, fills
 * in the talent file, person, employee and current job references the import needs. validate makes
 * two passes over the rows. The first pass matches each row's employee number against talent
 * files, looked up once with no extra filters and once with status, control-scope and org filters,
 * and collects the numbers that pass. Between passes it runs batched lookups over the filtered
 * files for departure status, changes already in process and job records. The second pass rejects
 * departed or busy employees and calls buildEntryValue for the rest, with errors written to the
 * ImportLog per row and the org and bill number taken from the paramMap given at construction.
 */
package kd.tdc.tjga.formplugin.web.quickchange;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;
import kd.tdc.tdcs.bussiness.application.PermissionApplicationService;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tjga.business.application.quickchange.BatchChangeGradeLevelApplication;
import kd.tdc.tjga.business.domain.repository.TalentFileRepository;
import kd.tdc.tjga.business.formservice.BatchChangeGradeLevelFormService;
import kd.tdc.tjga.business.formservice.PermissionFormService;
import kd.tdc.tjga.common.constants.QuickChangeConstants;
import kd.tdc.tjga.common.util.CommUtils;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

/**
 * @Description 批量调整职级职等校验器
 */
public class BatchChangeGradeLevelValidator extends AbstractEntryValidateHandler implements QuickChangeConstants {

    private static final Log logger = LogFactory.getLog(BatchChangeGradeLevelValidator.class);

    /**
     * Holds the caller's parameters: validate reads "org" and stops when it is null, and reads
     * "billnoentry", which is passed to the in-process check and copied into each bound row.
     */
    private Map<String,Object> paramMap;

    BatchChangeGradeLevelValidator(Map<String,Object> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * Reports AFTER as this handler's ValidatorOrderEnum role, which the import framework uses to
     * place it among its validators.
     */
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    public void validate(List<ImportBillData> importBillListAll, ImportLog log) {

        // An empty import has nothing to check, and with no non-blank employee numbers there is
        // nothing to look up either.
        if (HRCollUtil.isEmpty(importBillListAll)) {
            return;
        }
        // Blank numbers are dropped here, so a row with no number is only caught by the per-row
        // check below. Duplicates are kept so getRepeatEmpNumber can count them.
        List<String> numbers = this.getExcelNumber(importBillListAll);

        if (HRCollUtil.isEmpty(numbers)) {
            return;
        }

        //所有没排除条件的人才档案
        DynamicObject[] allTalentFiles = queryTalentFileByNumber(numbers, null);
        // When no talent file matches any number, every data entry of every bill gets the
        // wrong-number error and all later lookups are skipped.
        if (HRArrayUtils.isEmpty(allTalentFiles)) {
            importBillListAll.forEach(importBillData ->
                    importBillData.getData().forEach((billKey, billValue) ->
                            log.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                                    importBillData.getEndIndex(),
                                    ResManager.loadKDString("请确认员工工号填写正确。", "BatchChangeGradeLevelValidator_1",
                                            "tdc-tjga-formplugin")))
            );
            return;
        }

        //排除掉不满足条件的人才档案额度
        QFilter dataStatus = new QFilter("datastatus", "=", "1");
        //管控范围权限过滤
        PermissionFormService permissionFormService = new PermissionFormService();
        QFilter talentFileFilter = permissionFormService.getDataRuleForBdProp("tjga_batchjob", "talentfile");
        //人才档案组织过滤
        QFilter orgPermissionQFilter = PermissionApplicationService.bosOrgQFilter("tjga",
                "tjga_batchjob", "47150e89000000ac", "org");
        // These three filters are added to the number, current-version and primary conditions in
        // queryTalentFileByNumber, so subTalentFiles holds only files that are active, inside the
        // user's control scope and in a permitted org.
        ArrayList<QFilter> qFilters = Lists.newArrayList(dataStatus, talentFileFilter, orgPermissionQFilter);
        logger.info("[excel import] queryTalentFileByNumber subTalentFiles:{}",qFilters.toString());
        // 满足条件的人才档案
        DynamicObject[] subTalentFiles = queryTalentFileByNumber(numbers, qFilters);

        // Keyed by number. EffectDataBinaryOperator decides which file to keep when two files
        // share a number, because a plain toMap would throw on the duplicate key.
        Map<String, DynamicObject> subTalentFileMap = Arrays.stream(subTalentFiles).collect(
                Collectors.toMap(k -> k.getString("number"), v -> v, new EffectDataBinaryOperator()));
        // 批量导入：员工工号有重复记录，提示错误
        Set<String> repeatEmpNumber = getRepeatEmpNumber(numbers);

        Object org = paramMap.get("org");
        // Without an org in paramMap the method returns here, after the lookups, with no row
        // errors written and nothing bound.
        if (org == null) {
            return;
        }
        String billno = (String) paramMap.get("billnoentry");

        // 把原始查询的人才档案放到map中，可以判断工号数据是否正确
        Map<String, DynamicObject> talentFileMap = Arrays.stream(allTalentFiles).collect(
                Collectors.toMap(k -> k.getString("number"), v -> v, new EffectDataBinaryOperator()));

        // Numbers whose rows passed every first-pass check; the second pass skips any row whose
        // number is not in this set.
        Set<String> rightNumberSet = new HashSet<>();
        importBillListAll.forEach(importBillData ->
                importBillData.getData().forEach((billKey, billValue) -> {
                    JSONObject billJsonValue = (JSONObject) billValue;
                    logger.info("importBillData info:{}",billJsonValue.toJSONString());
                    String number = billJsonValue.getString("number");
                    DynamicObject talentObj = talentFileMap.get(number);
                    // The checks run in order. The first failure logs one message and returns from
                    // the lambda, which only moves on to the next data entry.
                    if (HRStringUtils.isEmpty(number) || HRObjectUtils.isEmpty(talentObj)) {
                        log.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                                importBillData.getEndIndex(),
                                ResManager.loadKDString("请确认员工工号填写正确。", "BatchChangeGradeLevelValidator_1",
                                        "tdc-tjga-formplugin"));
                        return;
                    }
                    // 该人员是否存在生效中的人才档案并且在你的管理权限范围内
                    DynamicObject subTalentObj = subTalentFileMap.get(number);
                    // A file that was found unfiltered but is missing here is inactive or outside
                    // the user's control or org scope.
                    if(subTalentObj == null){
                        log.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                                importBillData.getEndIndex(),
                                ResManager.loadKDString("确认该员工存在生效中的人才档案并且在你的管理权限范围内。", "BatchChangeGradeLevelValidator_2",
                                        "tdc-tjga-formplugin"));
                        return;
                    }

                    // The file must carry its own id plus person and employee ids, because the
                    // second pass and buildEntryValue key their lookups on all three.
                    if (TjgaObjectUtils.anyEmpty(subTalentObj.getLong("id"), subTalentObj.getLong("person.id"),
                            subTalentObj.getLong("employee.id"))) {
                        log.writeRowLog(importBillData.getSheetName(),
                                importBillData.getStartIndex(), importBillData.getEndIndex(),
                                ResManager.loadKDString("人才档案的自然人或企业人信息异常。", "BatchChangeGradeLevelValidator_3",
                                        "tdc-tjga-formplugin"));
                        return;
                    }
                    // 批量导入：员工工号有重复记录，提示错误
                    if (repeatEmpNumber.contains(number)) {
                        log.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                                importBillData.getEndIndex(),
                                ResManager.loadKDString("表格中有当前员工重复的批量职级职等数据，请重新确认。",
                                        "BatchChangeGradeLevelValidator_5", "tdc-tjga-formplugin"));
                        return;
                    }
                    rightNumberSet.add(number);
                })
        );
        // subTalentFiles 是所有正确的人才档案加上管控管理权限过滤条件
        List<DynamicObject> rightTalentObj = Arrays.stream(subTalentFiles).collect(Collectors.toList());
        // Stop when no row passed or no file survived the filters, since the batched lookups below
        // would have nothing to work on.
        if (HRCollUtil.isEmpty(rightNumberSet) || HRCollUtil.isEmpty(rightTalentObj)) {
            return;
        }

        // The three id lists are built from every filtered file, not only from numbers in
        // rightNumberSet, so the file of a rejected duplicate row is still looked up.
        List<Long> personIds = rightTalentObj.stream().map(f -> f.getLong("person.id")).collect(Collectors.toList());

        logger.info("[excel import]checkEmployeeStatusByPersonIds personIds value:{}",personIds.toString());
        // 是否离职
        Map<Long, Boolean> dimissionMap = ExternalService.checkEmployeeStatusByPersonIds(personIds);

        List<Long> talentFileIds = rightTalentObj.stream().map(f -> f.getLong("id")).collect(Collectors.toList());
        logger.info("[excel import]getProcessingDataErrorMsg talentFileIds value:{}",talentFileIds.toString());
        // 处理中数据的错误信息
        Map<Long, String> processingMsgMap = new BatchChangeGradeLevelFormService()
                .getProcessingDataErrorMsg(talentFileIds, billno);

        List<Long> empIds = rightTalentObj.stream().map(f -> f.getLong("employee.id")).collect(Collectors.toList());
        logger.info("[excel import]queryEmpJobInfo empIds value:{}",empIds.toString());

        Map<Long, DynamicObject> empJobMap = new BatchChangeGradeLevelApplication().queryEmpJobInfo(empIds);

        importBillListAll.forEach(importBillData ->
                importBillData.getData().forEach((billKey, billValue) -> {
                    JSONObject billJsonValue = (JSONObject) billValue;
                    logger.info("importBillData info:{}",billJsonValue.toJSONString());
                    String number = billJsonValue.getString("number");
                    // 是否正确的数据
                    if (!rightNumberSet.contains(number)) {
                        return;
                    }
                    // 面向用户的错误提示
                    // 离职人员
                    DynamicObject talentFile = subTalentFileMap.get(number);
                    // A false value in dimissionMap is treated as departed and rejects the row.
                    // The person id comes from subTalentFileMap, the filtered file whose entry for
                    // this number was confirmed in the first pass.
                    if (!dimissionMap.get(talentFile.getLong("person.id"))) {
                        log.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                                importBillData.getEndIndex(),
                                ResManager.loadKDString("当前员工已经离职无法继续调整职级职等。", "BatchChangeGradeLevelValidator_4",
                                        "tdc-tjga-formplugin"));
                        return;
                    }
                    // 存在处理中的数据
                    if (processingMsgMap.get(talentFile.getLong("id")) != null) {
                        log.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                                importBillData.getEndIndex(), processingMsgMap.get(talentFile.getLong("id")));
                        return;
                    }

                    // 绑定字段的基础数据
                    this.buildEntryValue(empJobMap, billJsonValue, talentFile, billno);
                })
        );
    }

    /**
     * Writes references into the row JSON in place. The talent file, person and employee are
     * always written. Only when empJobMap holds a record for the employee are the current business
     * unit, job, grade and level schemes and values, job scheme, start date, sequence/family/class
     * text and bill number added. Each id is wrapped by
     * BatchChangeGradeLevelImport.buildJsonObject.
     */
    public void buildEntryValue(Map<Long, DynamicObject> empJobMap, JSONObject billJsonValue,
                                  DynamicObject talentFile, String billno) {
        billJsonValue.put("talentfileentry", BatchChangeGradeLevelImport.buildJsonObject(talentFile.getLong("id")));
        billJsonValue.put("person", BatchChangeGradeLevelImport.buildJsonObject(talentFile.getLong("person.id")));
        // 绑定任职经历里面的基础数据
        Long empId = talentFile.getLong("employee.id");
        billJsonValue.put("employee", BatchChangeGradeLevelImport.buildJsonObject(empId));

        DynamicObject empJobObj = empJobMap.get(empId);

        if (!HRObjectUtils.isEmpty(empJobObj)) {

            billJsonValue.put("bhrbu", BatchChangeGradeLevelImport.buildJsonObject(empJobObj.getLong("hrbu.id")));
            billJsonValue.put("bjob", BatchChangeGradeLevelImport.buildJsonObject(empJobObj.getLong("job.id")));
            billJsonValue.put("bjobgradescm",
                    BatchChangeGradeLevelImport.buildJsonObject(empJobObj.getLong("jobgradescm.id")));
            billJsonValue.put("bjobgrade",
                    BatchChangeGradeLevelImport.buildJsonObject(empJobObj.getLong("jobgrade.id")));
            billJsonValue.put("bjoblevelscm",
                    BatchChangeGradeLevelImport.buildJsonObject(empJobObj.getLong("joblevelscm.id")));
            billJsonValue.put("bjoblevel",
                    BatchChangeGradeLevelImport.buildJsonObject(empJobObj.getLong("joblevel.id")));
            billJsonValue.put("bjobscm", BatchChangeGradeLevelImport.buildJsonObject(empJobObj.getLong("jobscm.id")));
            billJsonValue.put("startdate", empJobObj.getDate("startdate"));

            // A blank name becomes "-". With sequence "S", an empty family and class "C", the
            // parts passed to appendStr are "S", "/", "-", "/", "C".
            String jobSeq = HRStringUtils.isEmpty(empJobObj.getString("jobseq.name")) ? "-"
                    : empJobObj.getString("jobseq.name");
            String jobFamily = HRStringUtils.isEmpty(empJobObj.getString("jobfamily.name")) ? "-"
                    : empJobObj.getString("jobfamily.name");
            String jobClass = HRStringUtils.isEmpty(empJobObj.getString("jobclass.name")) ? "-"
                    : empJobObj.getString("jobclass.name");

            billJsonValue.put("bseqfamclass", CommUtils.appendStr(jobSeq, "/", jobFamily, "/", jobClass));

            // 回写本次调整单编号给批量作业
            billJsonValue.put("billnoentry", billno);
        }

    }
    // 批量导入模型中有独立的员工工号这个字段
    public List<String> getExcelNumber(List<ImportBillData> importBillListAll) {
        // Collects the number field of every data entry in every bill, in row order, skipping
        // blank ones.
        List<String> numbers = new ArrayList<>();
        importBillListAll.forEach(importBillData -> importBillData.getData().forEach((billKey, billValue) -> {
            JSONObject billJsonValue = (JSONObject)billValue;
            String number = billJsonValue.getString("number");
            if (HRStringUtils.isNotEmpty(number)) {
                numbers.add(number);
            }
        }));
        return numbers;
    }

    public Set<String> getRepeatEmpNumber(List<String> numbers) {

        // An empty list yields an empty set, so no row is treated as repeated.
        if (HRCollUtil.isEmpty(numbers)) {
            return new HashSet<>(1);
        }

        Map<String, Integer> countMap = new HashMap<>(numbers.size());

        // For each number, computeIfPresent raises an existing count and putIfAbsent starts a new
        // one at 1. For ["A","B","A"] the counts end as A=2 and B=1, and the result is {A}, so
        // every row with A is rejected, including the first.
        for (String number : numbers) {
            countMap.computeIfPresent(number, (k, v) -> ++v);
            countMap.putIfAbsent(number, 1);
        }

        return countMap.entrySet().stream().filter(e -> e.getValue() >= 2).map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    public DynamicObject[] queryTalentFileByNumber(Collection<String> number, List<QFilter> paramQFilters) {
        // Caller filters come first. A null or empty paramQFilters leaves only the number,
        // current-version and primary conditions, which is how validate gets its unfiltered set.
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(8);
        if (HRCollUtil.isNotEmpty(paramQFilters)) {
            qFilters.addAll(paramQFilters);
        }
        qFilters.add(new QFilter("number", "in", number));
        qFilters.add(new QFilter("iscurrentversion", "=", "1"));
        qFilters.add(new QFilter("isprimary", "=", "1"));
        TalentFileRepository talentFileRepository = new TalentFileRepository();
        // Only these fields are loaded. validate and buildEntryValue read id, number, datastatus,
        // person.id and employee.id from the result.
        return talentFileRepository.queryTalentFileInfo("id,person,name,number,datastatus,employee,org", qFilters.toArray(new QFilter[0]));
    }

    /**
     * Merge function for the number-keyed maps. It keeps whichever of the two files has datastatus
     * "1", takes the first when both do, and also takes the first when neither does. For statuses
     * ("0","1") it keeps the second.
     */
    static class EffectDataBinaryOperator implements BinaryOperator<DynamicObject> {
        @Override
        public DynamicObject apply(DynamicObject o, DynamicObject o2) {
            String status = o.getString("datastatus");
            String o2Status = o2.getString("datastatus");
            if ("1".equals(status)) {
                return o;
            } else if ("1".equals(o2Status)) {
                return o2;
            }
            return o;
        }
    }
}
