/* Stand-in for the host platform: the template export, building one row per record (numbered from 1) and firing beforeWriteData. */
package kd.hr.expt.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public class TemplateExportHost {

    public static List<Map<Integer, Map<String, Object>>> export(HRExportPlugin plugin, String entity, List<Long> pkIds,
                                                                 String... columnKeys) {
        List<Map<Integer, Map<String, Object>>> rows = new ArrayList<>();
        Map<Integer, Map<String, Object>> rowDataPkIds = new HashMap<>();
        for (int i = 0; i < pkIds.size(); i++) {
            Map<Integer, Map<String, Object>> row = new LinkedHashMap<>();
            for (int column = 0; column < columnKeys.length; column++) {
                Map<String, Object> cell = new HashMap<>();
                cell.put("key", columnKeys[column]);
                // Every cell's val stays null in this stub, so only the plugin can fill it; the
                // platform's export writes the record's values into the cells.
                cell.put("val", null);
                row.put(column, cell);
            }
            rows.add(row);
            Map<String, Object> pkIdsOfRow = new HashMap<>();
            pkIdsOfRow.put(entity, pkIds.get(i));
            rowDataPkIds.put(i + 1, pkIdsOfRow);
        }
        plugin.beforeWriteData(new BeforeWriteDataEventArgs(rows, rowDataPkIds));
        return rows;
    }
}
