package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/** Stand-in for the HR layer's operation plug-in base; it adds nothing to the platform's. */
public abstract class HRDataBaseOp extends AbstractOperationServicePlugIn {
}
