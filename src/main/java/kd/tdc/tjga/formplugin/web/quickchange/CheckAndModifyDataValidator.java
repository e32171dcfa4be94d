/*
 * Validates imported quick-change rows after earlier validators and repairs them in place. Rows
 * whose index already has an entry in the import log's row errors are skipped. For each remaining
 * row entry, the code checks the HR business unit, then the job, then the grade and level
 * sequences with their entries, then two dates. A failed check does not add an error; it nulls the
 * bad field and the fields that depend on it, so this order matters. Job objects are loaded once
 * per batch and shared by the job and sequence checks, and sequence queries reuse the filter list
 * from commQfilter.
 */
package kd.tdc.tjga.formplugin.web.quickchange;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.basedata.service.BaseDataServiceImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;
import kd.tdc.tjga.business.domain.repository.HbjmRepository;
import kd.tdc.tjga.business.formservice.BatchChangeGradeLevelFormService;
import kd.tdc.tjga.business.formservice.PermissionFormService;
import kd.tdc.tjga.common.constants.QuickChangeConstants;
import kd.tdc.tjga.common.util.CommUtils;

/**
 * 数据校验
 */
public class CheckAndModifyDataValidator extends AbstractEntryValidateHandler implements QuickChangeConstants {

    /**
     * Used for per-entry trace messages, each tagged with the entry's "number" value.
     */
    private static final Log logger = LogFactory.getLog(CheckAndModifyDataValidator.class);

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // Returned as this handler's role in the validator ordering; validate reads the row errors
        // already recorded in importLog.
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {

        // Only the row indexes matter here. The values of the outer row-error map are maps keyed
        // by row index, and all their keys go into one set.
        Set<Integer> errorIndexSet = new HashSet<>(16);
        //收集已报错的行号
        Collection<ConcurrentHashMap<Integer, ImportRowErrorLog>> values = importLog.getRowErrors().values();
        for (ConcurrentHashMap<Integer, ImportRowErrorLog> value : values) {
            Enumeration<Integer> keys = value.keys();
            while (keys.hasMoreElements()) {
                errorIndexSet.add(keys.nextElement());
            }
        }

        //保留未报错数据
        List<ImportBillData> rightImportBillDataList = list.stream().filter(row -> !errorIndexSet.contains(row.getStartIndex())).collect(Collectors.toList());
        // When every row already has an error, the method returns before the batch job query runs.
        if (HRCollUtil.isEmpty(rightImportBillDataList)) {
            return;
        }

        //查询导入职务对象
        Map<Long, DynamicObject> jobObjMap = BatchChangeGradeLevelImport.queryJobDyObj(rightImportBillDataList);

        // Within one ImportBillData, each data value is one entry, checked independently of the
        // others.
        for (ImportBillData importBillData : rightImportBillDataList) {

            // A return inside this lambda skips only the current entry; forEach still moves on to
            // the next one.
            importBillData.getData().forEach((k, v) -> {

                JSONObject rowEntry = (JSONObject) v;
                String number = rowEntry.getString("number");
                //1、人力业务组织
                Long hrBuId = checkHrBu(rowEntry);
                // checkHrBu returns 0 when hrbu is absent. When hrbu is present but out of scope,
                // it clears the field yet still returns the id, so the later checks run with that
                // id.
                if (hrBuId == null || hrBuId.longValue() == 0L) {
                    logger.info("[excel import {}]  hrbuId is empty", number);
                    return;
                }

                //2、取导入职务查询条件校验
                boolean result = checkJob(rowEntry, jobObjMap, hrBuId);
                // A false result means the job, both sequences and both entry fields are already
                // cleared, so the sequence and date steps are skipped for this entry.
                if (!result) {
                    return;
                }
                //3、职务序列职级：职务有预设序列则以预设为准，否则使用导入的值
                checkGradeOrLevelScm(hrBuId, jobObjMap, rowEntry, "jobgradescm", "jobgrade");
                //4、职务级别序列及序列等级，校验逻辑同上
                checkGradeOrLevelScm(hrBuId, jobObjMap, rowEntry, "joblevelscm", "joblevel");
                //5、数据项生效日期值>变动申请生效日期值
                checkEffect(rowEntry);

            });
        }
    }

    /**
     * 5、数据项生效日期值>变动申请生效日期值
     */
    public void checkEffect(JSONObject rowEntry) {
        Date startDate = rowEntry.getDate("startdate");
        Date changeEffDate = rowEntry.getDate("changeeffdate");
        // The comparison is made only when both dates can be read; otherwise the entry is left
        // unchanged.
        if (startDate == null || changeEffDate == null) {
            return;
        }
        // Equal dates also clear the value, since after() is false when the two dates are the same
        // instant. The value is written directly because resetField only nulls values that are
        // JSON objects.
        if (!changeEffDate.after(startDate)) {
            //清空数据项生效日期
            rowEntry.put("changeeffdate", null);
        }
    }

    /**
     * 1、人力业务组织
     */
    public Long checkHrBu(JSONObject rowEntry) {

        JSONObject hrbu = rowEntry.getJSONObject("hrbu");
        String number = rowEntry.getString("number");
        // A missing hrbu clears every field that depends on it. validate treats the returned 0 as
        // "no business unit".
        if (hrbu == null) {
            resetField(rowEntry, "hrbu", "job", "jobgradescm", "jobgrade", "joblevelscm", "joblevel");
            return 0L;
        }
        Long hrBuId = hrbu.getLong("id");

        //获取数据规则范围
        PermissionFormService permissionFormService = new PermissionFormService();
        // The data rule for property hrbu of tjga_batchjob decides which branch applies, based on
        // the filter's property name.
        QFilter hrbuFilter = permissionFormService.getDataRuleForBdProp("tjga_batchjob", "hrbu");
        logger.info("[excel import {}] checkHrBu filters:{}", number, hrbuFilter.toString());
        // When the filter property is "1", hrbu must be in the list returned by getAllOrg; an
        // empty list resets the row as well.
        if ("1".equals(hrbuFilter.getProperty())) {
            List<Long> allOrg = OrgUnitServiceHelper.getAllOrg("21");//若无则所有业务组织
            if (HRCollUtil.isEmpty(allOrg) || !allOrg.contains(hrBuId)) {
                resetField(rowEntry, "hrbu", "job", "jobgradescm", "jobgrade", "joblevelscm", "joblevel");
            }
        } else if ("id".equals(hrbuFilter.getProperty())) {
            // When the property is "id", the filter value is used as the set of allowed ids, and a
            // null value becomes an empty set that rejects every id. Example: allowed {100, 200}
            // and hrbu 300 gives a reset.
            Set<Long> allowedIds = hrbuFilter.getValue() == null ? new HashSet<>() : (Set<Long>) hrbuFilter.getValue();
            if (!allowedIds.contains(hrBuId)) {
                resetField(rowEntry, "hrbu", "job", "jobgradescm", "jobgrade", "joblevelscm", "joblevel");
            }
        }

        // Any other filter property leaves the entry unchanged and returns the id as read.
        return hrBuId;
    }

    /**
     * 2、校验职务是否在数据范围内
     */
    public boolean checkJob(JSONObject rowEntry, Map<Long, DynamicObject> jobObjMap, Long hrBuId) {

        JSONObject job = rowEntry.getJSONObject("job");
        String number = rowEntry.getString("number");
        // A missing job clears the job together with the sequence and entry fields that are
        // derived from it.
        if (job == null) {
            logger.info("[excel import {}] job is null", number);
            resetField(rowEntry, "job", "jobgradescm", "jobgrade", "joblevelscm", "joblevel");
            return false;
        }

        // The job must pass the common status filters, belong to a sequence the user may see for
        // this business unit, be visible to hrBuId as base data, and match the imported id.
        List<QFilter> filters = commQfilter();
        filters.add(buildScmPermissionFilter(hrBuId));
        filters.add(BaseDataServiceHelper.getBaseDataFilter(job.getString("$basedataentity"), hrBuId));
        filters.add(new QFilter("id", "=", job.getLong("id")));
        logger.info("[excel import {}] checkJob filters:{}", number, filters.toString());
        boolean exists = HbjmRepository.existsJobByFilter(filters.toArray(new QFilter[]{}));
        //校验职务是否存在
        if (!exists) {
            //职务为空的话，其他字段也需要清空
            logger.info("[excel import {}] job not exists:{}", number, job.getLong("id"));
            resetField(rowEntry, "job", "jobgradescm", "jobgrade", "joblevelscm", "joblevel");
        } else {
            //设置sequencefamilyclass数据
            Long excelJobId = job.getLong("id");
            // seqfamclass is taken from the job object preloaded for the batch, not from a new
            // query.
            DynamicObject jobDyObj = jobObjMap.get(excelJobId);
            BatchChangeGradeLevelFormService formService = new BatchChangeGradeLevelFormService();
            String afterSeqFamilyClass = formService.getAfterSeqFamilyClass(jobDyObj);
            rowEntry.put("seqfamclass", afterSeqFamilyClass);

        }
        return exists;
    }

    /**
     * 导入职务权限范围
     *
     */
    public QFilter buildScmPermissionFilter(Long hrBuId) {
        // The current user's id drives the permission lookup in queryJobScm.
        long userId = RequestContext.get().getCurrUserId();
        List<Long> orgIds = Lists.newArrayList(hrBuId);
        //查询职务序列数据
        DynamicObject[] dynamicObjects = queryJobScm(userId, orgIds);
        if (HRObjectUtils.isEmpty(dynamicObjects)) {
            // "1 != 1" matches nothing, so when no sequence is visible, checkJob finds no job and
            // clears the row's job fields.
            return new QFilter("1", "!=", 1);
        }
        List<Long> ids = Arrays.stream(dynamicObjects)
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        return new QFilter("jobscm.id", "in", ids);
    }


    public DynamicObject[] queryJobScm(Long userId, List<Long> orgId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbjm_jobscmhr");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // A user id of 0 skips the org restriction, so every enabled sequence is returned.
        if (userId != 0) {
            // Builds a new List<Long> by parsing the string form of the given list.
            List<Long> newOrgId = JSONArray.parseArray(orgId.toString(), Long.class);
            QFilter permOrgFilter = assembleFilterByOr("hbjm_jobscmhr", newOrgId);
            // When no base-data filter can be built from the org list, the filter falls back to
            // the orgs the user holds permission on.
            if (permOrgFilter == null) {
                permOrgFilter = getPermOrgs(userId, "hjm", "hbjm_jobscmhr");
            }

            if (permOrgFilter != null) {
                enableFilter.and(permOrgFilter);
            }
        }

        return serviceHelper.queryOriginalArray("id,name,enable", new QFilter[]{enableFilter});
    }

    public static QFilter getPermOrgs(Long userId, String appId, String entityNum) {
        // Asks for the orgs on which the user holds the given permission item for this app and
        // entity.
        HasPermOrgResult orgPerm = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, "47150e89000000ac");
        if (Objects.nonNull(orgPerm)) {
            if (orgPerm.hasAllOrgPerm()) {
                // "1 = 1" matches all rows, because the user has permission on every org.
                return new QFilter("1", "=", 1);
            } else {
                List<Long> perms = orgPerm.getHasPermOrgs();
                return assembleFilterByOr(entityNum, perms);
            }
        } else {
            // A null result means queryJobScm adds no org condition beyond enable.
            return null;
        }
    }

    public static QFilter assembleFilterByOr(String entityNum, List<Long> perms) {
        // Returns null for a null or empty list, which callers use to mean "no filter".
        return !Objects.isNull(perms) && !perms.isEmpty() ? (new BaseDataServiceImpl()).getBaseDataFilter(entityNum, perms, true) : null;
    }

    /**
     * <p>
     * 职务序列职级校验、职务级别序列及序列等级
     * </p>
     */
    public void checkGradeOrLevelScm(Long orgId, Map<Long, DynamicObject> jobObjMap, JSONObject rowEntry, String scmName, String scmEntryName) {

        String number = rowEntry.getString("number");
        JSONObject job = rowEntry.getJSONObject("job");
        // The job is known to be present here, because validate calls this method only after
        // checkJob has returned true.
        long jobId = job.getLong("id");
        //jobObjMap数据必须有
        if (jobId != 0 && !HRMapUtils.isEmpty(jobObjMap)) {
            //判断是否有默认序列生效则取默认值，否则取原数据
            BatchChangeGradeLevelFormService formService = new BatchChangeGradeLevelFormService();
            DynamicObject jobDyObj = jobObjMap.get(jobId);
            // A non-zero preset sequence on the job overrides whatever the file supplied.
            long defaultJobScmId = formService.getJobGradeOrLevelScm(jobDyObj, scmName);
            logger.info("[excel import {}-{}] checkGradeOrLevelScm defaultJobScmId:{}", number, scmName, defaultJobScmId);
            // Zero means the job has no preset sequence, so the imported sequence is validated
            // instead.
            if (defaultJobScmId == 0) {
                //获取excel数据导入的序列(职级or等级)数据
                JSONObject scmJson = rowEntry.getJSONObject(scmName);
                if (scmJson != null) {
                    //根据id查询序列数据, 判断序列是否在数据规则范围
                    long excelScmId = scmJson.getLong("id");
                    List<QFilter> qFilters = commQfilter();
                    qFilters.add(new QFilter("id", "=", excelScmId));
                    // The sequence must be visible to the business unit as base data, in the same
                    // way as the job check.
                    qFilters.add(BaseDataServiceHelper.getBaseDataFilter(scmJson.getString("$basedataentity"), orgId));
                    // scmName selects which repository query runs: grade sequences or level
                    // sequences.
                    DynamicObject scmObj = "jobgradescm".equals(scmName) ?
                            HbjmRepository.queryJobScmByFilter(qFilters.toArray(new QFilter[]{}))
                            : HbjmRepository.queryJobLevelScmByFilter(qFilters.toArray(new QFilter[]{}));
                    if (HRObjectUtils.isEmpty(scmObj)) {
                        logger.info("[excel import {}-{}] checkGradeOrLevelScm scmObj is empty", number, scmName);
                        // An out-of-scope sequence clears both the sequence and its entry field.
                        resetField(rowEntry, scmName, scmEntryName);
                    } else {
                        //根据entry的名称重置id
                        checkScmEntry(rowEntry, scmObj, scmEntryName);
                    }
                } else {
                    //序列为空，重置等级数据
                    resetField(rowEntry, scmEntryName);
                }
            } else {
                //设置默认值
                rowEntry.put(scmName, BatchChangeGradeLevelImport.buildJsonObject(defaultJobScmId));
                //预设等级 查询数据
                List<QFilter> qFilters = new ArrayList<>(3);
                // The preset sequence is looked up by id only, without the commQfilter status
                // conditions.
                qFilters.add(new QFilter("id", "=", defaultJobScmId));
                DynamicObject scmObj = "jobgradescm".equals(scmName) ?
                        HbjmRepository.queryJobScmByFilter(qFilters.toArray(new QFilter[]{}))
                        : HbjmRepository.queryJobLevelScmByFilter(qFilters.toArray(new QFilter[]{}));
                checkScmEntry(rowEntry, scmObj, scmEntryName);
            }

        } else {
            // With no job id or no preloaded jobs, both the sequence and its entry field are
            // cleared.
            logger.info("[excel import {}-{}] checkGradeOrLevelScm jobId:{} or jobObjMap is null", number, scmName, jobId);
            //重置数据
            resetField(rowEntry, scmName, scmEntryName);
        }
    }

    /**
     * 校验等级名称是否相等
     */
    public void checkScmEntry(JSONObject rowEntry, DynamicObject scmObj, String scmEntryName) {
        JSONObject json = rowEntry.getJSONObject(scmEntryName);
        String number = rowEntry.getString("number");
        //null、为空时，直接不校验
        if (json == null) {
            // An absent entry field is left absent; there is nothing to match.
            return;
        }
        String excelName = json.getString("name");
        // Entries are matched by name with a case-sensitive equals, and the first match replaces
        // the imported id. Example: name "A1" and an entry row whose jobgrade_name is "A1" with id
        // 55 gives json id 55.
        DynamicObjectCollection entryCollection = scmObj.getDynamicObjectCollection("entryentity");
        String entryNameKey = "jobgrade".equals(scmEntryName) ? "jobgrade_name" : "joblevel_name";
        boolean existsId = false;
        for (DynamicObject entryRow : entryCollection) {
            String entryName = entryRow.getString(entryNameKey);
            // A blank name on either side never matches, so a blank imported name ends in a reset.
            if (CommUtils.allStrIsNotEmpty(new String[]{excelName, entryName})) {
                if (entryName.equals(excelName)) {
                    json.put("id", entryRow.getLong("id"));
                    existsId = true;
                    break;
                }
            }
        }
        if (!existsId) {
            logger.info("[excel import {}-{}] checkScmEntry entry is not exists excelName:{}", number, scmEntryName, excelName);
            resetField(rowEntry, scmEntryName);
        }
    }

    /**
     * 重置字段数据
     *
     * @param rowEntry 行数据
     * @param keys     重置字段
     */
    public void resetField(JSONObject rowEntry, String... keys) {
        for (String key : keys) {
            // Keys whose value is null or absent are skipped; only JSON object values are replaced
            // with null.
            if (rowEntry.getJSONObject(key) != null) {
                rowEntry.put(key, null);
            }
        }
    }

    /**
     * 公共条件
     *
     * @return qfilter
     */
    public List<QFilter> commQfilter() {

        //已审核
        QFilter statusQfilter = new QFilter("status", "=", "C");
        //启用
        QFilter enableQfilter = new QFilter("enable", "=", "1");
        //初始化状态
        QFilter initStatusQfilter = new QFilter("initstatus", "=", "2");
        //当前版本
        QFilter currentVersionQfilter = new QFilter("iscurrentversion", "=", "1");
        //数据状态
        QFilter dataStatusQfilter = new QFilter("datastatus", "in", Lists.newArrayList("0", "1"));
        // Each call returns a new ArrayList, so callers can append their own filters without
        // affecting other calls.
        return Lists.newArrayList(statusQfilter, enableQfilter, initStatusQfilter, currentVersionQfilter, dataStatusQfilter);

    }


}
