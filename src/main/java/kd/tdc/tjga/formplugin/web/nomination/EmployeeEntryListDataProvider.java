/*
 * Extends the list data provider so that each loaded page of nomination entries carries a
 * nopushreason text for entries that have a last assessment name. After the normal page load it
 * queries tjga_nominationentry for the ids of that page's rows. For every entry with a non-null
 * lastassessol.name it fills a localized message template with that name and writes the
 * current-language text onto the matching row.
 */
package kd.tdc.tjga.formplugin.web.nomination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;

public class EmployeeEntryListDataProvider extends ListDataProvider {

    private static final Log logger = LogFactory.getLog(EmployeeEntryListDataProvider.class);

    @Override
    public DynamicObjectCollection getData(int start, int size) {
        // An empty page is returned unchanged; the same early return happens when the query finds
        // nothing or no entry has a last assessment name, so in those cases nopushreason is never
        // registered.
        DynamicObjectCollection rows = super.getData(start, size);
        if (rows.isEmpty()) {
            return rows;
        }
        List<Object> pkIds = new ArrayList<>();
        for (DynamicObject row : rows) {
            pkIds.add(row.getPkValue());
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("tjga_nominationentry");
        QFilter[] pkIdsFilter = {new QFilter("id", "in", pkIds)};
        DynamicObject[] dyns = helper.query("id,lastassessol.name", pkIdsFilter);
        if (HRArrayUtils.isEmpty(dyns)) {
            return rows;
        }
        List<DynamicObject> lastassessolList = Arrays.stream(dyns).filter(dynamicObject -> dynamicObject.getString("lastassessol.name") != null).collect(Collectors.toList());
        if (HRCollUtil.isEmpty(lastassessolList)) {
            return rows;
        }
        DynamicObjectType dynamicObjectType = rows.getDynamicObjectType();
        // The property is added to the page's row type at runtime so that rows can hold a value
        // the list metadata does not declare.
        dynamicObjectType.registerProperty("nopushreason", String.class, "", false);
        // Rows are keyed by id; if two rows share an id, the first one is kept.
        Map<Long, DynamicObject> rowMap = rows.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (k1, k2) -> k1));
        for (int i = 0; i < lastassessolList.size(); i++) {
            // The template is loaded fresh on each pass because the loop below overwrites its
            // values in place; a reused template would have no {0} left for the next name.
            LocaleString nameLocalString = ResManager.getLocaleString("已在{0}中，不可下发", "EmployeeEntryListDataProvider_0", "tdc-tjga-formplugin");
            if (nameLocalString == null) {
                logger.info("EmployeeEntryListDataProvider#getData nameLocalString is null");
                continue;
            }
            Set<String> set = nameLocalString.keySet();
            set.forEach(key -> logger.info("EmployeeEntryListDataProvider#getData all value before:{}", nameLocalString.get(key)));
            for (String key : set) {
                String format = nameLocalString.get(key).replace("{0}", lastassessolList.get(i).getString("lastassessol.name"));
                nameLocalString.put(key, format);
            }
            set.forEach(key -> logger.info("EmployeeEntryListDataProvider#getData all value after:{}", nameLocalString.get(key)));
            // Hyphens in the language tag become underscores to look up the LocaleString key, so
            // zh-CN becomes zh_CN; if no key matches, the row receives null.
            String currentLanguage = Lang.get().getLangTag().replace("-", "_");
            logger.info("EmployeeEntryListDataProvider#getData currentLanguage:{}", currentLanguage);
            long id = lastassessolList.get(i).getLong("id");
            // Entries whose id is not on this page are skipped.
            if (rowMap.get(id) != null) {
                String showContent = nameLocalString.get(currentLanguage);
                logger.info("EmployeeEntryListDataProvider#getData showContent:{}", showContent);
                rowMap.get(id).set("nopushreason", showContent);
            }
        }
        for (DynamicObject row : rows) {
            logger.info("row nopushreason value : {}", row.getString("nopushreason"));
        }
        return rows;

    }
}
