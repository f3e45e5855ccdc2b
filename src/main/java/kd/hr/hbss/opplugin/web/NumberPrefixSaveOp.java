/*
 * Removes the hbss_numberprefix entry from the hbp application cache after each save transaction,
 * so later reads cannot get the value cached before the save.
 */
package kd.hr.hbss.opplugin.web;

import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class NumberPrefixSaveOp extends HRDataBaseOp {
	private static final String APP_KEY = "hbp";
	private static final String PAGE_HBSS_NUMBERPREFIX = "hbss_numberprefix";

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		NumberPrefixSaveOp.clearNumberPrefixCache();
	}

	public static void clearNumberPrefixCache() {
		HRAppCache.get(APP_KEY).remove(PAGE_HBSS_NUMBERPREFIX);
	}
}
