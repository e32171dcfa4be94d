/*
 * Runs the exam-arrangement import plugin and the template export plugin against an in-memory
 * store. Each test clears the store, seeds records with save, and builds import rows through line.
 * It then runs the rows through the shared EntryImportHost and reads back either the row error log
 * or the fields the plugin wrote into each row's examerentity JSON. setUp must run before the
 * helpers, because arrange ties every schedule to the plan it creates and the current user is set
 * to admin. The export test instead passes schedule ids to TemplateExportHost and compares cell
 * values column by column.
 */
package kd.tdc.tjga;

import static java.util.Arrays.asList;
import static kd.tdc.tjga.example.Records.row;
import static kd.tdc.tjga.example.Records.rows;
import static kd.tdc.tjga.example.Records.save;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.hr.expt.core.TemplateExportHost;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hrmp.hies.entry.core.EntryImportHost;
import kd.tdc.tjga.formplugin.web.exam.arrange.BatchExamArrangeEntryImportPlugin;
import kd.tdc.tjga.formplugin.web.exam.arrange.ExamArrangeTplExportPlugin;

class ExamArrangeTest {

    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own host and plugin.
     */
    private final EntryImportHost host = new EntryImportHost(new BatchExamArrangeEntryImportPlugin(), null);

    private DynamicObject admin;

    private DynamicObject plan;

    @BeforeEach
    void setUp() {
        // Clearing the store first keeps records from earlier tests out of the lookups, since
        // every test reuses numbers such as P01, E001 and U002.
        Store.clear();
        admin = user("U001", "张管理");
        // The import runs as this user, and arrange passes admin as handler; a schedule handled by
        // someone else is reported as not found (row 6 of importRowErrors).
        RequestContext.get().setCurrUserId(admin.getLong("id"));
        // P01 is saved with planstatus 1 and P02 with 0; planLookUpKeepsOnlyActivePlans expects
        // the lookup to find only P01.
        plan = save("tjga_assessplan", "number", "P01", "name", "年度评定", "planstatus", "1");
        save("tjga_assessplan", "number", "P02", "name", "草稿计划", "planstatus", "0");
    }

    private static DynamicObject user(String number, String name) {
        return save("bos_user", "number", number, "name", name, "isforbidden", false, "enable", true);
    }

    /**
     * Builds one exam schedule under plan for a new person, with a talent file, company and admin
     * org, and a promotion entry carrying job, grade and level. handler is stored as the single
     * arrangehandlers row, and bill, which may be null, becomes assessapply. Every call saves the
     * same org and job names, so all exported rows expect the same columns there.
     */
    private DynamicObject arrange(String number, String status, DynamicObject handler, DynamicObject bill) {
        DynamicObject person = save("hrpi_person", "number", number, "name", "员工" + number);
        DynamicObject file = save("tdcs_talentfile", "person", person, "company", save("bos_org", "name", "华东人力"),
                "adminorg", save("bos_org", "name", "人力部"));
        DynamicObject promo = save("tjga_promoentry", "supjob", save("hbjm_jobhr", "name", "人力经理"),
                "supjobgrade", save("hbjm_jobgradehr", "name", "G2"), "supjoblevel", save("hbjm_joblevelhr", "name", "L2"));
        return save("tjga_examschedule", "assessplan", plan, "person", person, "examinestatus", status, "promoentry", promo,
                "talentfileid", file, "assessapply", bill, "arrangehandlers", rows(row("fbasedataid", handler)));
    }

    /**
     * Builds one import row whose plan and person come from the host's own lookUp, which gives
     * null when nothing matches (P02 or E999 below). The rest of cells must be key-value pairs,
     * taken two at a time.
     */
    private ImportBillData line(int index, String planNo, String personNo, Object... cells) {
        JSONObject data = new JSONObject();
        data.put("assessplan_ipt", host.lookUp("assessplan_ipt", "tjga_assessplan", planNo));
        data.put("person_ipt", host.lookUp("person_ipt", "hrpi_person", personNo));
        for (int i = 0; i < cells.length; i += 2) {
            data.put((String) cells[i], cells[i + 1]);
        }
        JSONObject entry = new JSONObject();
        entry.put("examerentity", data);
        // index fills both numeric arguments; errors later finds this row's log under sheet "s" by
        // the same index.
        return new ImportBillData("s", index, index, entry);
    }

    /**
     * Returns the messages logged for one row, or an empty list when the sheet or the row has
     * none, so a clean row compares equal to asList().
     */
    private static List<String> errors(ImportLog log, int index) {
        ImportRowErrorLog rowLog = log.getRowErrors().getOrDefault("s", new ConcurrentHashMap<>()).get(index);
        return rowLog == null ? asList() : rowLog.getErrors();
    }

    private static JSONObject json(ImportBillData line) {
        return line.getData().getJSONObject("examerentity");
    }

    /**
     * Reduces a reference the plugin wrote to its id. A JSONArray becomes a list of ids (for
     * example [{id:5},{id:7}] gives [5, 7]), a single object becomes its id, and a missing key
     * gives null.
     */
    private static Object ids(ImportBillData line, String key) {
        Object value = json(line).get(key);
        if (value instanceof JSONArray) {
            return ((JSONArray) value).stream().map(item -> ((JSONObject) item).getLong("id")).collect(Collectors.toList());
        }
        return value == null ? null : ((JSONObject) value).getLong("id");
    }

    @Test
    void planLookUpKeepsOnlyActivePlans() {
        assertEquals(plan.get("id"), host.lookUp("assessplan_ipt", "tjga_assessplan", "P01").getLong("id"));
        assertNull(host.lookUp("assessplan_ipt", "tjga_assessplan", "P02"));
        // A person record carrying planstatus 0 is still found, so the status filter is expected
        // only on plan lookups.
        save("hrpi_person", "number", "E001", "planstatus", "0");
        assertNotNull(host.lookUp("person_ipt", "hrpi_person", "E001"));
    }

    @Test
    void importFillsArrangementAndUsers() {
        DynamicObject reviewer = user("U002", "李评委");
        DynamicObject decider = user("U003", "王决策");
        // The schedule status here is 2; importRowErrors shows that status 3 is rejected.
        DynamicObject arrangement = arrange("E001", "2", admin, null);
        ImportBillData line = line(1, "P01", "E001", "examer_number_ipt", "U002", "resoer_number_ipt", "U003");
        // A clean run logs no row errors at all, not just none for row 1.
        assertTrue(host.run(asList(line)).getRowErrors().isEmpty());
        assertEquals(arrangement.get("id"), ids(line, "arrangeinfo_entry"));
        assertEquals(arrangement.get("promoentry.id"), ids(line, "promoentry"));
        assertEquals(arrangement.get("talentfileid.id"), ids(line, "talentfileid"));
        assertEquals(asList(reviewer.get("id")), ids(line, "bos_examinermul"));
        assertEquals(decider.get("id"), ids(line, "bos_decider"));
        assertEquals("李评委", json(line).getString("all_examer_entry"));
        assertEquals("王决策", json(line).getString("all_resoer_entry"));
    }

    @Test
    void importRowErrors() {
        // The seven rows each break one rule. Rows 1 and 2 give null lookups (inactive plan P02,
        // unknown E999) and both get the missing message. Rows 3 and 4 repeat E001 and are both
        // flagged as duplicates. E002 has status 3, which is not allowed. E003 is handled by
        // another user, and E004 exists with no schedule, so both get the none message.
        arrange("E001", "1", admin, null);
        arrange("E002", "3", admin, null);
        arrange("E003", "1", save("bos_user", "name", "他人"), null);
        save("hrpi_person", "number", "E004");
        List<ImportBillData> lines = asList(line(1, "P02", "E001"), line(2, "P01", "E999"), line(3, "P01", "E001"),
                line(4, "P01", "E001"), line(5, "P01", "E002"), line(6, "P01", "E003"), line(7, "P01", "E004"));
        ImportLog log = host.run(lines);
        String missing = "请按要求填写“评定计划编码（名称）”或者“员工工号”。";
        String duplicate = "表格中有当前员工重复的评审安排数据，请重新确认。";
        String none = "该评定计划下不存在当前员工的评审安排数据：\r\n1.请确认员工已经流转到评审安排环节并且你有权限进行处理；"
                + "\r\n2.请确认员工信息是否填写正确。";
        List<String> expected = asList(missing, missing, duplicate, duplicate, "仅“评审流程状态”为“待安排、待启动”的数据可安排评审。",
                none, none);
        // Row indexes start at 1, hence i + 1; every failed row must also be left without
        // arrangeinfo_entry.
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(asList(expected.get(i)), errors(log, i + 1));
            assertNull(json(lines.get(i)).get("arrangeinfo_entry"));
        }
    }

    @Test
    void reviewersFromCommitteeMembersOrEnabledUsers() {
        for (String number : new String[] {"E001", "E002", "E003"}) {
            arrange(number, "1", admin, null);
        }
        DynamicObject committee = save("tdcs_certcommittee", "number", "C01", "name", "评委团");
        DynamicObject user = user("U002", "李评委");
        save("bos_user", "number", "U004", "name", "停用", "isforbidden", false, "enable", false);
        save("bos_user", "number", "U005", "name", "禁用", "isforbidden", true, "enable", true);
        // Of these members, only M01 (isemp 1) and M02 (isemp 0 but linked to a user) resolve. M03
        // (isemp 0, no link), M04 (userstatus 0) and M05 (another committee) are dropped without
        // any row error.
        Object m1 = member(committee, "M01", "孙委员", "1", "1", null);
        Object m2 = member(committee, "M02", "钱委员", "1", "0", save("tdcs_ctteeper", "bosuser", user));
        member(committee, "M03", "外部委员", "1", "0", null);
        member(committee, "M04", "离任委员", "0", "1", null);
        member(save("tdcs_certcommittee", "name", "别的评委团"), "M05", "他团委员", "1", "1", null);
        // The committee reference is taken from host.lookUp, the same way line resolves plan and
        // person.
        JSONObject c01 = host.lookUp("cergroup", "tdcs_certcommittee", "C01");
        List<ImportBillData> lines = asList(
                line(1, "P01", "E001", "cergroup", c01, "examer_number_ipt", "M01,M02,M03,M04,M05", "resoer_name_ipt", "孙委员"),
                line(2, "P01", "E002", "cergroup", c01, "examer_name_ipt", "钱委员", "resoer_number_ipt", "M03"),
                line(3, "P01", "E003", "examer_name_ipt", "李评委,停用,禁用", "resoer_number_ipt", "U004"));
        assertTrue(host.run(lines).getRowErrors().isEmpty());
        // Row 1 has a committee, so only the committee fields are filled: reviewers M01 and M02 in
        // input order and decider M01, with no bos_ user fields.
        assertEquals(asList(asList(m1, m2), m1, null, null), asList(ids(lines.get(0), "examinermul"),
                ids(lines.get(0), "decider"), ids(lines.get(0), "bos_examinermul"), ids(lines.get(0), "bos_decider")));
        assertEquals(asList("孙委员,钱委员", "孙委员"), asList(json(lines.get(0)).get("all_examer_entry"),
                json(lines.get(0)).get("all_resoer_entry")));
        // Row 2 matches reviewers by name. Its decider M03 does not resolve, leaving decider null
        // and the decider text empty rather than null.
        assertEquals(asList(asList(m2), null, ""), asList(ids(lines.get(1), "examinermul"), ids(lines.get(1), "decider"),
                json(lines.get(1)).get("all_resoer_entry")));
        // Row 3 has no committee, so names are matched against users. The disabled user (enable
        // false) and the forbidden user (isforbidden true) are dropped, and U004 as decider
        // resolves to nothing.
        assertEquals(asList(asList(user.get("id")), null, null), asList(ids(lines.get(2), "bos_examinermul"),
                ids(lines.get(2), "bos_decider"), ids(lines.get(2), "examinermul")));
        assertEquals("李评委", json(lines.get(2)).get("all_examer_entry"));
    }

    /**
     * Saves a committee member whose boid is the committee id, with the status and isemp flags as
     * given and person as the optional ctteeper link. It returns the new id so it can be compared
     * with ids().
     */
    private static Object member(DynamicObject committee, String number, String name, String status, String isEmp,
                                 DynamicObject person) {
        return save("tdcs_certmemberentry", "boid", committee.getLong("id"), "membernumber", number, "membername", name,
                "name", name, "userstatus", status, "isemp", isEmp, "ctteeper", person).get("id");
    }

    /**
     * R1 to R21 are both enabled users and active members of C01, so each number resolves with or
     * without the committee. Twenty reviewers pass, while twenty-one give the cap message on both
     * paths.
     */
    @Test
    void atMostTwentyReviewers() {
        for (String number : new String[] {"E001", "E002", "E003"}) {
            arrange(number, "1", admin, null);
        }
        DynamicObject committee = save("tdcs_certcommittee", "number", "C01");
        user("D01", "决策");
        List<String> numbers = IntStream.rangeClosed(1, 21).mapToObj(i -> user("R" + i, "R" + i).getString("number"))
                .collect(Collectors.toList());
        numbers.forEach(number -> member(committee, number, number, "1", "1", null));
        String all = String.join(",", numbers);
        List<ImportBillData> lines = asList(line(1, "P01", "E001", "examer_number_ipt", String.join(",", numbers.subList(0, 20))),
                line(2, "P01", "E002", "examer_number_ipt", all, "resoer_number_ipt", "D01"),
                line(3, "P01", "E003", "cergroup", host.lookUp("cergroup", "tdcs_certcommittee", "C01"),
                        "examer_number_ipt", all, "resoer_number_ipt", "R1"));
        ImportLog log = host.run(lines);
        String cap = "最多可以选择20名评议评委。";
        assertEquals(asList(asList(), asList(cap), asList(cap)), asList(errors(log, 1), errors(log, 2), errors(log, 3)));
        // The decider is still filled on rows that fail the reviewer cap.
        assertEquals(asList("决策", "R1"), asList(json(lines.get(1)).get("all_resoer_entry"),
                json(lines.get(2)).get("all_resoer_entry")));
    }

    @Test
    void exportFillsTemplateCells() {
        DynamicObject member = save("tdcs_certmemberentry", "name", "孙委员");
        DynamicObject user = save("bos_user", "name", "李评委");
        // The bill's review rows hold, in order, a member together with admin, a lone user, and a
        // row with only examstatus. Only the member name appears for the first row, and the third
        // row adds nothing.
        DynamicObject bill = save("tjga_jobassessapply", "reviewevaluateentry", rows(row("exammem", member, "examsysuser", admin),
                row("examsysuser", user), row("examstatus", "0")), "resolutemem", member, "resoluteuser", user);
        DynamicObject first = arrange("E001", "1", admin, bill);
        DynamicObject second = arrange("E002", "1", admin, save("tjga_jobassessapply", "billno", "JA-002"));
        // Sharing a bill with first, this schedule expects the same reviewer and decider text.
        DynamicObject sameBill = arrange("E003", "1", admin, bill);
        DynamicObject noBill = arrange("E004", "1", admin, null);
        List<Map<Integer, Map<String, Object>>> out = TemplateExportHost.export(new ExamArrangeTplExportPlugin(),
                "tjga_examschedule", asList(first.getLong("id"), second.getLong("id"), sameBill.getLong("id"),
                        noBill.getLong("id")), "personname_ept", "personnumber_ept",
                "applyposition_ept", "applygrade_ept", "applyjoblevel_ept", "company_ept", "adminorg_ept", "examer_txt_ept",
                "resoer_txt_ept", "other_ept");
        // Each exported row map is flattened to its cells' val entries in iteration order, which
        // the assertion takes to follow the requested column keys.
        List<List<Object>> values = out.stream().map(tplRow -> tplRow.values().stream().map(cell -> cell.get("val"))
                .collect(Collectors.toList())).collect(Collectors.toList());
        // A bill without review data gives empty strings, a schedule with no bill gives nulls, and
        // other_ept is null for all four rows.
        assertEquals(asList(asList("员工E001", "E001", "人力经理", "G2", "L2", "华东人力", "人力部", "孙委员,李评委", "孙委员", null),
                asList("员工E002", "E002", "人力经理", "G2", "L2", "华东人力", "人力部", "", "", null),
                asList("员工E003", "E003", "人力经理", "G2", "L2", "华东人力", "人力部", "孙委员,李评委", "孙委员", null),
                asList("员工E004", "E004", "人力经理", "G2", "L2", "华东人力", "人力部", null, null, null)), values);
    }
}
