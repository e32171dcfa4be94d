/*
 * Fills the exam arrangement export template before it is written. Each template row is mapped to
 * its arrangement ID. The arrangements are loaded, and through their assessment applications the
 * reviewer and decider names are gathered. The row's cells are then overwritten by column key with
 * those names and with person, position, grade, level, company and organization names. All lookups
 * happen once up front, and the per-cell loop only reads from the prepared maps.
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.business.domain.repository.ExamArrangeRepository;

/**
 * @Description 该类用于处理数据在开始填充在模板中之前的数据处理
 */
public class ExamArrangeTplExportPlugin implements HRExportPlugin {

    /**
     * 模板数据写入前, 用于额外处理，修改处理好的数据
     * 
     * @param args 模板数据写入前参数对象
     */
    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        // With no template rows there is nothing to overwrite. Returning early also avoids an
        // empty "in" query.
        if (tplDataRows.isEmpty()) {
            return;
        }
        // key: 模板对应行号 value: key: 关联字段  value：数据
        Map<Integer, Map<String, Object>> rowDataPkIds = args.getRowDataPkIds();
        // Each template row sequence maps to the tjga_examschedule primary key recorded for that
        // row. The loop below looks these up by sequence.
        Map<Integer, Object> rowSeq2ExamIdMap = rowDataPkIds.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get("tjga_examschedule")));

        // 评审安排信息ID
        Collection<Object> examScheduleIds =  rowSeq2ExamIdMap.values();
        DynamicObject[] examArranges = ExamArrangeRepository.queryExamArranges(
                "person,promoentry,talentfileid,assessapply", new QFilter[]{new QFilter("id", "in", examScheduleIds)});
        if (HRArrayUtils.isEmpty(examArranges)) {
            return;
        }

        // 评审申请id：评审安排id
        Map<Long, DynamicObject> examId2DynMap = Maps.newHashMapWithExpectedSize(examArranges.length);
        Map<Long, List<Long>> applyId2ExamIdMap = Maps.newHashMapWithExpectedSize(examArranges.length);
        for (DynamicObject examArrange : examArranges) {
            // Keyed by application ID so the application query results can be traced back to their
            // arrangements. Arrangements that share an application all get its names.
            applyId2ExamIdMap.computeIfAbsent(examArrange.getLong("assessapply.id"), key -> new ArrayList<>())
                    .add(examArrange.getLong("id"));
            examId2DynMap.put(examArrange.getLong("id"), examArrange);
        }
        // 评定申请id
        List<Long> assessApplyIds = new ArrayList<>(applyId2ExamIdMap.keySet());
        String selectFields =  "resolutemem,resoluteuser,reviewevaluateentry,reviewevaluateentry.examsysuser,reviewevaluateentry.exammem";
        DynamicObject[] applyBills = ApplyBillRepository.queryApplyBillByIds(selectFields, assessApplyIds);
        // 评审安排id: [评委, 决策人]
        Map<Long, Map<String, String>> judgesInfoMap = Maps.newHashMapWithExpectedSize(applyBills.length);
        for (DynamicObject applyBill : applyBills) {
            Map<String, String> judgesInfo = new HashMap<>(8);
            DynamicObjectCollection reviewEvaluateEntry = applyBill.getDynamicObjectCollection("reviewevaluateentry");
            StringBuilder nameBuilder = new StringBuilder();
            // Committee members take priority over platform users, row by row. Rows with neither
            // are skipped and add no name.
            for (DynamicObject reviewEvaluateRow : reviewEvaluateEntry) {
                DynamicObject commOrgUser = reviewEvaluateRow.getDynamicObject("exammem");
                DynamicObject examSysUser = reviewEvaluateRow.getDynamicObject("examsysuser");
                if (commOrgUser != null) {
                    nameBuilder.append(HRDyObjectPropUtil.getName(commOrgUser)).append(",");
                } else if (examSysUser != null) {
                    nameBuilder.append(HRDyObjectPropUtil.getName(examSysUser)).append(",");
                }
            }
            // Drops the trailing comma. Example: "Li,Wang," becomes "Li,Wang", and no names give
            // an empty string.
            judgesInfo.put("exam", nameBuilder.length() == 0 ? "" : nameBuilder.substring(0, nameBuilder.length() - 1));

            String resoInfo = "";
            DynamicObject resoMem = applyBill.getDynamicObject("resolutemem");
            DynamicObject resoBosUser = applyBill.getDynamicObject("resoluteuser");
            // The decider follows the same priority: the committee member first, then the platform
            // user, otherwise an empty string.
            if (resoMem != null) {
                resoInfo = HRDyObjectPropUtil.getName(resoMem);
            } else if (resoBosUser != null) {
                resoInfo = HRDyObjectPropUtil.getName(resoBosUser);
            }
            judgesInfo.put("reso", resoInfo);

            // Applications are stored under their arrangement IDs so template rows, which know only
            // arrangement IDs, can find the names.
            for (Long examId : applyId2ExamIdMap.get(applyBill.getLong("id"))) {
                // 评审安排id: [评委, 决策人]
                judgesInfoMap.put(examId, judgesInfo);
            }
        }

        for (int i = 0; i < tplDataRows.size(); i++) {
            // Template rows are zero-based here but their sequence keys are looked up as i + 1.
            // The first template row therefore reads key 1.
            Long rowPkId = (Long)rowSeq2ExamIdMap.get(i + 1);
            Map<String, String> judgesInfo = judgesInfoMap.get(rowPkId);
            Map<Integer, Map<String, Object>> tplDataRow = tplDataRows.get(i);

            for (Map.Entry<Integer, Map<String, Object>> cellEntry : tplDataRow.entrySet()) {
                Map<String, Object> map = cellEntry.getValue();
                // Each cell map holds its column identifier under "key" and its output value under
                // "val". Only the columns listed below are overwritten.
                Object colKey = map.get("key"); // 列标识
                // 评审委员-文本（导出结果用）
                if ("examer_txt_ept".equals(colKey) && judgesInfo != null) {
                    map.put("val", judgesInfo.get("exam"));
                }
                // 决策人-文本（导出结果用）
                if ("resoer_txt_ept".equals(colKey) && judgesInfo != null) {
                    map.put("val", judgesInfo.get("reso"));
                }
                // 已存在评审安排信息 
                DynamicObject examArrange = examId2DynMap.get(rowPkId);
                // The reviewer and decider columns are filled whenever the row's application was
                // found, and left as they are otherwise. The remaining columns are left as they
                // are for rows whose arrangement was not loaded.
                if (HRObjectUtils.isEmpty(examArrange)) {
                    continue;
                }
                DynamicObject person = examArrange.getDynamicObject("person");
                if ("personname_ept".equals(colKey)) {
                    map.put("val", HRDyObjectPropUtil.getName(person));
                }
                if ("personnumber_ept".equals(colKey)) {
                    map.put("val", HRDyObjectPropUtil.getString(person, "number"));
                }
                DynamicObject promoEntry = examArrange.getDynamicObject("promoentry");
                if ("applyposition_ept".equals(colKey)) {
                    // Position, grade and level come from the superior job fields of the promotion
                    // entry linked to the arrangement.
                    map.put("val", HRDyObjectPropUtil.getName(promoEntry.getDynamicObject("supjob")));
                }
                if ("applygrade_ept".equals(colKey)) {
                    map.put("val", HRDyObjectPropUtil.getName(promoEntry.getDynamicObject("supjobgrade")));
                }
                if ("applyjoblevel_ept".equals(colKey)) {
                    map.put("val", HRDyObjectPropUtil.getName(promoEntry.getDynamicObject("supjoblevel")));
                }
                DynamicObject talentFile = examArrange.getDynamicObject("talentfileid");
                // Company and administrative organization come from the talent file linked to the
                // arrangement, not from the person record.
                if ("company_ept".equals(colKey)) {
                    map.put("val", HRDyObjectPropUtil.getName(talentFile.getDynamicObject("company")));
                }
                if ("adminorg_ept".equals(colKey)) {
                    map.put("val", HRDyObjectPropUtil.getName(talentFile.getDynamicObject("adminorg")));
                }
            }
        }
    }

}
