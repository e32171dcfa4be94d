/* Stand-in for the host platform: the event after base data were looked up for an imported field. */
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryRefBdEventArgs {

    private final String baseDataName;

    private DynamicObject[] datas;

    public AfterQueryRefBdEventArgs(String baseDataName, DynamicObject[] datas) {
        this.baseDataName = baseDataName;
        this.datas = datas;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }

    public boolean isImportInvoke() {
        return true;
    }
}
