/*
 * Checks each imported exam arrangement row and enriches it in place. Rows the basic validation
 * already rejected are skipped. A first pass counts plan and employee pairs so duplicates can be
 * found. A second pass rejects rows with missing, duplicated, unfindable or wrongly-statused
 * arrangements. For each surviving row it writes the arrangement, promotion entry and talent file
 * IDs into the row's JSON. It then converts the typed reviewer and decider numbers or names into
 * ID lists. These are drawn from committee members when a committee is given, and from enabled
 * platform users otherwise. The reviewer count is then checked against the 20-person cap.
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;
import kd.tdc.tdcs.bussiness.queryhelper.BosQueryHelper;
import kd.tdc.tjga.business.domain.repository.ExamArrangeRepository;
import kd.tdc.tjga.common.enums.examarrange.ExamArrangeStatusEnum;

public class BatchExamArrangeEntryImportValidate extends AbstractEntryValidateHandler {

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // 在基础校验后执行
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        // 已校验出错的行号
        Set<Integer> errorIndexSet = importLog.getRowErrors().values().stream().flatMap(
                t -> t.keySet().stream()).collect(Collectors.toSet());

        // 校验唯一性 key: 评定计划ID+员工ID; value: 对应的数量
        Map<String, Integer> uniqueKeyCountMap = Maps.newHashMapWithExpectedSize(list.size());
        // 统计数量
        for (ImportBillData billData : list) {
            int startIndex = billData.getStartIndex();
            if (errorIndexSet.contains(startIndex)) {
                continue;
            }
            JSONObject data = billData.getData().getJSONObject("examerentity");
            // A missing plan or employee reference becomes 0. Such rows still count here, but the
            // second pass rejects them before the duplicate check.
            Long assessPlanId = Optional.ofNullable(data.getJSONObject("assessplan_ipt")).map(obj -> obj.getLong("id")).orElse(0L);
            Long personId = Optional.ofNullable(data.getJSONObject("person_ipt")).map(obj -> obj.getLong("id")).orElse(0L);
            // Example: plan 101 and employee 202 give the key "101-202". Two rows with that key
            // give a count of 2.
            String uniqueKey = assessPlanId + "-" + personId;
            uniqueKeyCountMap.put(uniqueKey, uniqueKeyCountMap.getOrDefault(uniqueKey, 0) + 1);
        }
        // 校验处理数据
        for (ImportBillData billData : list) {
            int startIndex = billData.getStartIndex();
            if (errorIndexSet.contains(startIndex)) {
                continue;
            }
            JSONObject data = billData.getData().getJSONObject("examerentity");
            Long assessPlanId = Optional.ofNullable(data.getJSONObject("assessplan_ipt")).map(obj -> obj.getLong("id")).orElse(0L);
            Long personId = Optional.ofNullable(data.getJSONObject("person_ipt")).map(obj -> obj.getLong("id")).orElse(0L);
            // 校验评定计划与员工是否已填写
            if (assessPlanId == 0L || personId == 0L) {
                String msg = ResManager.loadKDString("请按要求填写“评定计划编码（名称）”或者“员工工号”。",
                        "BatchExamArrangeEntryImportValidate_2", "tdc-tjga-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                continue;
            }

            // 校验是否重复数据
            Integer count = uniqueKeyCountMap.get(assessPlanId + "-" + personId);
            // Every row sharing a duplicated key gets the error, not just the later copies. The
            // key is always present, because the first pass counted the same rows.
            if (count > 1) {
                String msg = ResManager.loadKDString("表格中有当前员工重复的评审安排数据，请重新确认。",
                        "BatchExamArrangeEntryImportValidate_3", "tdc-tjga-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                continue;
            }

            QFilter assessPlanFilter = new QFilter("assessplan", "=", assessPlanId);
            QFilter personFilter = new QFilter("person", "=", personId);
            // 只能处理当前处理人为自己的评审单
            QFilter handlerQFilter = new QFilter("arrangehandlers.fbasedataid", "=", RequestContext.getOrCreate().getCurrUserId());
            DynamicObject[] examArranges = ExamArrangeRepository.queryExamArranges("id,examinestatus,promoentry,talentfileid",
                    new QFilter[]{assessPlanFilter, personFilter, handlerQFilter});

            // 验证当前员工能否找到评审安排单 (找不到或者权限不足)
            if (HRArrayUtils.isEmpty(examArranges)) {
                String msg = ResManager.loadKDString("该评定计划下不存在当前员工的评审安排数据：\r\n1.请确认员工已经流转到评审安排环节并且你有权限进行处理；\r\n2.请确认员工信息是否填写正确。",
                        "BatchExamArrangeEntryImportValidate_0", "tdc-tjga-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                continue;
            }

            // 评审安排状态处理
            String examArrangeStatus = Optional.ofNullable(examArranges[0]).map(dyn -> dyn.getString("examinestatus")).orElse("");
            if (!ExamArrangeStatusEnum.NOT_ARRANGED.getStatus().equals(examArrangeStatus)
                    && !ExamArrangeStatusEnum.NOT_START.getStatus().equals(examArrangeStatus)) {
                String msg = ResManager.loadKDString("仅“评审流程状态”为“待安排、待启动”的数据可安排评审。",
                        "BatchExamArrangeEntryImportValidate_1", "tdc-tjga-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                continue;
            }

            // 填写单据关联评审安排单
            DynamicObject examArrange = examArranges[0];
            Long examArrangeId = Optional.ofNullable(examArrange).map(dyn -> dyn.getLong("id")).orElse(0L);
            // These reference objects carry only an id. A missing promotion entry or talent file
            // is written as id 0.
            data.put("arrangeinfo_entry", buildJsonObject(examArrangeId));
            // 填写岗晋申请分录
            Long promoEntryId = Optional.ofNullable(examArrange).map(dyn -> dyn.getLong("promoentry.id")).orElse(0L);
            data.put("promoentry", buildJsonObject(promoEntryId));
            // 填写人才档案
            Long talentFileId = Optional.ofNullable(examArrange).map(dyn -> dyn.getLong("talentfileid.id")).orElse(0L);
            data.put("talentfileid", buildJsonObject(talentFileId));

            // The typed reviewer and decider inputs are read before the branch. The committee
            // branch and the user branch each write a different pair of target fields.
            JSONObject cerGroup = data.getJSONObject("cergroup");
            String examerNumberIpt = data.getString("examer_number_ipt");
            String examerNameIpt = data.getString("examer_name_ipt");
            String resoerNumberIpt = data.getString("resoer_number_ipt");
            String resoerNameIpt = data.getString("resoer_name_ipt");
            // 评委团校验处理
            if (cerGroup != null) {
                Long cerGroupId = cerGroup.getLong("id");
                QFilter boidFilter = new QFilter("boid", "=", cerGroupId);
                QFilter userStatusFilter = new QFilter("userstatus", "=", "1");
                QFilter isEmployeeQFilter = new QFilter("isemp", "=", "1");
                // A member qualifies if the employee flag is "1" or the member is linked to a
                // platform user. Both cases also need userstatus "1" and must belong to this
                // committee.
                QFilter isOuterInSystem = new QFilter("ctteeper.bosuser", "!=", 0);
                Map<Object, DynamicObject> cerGroupMemberMap = BusinessDataServiceHelper.loadFromCache("tdcs_certmemberentry",
                        new QFilter[]{boidFilter, userStatusFilter, isEmployeeQFilter.or(isOuterInSystem)});

                // 评审委员校验转换
                if (HRStringUtils.isNotEmpty(examerNumberIpt)) {
                    // 评审委员 (评委团)-(编号)
                    examerConvertCerGroupMemberHandler(examerNumberIpt, cerGroupMemberMap, "membernumber", data);
                } else if (HRStringUtils.isNotEmpty(examerNameIpt)) {
                    // 评审委员 (评委团)-(姓名)
                    examerConvertCerGroupMemberHandler(examerNameIpt, cerGroupMemberMap, "membername", data);
                } else {
                    // 评审委员 (评委团)-(为空)
                    data.put("examinermul", null);
                    data.put("all_examer_entry", "");
                }
                // The cap is checked after conversion, so only matched members count. This error
                // does not skip the row, and decider conversion still runs.
                examinerNumValidator(data, "examinermul", importLog, billData, startIndex);

                // 决策人用户校验转换
                if (HRStringUtils.isNotEmpty(resoerNumberIpt)) {
                    // 决策人 (评委团)-(编号)
                    resoerConvertCerGroupMemberHandler(resoerNumberIpt, cerGroupMemberMap, "membernumber", data);
                } else if (HRStringUtils.isNotEmpty(resoerNameIpt)) {
                    // 决策人 (评委团)-(名称)
                    resoerConvertCerGroupMemberHandler(resoerNameIpt, cerGroupMemberMap, "membername", data);
                } else {
                    // 决策人 (评委团)-(为空)
                    data.put("decider", null);
                    data.put("all_resoer_entry", "");
                }
            } else {
                // 评委团-(为空)
                data.put("cergroup", null);

                // 评审委员用户校验转换
                if (HRStringUtils.isNotEmpty(examerNumberIpt)) {
                    // 评审委员 (用户)-(编号)
                    examerConvertBosUserHandler(examerNumberIpt, "number", data);
                } else if (HRStringUtils.isNotEmpty(examerNameIpt)) {
                    // 评审委员 (用户)-(姓名)
                    examerConvertBosUserHandler(examerNameIpt, "name", data);
                } else {
                    // 评审委员 (用户)-(为空)
                    data.put("bos_examinermul", null);
                    data.put("all_examer_entry", "");
                }
                examinerNumValidator(data, "bos_examinermul", importLog, billData, startIndex);

                // 决策人用户校验转换
                if (HRStringUtils.isNotEmpty(resoerNumberIpt)) {
                    // 决策人 (用户)-(编号)
                    resoerConvertBosUserHandler(resoerNumberIpt, "number", data);
                } else if (HRStringUtils.isNotEmpty(resoerNameIpt)) {
                    // 决策人 (用户)-(名称)
                    resoerConvertBosUserHandler(resoerNameIpt, "name", data);
                } else {
                    // 决策人 (用户)-(为空)
                    data.put("bos_decider", null);
                    data.put("all_resoer_entry", "");
                }
            }
        }
    }

    /**
     * 数据校验：评审委员数量最多20人，超出则记录错误
     */
    private static void examinerNumValidator(JSONObject data, String examFieldKey, ImportLog importLog, ImportBillData billData,
                                             int startIndex) {
        // A missing or null array counts as 0 reviewers, so an empty selection always passes.
        // Example: 21 matched reviewers exceed 20 and log the error.
        Integer examinerNum = Optional.ofNullable(data.getJSONArray(examFieldKey)).map(JSONArray::size).orElse(0);
        if (examinerNum > 20) {
            String msg = ResManager.loadKDString("最多可以选择20名评议评委。",
                    "BatchExamArrangeEntryImportValidate_4", "tdc-tjga-formplugin", new Object[0]);
            importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
        }
    }


    /**
     * Wraps an ID as a reference object such as {"id": 5}. The import writes base data references
     * in this form.
     */
    private JSONObject buildJsonObject(Long baseDataId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", baseDataId);
        return jsonObject;
    }

    /**
     * 处理评审委员 (评委团)
     */
    private void examerConvertCerGroupMemberHandler(String numberOrName, Map<Object, DynamicObject> cerGroupMemberMap,
                                                    String filterField, JSONObject data) {
        // 逗号切割
        String[] numberArr = numberOrName.split(",");
        Set<String> numberSet = new HashSet<>(Arrays.asList(numberArr));
        JSONArray cerGroupMemberJsonArray = new JSONArray();
        for (DynamicObject dynObj : cerGroupMemberMap.values()) {
            // Members are kept in the cached map's order, and input values that match no member
            // are dropped silently. If none match, the reviewer fields are cleared.
            if (numberSet.contains(dynObj.getString(filterField))) {
                JSONObject jsonObject = buildJsonObject(dynObj.getLong("id"));
                jsonObject.put("membername", dynObj.getString("membername"));
                cerGroupMemberJsonArray.add(jsonObject);
            }
        }
        if (cerGroupMemberJsonArray.isEmpty()) {
            data.put("examinermul", null);
            data.put("all_examer_entry", "");
        } else {
            data.put("examinermul", cerGroupMemberJsonArray);
            // The display text joins the matched member names with commas, in the same order as
            // the ID array.
            String joinName =
                    cerGroupMemberJsonArray.stream().map(dyn -> ((JSONObject)dyn).getString("membername")).collect(Collectors.joining(","));
            data.put("all_examer_entry", joinName);
        }
    }

    /**
     * 校验决策人(评委团用户)
     */
    private void resoerConvertCerGroupMemberHandler(String numberOrName, Map<Object, DynamicObject> cerGroupMemberMap,
                                                    String filterField, JSONObject data) {
        JSONObject decider = null;
        String joinName = "";
        for (DynamicObject dynObj : cerGroupMemberMap.values()) {
            // The loop does not stop at the first match. If several members share the value, the
            // last one in the map wins.
            if (numberOrName.equals(dynObj.getString(filterField))) {
                decider = buildJsonObject(dynObj.getLong("id"));
                joinName = dynObj.getString("membername");
            }
        }

        if (decider == null) {
            data.put("decider", null);
            data.put("all_resoer_entry", "");
        } else {
            data.put("decider", decider);
            data.put("all_resoer_entry", joinName);
        }
    }

    /**
     * 处理评审委员 (用户)
     */
    private void examerConvertBosUserHandler(String numberOrName, String filterField, JSONObject data) {
        // 逗号切割
        String[] numberArr = numberOrName.split(",");
        // A single "in" query resolves all comma-separated values. Values that match no enabled
        // user simply add nothing to the result.
        DynamicObject[] bosUsers = queryEnableBosUser(new QFilter(filterField, "in", numberArr));
        JSONArray bosUserJsonArray = new JSONArray();
        for (DynamicObject bosUser : bosUsers) {
            JSONObject jsonObject = buildJsonObject(bosUser.getLong("id"));
            bosUserJsonArray.add(jsonObject);
        }
        if (bosUserJsonArray.isEmpty()) {
            data.put("bos_examinermul", null);
            data.put("all_examer_entry", "");
        } else {
            data.put("bos_examinermul", bosUserJsonArray);
            // Names follow the order of the query result, which matches the ID array built above.
            String joinName = Arrays.stream(bosUsers).map(dyn -> dyn.getString("name")).collect(Collectors.joining(","));
            data.put("all_examer_entry", joinName);
        }
    }

    private void resoerConvertBosUserHandler(String numberOrName, String filterField, JSONObject data) {
        // The whole cell is matched exactly, not split. When several users match, the first one
        // returned becomes the decider.
        DynamicObject[] bosUsers = queryEnableBosUser(new QFilter(filterField, "=", numberOrName));
        if (HRArrayUtils.isEmpty(bosUsers)) {
            data.put("bos_decider", null);
            data.put("all_resoer_entry", "");
        } else {
            DynamicObject resoer = bosUsers[0];
            data.put("bos_decider", buildJsonObject(resoer.getLong("id")));
            data.put("all_resoer_entry", resoer.getString("name"));
        }
    }

    /**
     * The caller's filter is combined with the not-forbidden and enabled conditions. Disabled or
     * forbidden users can never be selected.
     */
    private static DynamicObject[] queryEnableBosUser(QFilter filter) {
        QFilter isForbiddenFilter = new QFilter("isforbidden", "=", false);
        QFilter enableFilter = new QFilter("enable", "=", true);
        return BosQueryHelper.queryBosUserByFilters(new QFilter[] {filter, isForbiddenFilter, enableFilter});
    }
}
