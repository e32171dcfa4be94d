/*
 * Queries of talent files.
 */
package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tjga.common.constants.QuickChangeConstants;

public class TalentFileRepository {

    /**
     * Builds a new helper on each call and queries talent files with the given fields and filters.
     */
    public DynamicObject[] queryTalentFileInfo(String fields, QFilter[] filters) {
        return new HRBaseServiceHelper(QuickChangeConstants.TALENT_FILE_ENTITY).query(fields, filters);
    }
}
