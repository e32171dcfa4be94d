/*
 * Form plugin of the batch grade/level change bill page: keeps the page id in the session under
 * tjga_batchjob_pageid, where the entry import reads the bill's org and bill number.
 */
package kd.tdc.tjga.formplugin.web.quickchange;

import java.util.EventObject;

import kd.bos.mvc.SessionManager;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class BatchChangeGradeLevelEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        SessionManager.getCurrent().put("tjga_batchjob_pageid", this.getView().getPageId());
    }
}
