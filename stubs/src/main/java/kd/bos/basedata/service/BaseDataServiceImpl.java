/* Stand-in for the host platform: base data that orgs may use, those created by them or by no org (createorg). */
package kd.bos.basedata.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceImpl {

    public QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeShared) {
        List<Long> createOrgIds = new ArrayList<>(orgIds);
        if (includeShared) {
            createOrgIds.add(0L);
        }
        return new QFilter("createorg", "in", createOrgIds);
    }
}
