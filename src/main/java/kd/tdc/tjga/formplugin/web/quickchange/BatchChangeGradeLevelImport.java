/*
 * Handles the import of bill entries in which each row carries a job grade and a job level. Before
 * a grade or level lookup, it adds scheme status filters to the query. After the lookup, records
 * with the same name are merged. Before validation, custom validators are registered using the org
 * and bill number of the page whose id is kept in the session. After the imported values are
 * written back, any grade or level not found in its scheme's entry rows is cleared. Two static
 * helpers collect job records by the ids found in the raw import JSON and build an id-only
 * reference object.
 */
package kd.tdc.tjga.formplugin.web.quickchange;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.tdc.tjga.business.domain.repository.HbjmRepository;
import kd.tdc.tjga.common.constants.QuickChangeConstants;
import kd.tdc.tjga.common.util.CommUtils;

/**
 * @description: *批量调整职等级*导入插件
 */
public class BatchChangeGradeLevelImport implements HREntryImportPlugin, QuickChangeConstants {

    /**
     * 自定义加载基础资料分录字段查询基础资料过滤条件插件
     * 用于加载几个代基础资料分录字段数据过滤待查询的基础资料数据
     * @param args
     */
    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // The field id decides which of the two filter sets is added; any other field keeps its
        // filters as they came.
        String fieldId = args.getFieldId();
        // 仅在导入时才能用
        if (args.isImportInvoke()) {
            // The existing filters are turned into a list so the scheme filters are added to them
            // rather than replacing them, and the array goes back into args only when one of the
            // two fields matched.
            List<QFilter> list = args.arrayToList(args.getFilters());
            // 职等、职级字段按所属方案设置过滤条件：启用状态*数据状态*当前版本*生效状态*初始化状态
            if ("jobgrade".equals(fieldId)) {
                list.addAll(getGradeLevelFilters("jobgradescm.enable",
                        "jobgradescm.status",
                        "jobgradescm.iscurrentversion",
                        "jobgradescm.datastatus",
                        "jobgradescm.initstatus"));
                args.setFilters(list.toArray(new QFilter[0]));
            }
            // This is not an else-if, but one field id can equal only one of the two strings, so
            // at most one filter set is added per call.
            if ("joblevel".equals(fieldId)) {
                list.addAll(getGradeLevelFilters("joblevelscm.enable",
                        "joblevelscm.status",
                        "joblevelscm.iscurrentversion",
                        "joblevelscm.datastatus",
                        "joblevelscm.initstatus"));
                args.setFilters(list.toArray(new QFilter[0]));
            }
        }
    }

    /**
     * 根据字段导入时，自动对提交的数据去重的功能
     * @param args
     */
    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        // 仅在导入时才能用
        if (args.isImportInvoke()) {
            String baseDataName = args.getBaseDataName();
            // 初始化基础资料字段数据：导入时，根据唯一字名称段过滤基础资料数据（查询返回的数据进行过滤）
            if (CommUtils.anyMatchStr(baseDataName, new String[]{"hbjm_joblevelhr", "hbjm_jobgradehr"})) {
                DynamicObject[] datas = args.getDatas();
                // With zero or one record there is nothing to merge, so the lookup result is kept
                // as it is.
                if (HRArrayUtils.isEmpty(datas) || datas.length == 1){
                    return;
                }
                // 按名称去重，重名时保留第一条
                Map<String, DynamicObject> map = Arrays.stream(datas)
                        .collect(Collectors.toMap(
                                k -> k.getString("name"),
                                v -> v,
                                (v1, v2) -> v1)
                        );
                if (HRMapUtils.isEmpty(map)) {
                    return;
                }
                if (HRCollUtil.isEmpty(map.values())) {
                    return;
                }
                // Example: three records named P1, P1 and P2 give a map of P1 to the first record
                // and P2 to the third, so two records are handed back; their order follows the
                // map, not the original array.
                args.setDatas(map.values().toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 获取职等、职级方案数据状态过滤条件
     * @param enable 启用状态字段名称
     * @param status 数据状态字段名称
     * @param iscurrentVersion 当前版本字段名称
     * @param dataStatus 生效状态字段名称
     * @param initStatus 初始化状态字段名称
     * @return 职等、职级方案数据状态过滤条件
     */
    private List<QFilter> getGradeLevelFilters(String enable,
                                               String status,
                                               String iscurrentVersion,
                                               String dataStatus,
                                               String initStatus) {
        // 启用状态=1
        QFilter enableFilter = new QFilter(enable, "=", "1");
        // 数据状态=C
        QFilter statusFilter = new QFilter(status, "=", "C");
        // 当前版本=1
        QFilter currentVersionFilter = new QFilter(iscurrentVersion, "=", "1");
        // 生效状态=1
        QFilter dataStatusFilter = new QFilter(dataStatus, "=", "1");
        // 初始化状态=2
        QFilter initStatusFilter = new QFilter(initStatus, "=", "2");
        // All five checks compare against fixed literals. The caller passes property names
        // prefixed with the scheme field, so the same set serves both jobgradescm and joblevelscm.
        return Lists.newArrayList(enableFilter, statusFilter, currentVersionFilter, dataStatusFilter, initStatusFilter);
    }

    /**
     * 自定义导入校验插件入口
     * 用于在导入时，增加自定义导入的校验插件
     * @param args
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // The page id is stored in the session under tjga_batchjob_pageid; if it is absent, or no
        // view exists for it, the method returns before any custom validator is set.
        String pageId = SessionManager.getCurrent().get("tjga_batchjob_pageid");
        if (HRStringUtils.isEmpty(pageId)) {
            return;
        }
        // The view is used only to read the bill's header data: the org and the bill number.
        IFormView viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (viewNoPlugin == null) {
            return;
        }
        DynamicObject dataEntity = viewNoPlugin.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        Map<String, Object> paramMap = new HashMap<>();
        // org and billnoentry are put into the map only when an org is set; otherwise the
        // validator gets an empty map.
        if (!HRObjectUtils.isEmpty(org)) {
            paramMap.put("org", org);
            paramMap.put("billnoentry", dataEntity.getString("billno"));
        }

        // ======= 批量调整职等职级导入自定义校验 =======
        args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, new BatchChangeGradeLevelValidator(paramMap));
        // Both validators are registered under CUSTOM_VALIDATOR. The first receives the header
        // values gathered above; the second takes no parameters.
        args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, new CheckAndModifyDataValidator());
    }


    /**
     * 导入数据反填后，清除不属于所选方案的职等、职级
     * @param args
     */
    @Override
    public void afterBackFillData(AfterBackFillDataEventArgs args) {
        // 清除关联错误的基础数据
        DynamicObjectCollection entryEntity = args.getDataModel().getEntryEntity("changeentry");
        // Each changeentry row is checked on its own, and grade and level are tested separately,
        // so a row may lose one and keep the other.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject rowObj = entryEntity.get(i);
            // 职等不在职等方案分录中时清空
            DynamicObject gradeScmObj = rowObj.getDynamicObject("jobgradescm");
            // A row with no grade scheme keeps its grade. With a scheme, the grade is cleared when
            // it is empty, when the scheme's entryentity is empty, or when no entry row id equals
            // the grade id, because existsInScmEntry returns false in all three cases.
            if (!HRObjectUtils.isEmpty(gradeScmObj)
                    && !existsInScmEntry(gradeScmObj.getDynamicObjectCollection("entryentity"),
                    rowObj.getDynamicObject("jobgrade"))) {
                    rowObj.set("jobgrade",null);
            }
            // 职级不在职级方案分录中时清空
            DynamicObject levelScmObj = rowObj.getDynamicObject("joblevelscm");
            // The same rule applies to the level against the joblevelscm entry rows.
            if (!HRObjectUtils.isEmpty(levelScmObj)
                    && !existsInScmEntry(levelScmObj.getDynamicObjectCollection("entryentity"),
                                    rowObj.getDynamicObject("joblevel"))) {
                rowObj.set("joblevel",null);
            }
        }
        // Refreshing changeentry sends the cleared values to the page.
        args.getFormView().updateView("changeentry");

    }

    /**
     * 判断给定的基础资料是否存在于职等或职级方案的分录中
     *
     * @param scmObjColl 职等或职级方案下的分录
     * @param obj 基础资料数据
     * @return true：存在于方案分录中， false：分录为空、数据为空或不存在于方案分录中
     */
    public boolean existsInScmEntry(DynamicObjectCollection scmObjColl, DynamicObject obj) {
        // Only tests membership and changes nothing; the caller clears the field when this returns
        // false.
        if (HRCollUtil.isEmpty(scmObjColl)) {
            return false;
        }
        if (HRObjectUtils.isEmpty(obj)) {
            return false;
        }
        boolean existsId = false;
        // Matching is by id alone. For example, obj id 1001 returns true as soon as an entry row
        // with id 1001 is found, and the loop stops there.
        long id = HRDyObjectPropUtil.getId(obj);
        for (DynamicObject entryRow : scmObjColl) {
            long rowId = entryRow.getLong("id");
            if (rowId == id) {
                existsId = true;
                break;
            }
        }
        return existsId;
    }

    /**
     * 查询导入数据中引用的职位，按职位id返回
     *
     * @param importBillDataList
     * @return
     */
    public static Map<Long, DynamicObject> queryJobDyObj(List<ImportBillData> importBillDataList) {
        // Job ids from every row of every bill go into one set, so duplicates are fetched once and
        // a single query serves the whole import.
        Set<Long> jobIdSet = new HashSet<>(16);
        for (ImportBillData importBillData : importBillDataList) {
            importBillData
                    .getData()
                    .forEach(
                            (k, v) -> {
                                // Each value of getData is handled as a row JSONObject, and the id
                                // of its job reference is collected; a row without a job adds
                                // nothing, and checkJob clears that row's job fields.
                                JSONObject rowEntry = (JSONObject) v;
                                JSONObject job = rowEntry.getJSONObject("job");
                                if (job != null) {
                                    Long jobId = job.getLong("id");
                                    jobIdSet.add(jobId);
                                }
                            });
        }
        // A single in-filter covers all collected ids.
        QFilter[] qFilters = new QFilter[] {
                new QFilter("id", "in", jobIdSet),
        };
        // Only the listed properties are loaded, plus the id that keys the result.
        DynamicObject[] jobObjs =
                HbjmRepository.queryJobByFilter(qFilters, "lowjobgrade,lowjoblevel,jobscm,jobseq,jobfamily,jobclass");
        // Results are keyed by job id, keeping the first record if an id comes back twice, so a
        // row's job can be looked up by the id in its JSON.
        return Arrays.stream(jobObjs)
                .collect(
                        Collectors.toMap(
                                k -> k.getLong("id"),
                                v -> v,
                                (v1, v2) -> v1)
                );
    }

    /**
     * 构建仅含id的基础资料json对象
     *
     * @param baseDataId 基础资料id
     * @return 基础资料json对象
     */
    public static JSONObject buildJsonObject(Long baseDataId) {
        // Builds {"id": baseDataId}, the same shape that queryJobDyObj reads from a row's job
        // entry.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", baseDataId);
        return jsonObject;
    }


}
