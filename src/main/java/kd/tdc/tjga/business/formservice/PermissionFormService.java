/*
 * Data rules of the current user, read from the data-rule grants (perm_datarule: user, entitynum,
 * propkey, dataid). With no grant on a property the user is unrestricted.
 */
package kd.tdc.tjga.business.formservice;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermissionFormService {

    /** "1 = 1" when unrestricted, else "id in" the allowed ids of the base-data property. */
    public QFilter getDataRuleForBdProp(String entityNum, String propKey) {
        DynamicObject[] grants = new HRBaseServiceHelper("perm_datarule").query("dataid", new QFilter[] {
                new QFilter("user", "=", RequestContext.get().getCurrUserId()),
                new QFilter("entitynum", "=", entityNum), new QFilter("propkey", "=", propKey)});
        if (grants.length == 0) {
            return new QFilter("1", "=", 1);
        }
        Set<Long> allowedIds = Arrays.stream(grants).map(grant -> grant.getLong("dataid")).collect(Collectors.toSet());
        return new QFilter("id", "in", allowedIds);
    }
}
