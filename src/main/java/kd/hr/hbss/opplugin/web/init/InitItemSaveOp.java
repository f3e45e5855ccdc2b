/*
 * Saves init items in two phases. Before the transaction, an item that no longer has dependencies
 * has its dependency entries emptied. After the transaction, the item's template is pushed into
 * the t_hbss_initplanitem rows that reference it, the table InitPlanSaveOp fills, so rows flagged
 * fiscustomtemplate '0' are kept on the item's template.
 */
package kd.hr.hbss.opplugin.web.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.common.constants.InitConstants;
import kd.hr.hbss.opplugin.web.init.validate.InitItemSaveOpValidator;

public class InitItemSaveOp extends HRDataBaseOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new InitItemSaveOpValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Every data entity of the batch is handled.
		for (DynamicObject dyno : e.getDataEntities()) {
			//检查是否存在依赖项目
			boolean haveDepend = dyno.getBoolean("havedependitem");
			// Clearing the collection drops entries left over from an earlier dependent state, so
			// an item saved without dependencies keeps none.
			if (!haveDepend) {
				DynamicObjectCollection dependEntryCollection = dyno.getDynamicObjectCollection("dependentry");
				dependEntryCollection.clear();
			}
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		if ("save".equals(e.getOperationKey().toLowerCase())) {
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		if (HRStringUtils.equalsIgnoreCase("save", e.getOperationKey())) {
			// Every saved item updates its plan rows.
			for (DynamicObject mainDyno : e.getDataEntities()) {
				Long itemId = mainDyno.getLong("id");
				Long templateId = mainDyno.getLong("templateid");
				// Non-custom rows for this item take the item's template; for item 5 with template
				// 9, a row (5, template 3, '0') becomes template 9.
				String updateStdTemplate = "update t_hbss_initplanitem set ftemplateid = ? where fitemid = ? and fiscustomtemplate = '0'";
				HRDBUtil.update(InitConstants.DB_ROUTE_HBSS, updateStdTemplate, new Object[] { templateId, itemId });
				// Runs after the first update, which only touched '0' rows. A custom row whose
				// template now equals the item's, such as (5, template 9, '1'), is set back to
				// '0', while (5, template 4, '1') stays custom.
				String updateTemplateCustom = "update t_hbss_initplanitem set fiscustomtemplate = '0' where fitemid = ? and ftemplateid = ? and fiscustomtemplate = '1'";
				HRDBUtil.update(InitConstants.DB_ROUTE_HBSS, updateTemplateCustom, new Object[] { itemId, templateId });
			}
		}
	}
}
