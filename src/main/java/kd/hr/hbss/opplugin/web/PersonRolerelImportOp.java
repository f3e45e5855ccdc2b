/*
 * Fills in the employee, company-employee and department-employee references on each saved record,
 * starting from the record's person number. The save hook calls the static lookup once per record.
 * The lookup finds the person row by number, then one hers_depemp row for that person, and returns
 * their ids in a map keyed by field name.
 */
package kd.hr.hbss.opplugin.web;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
*
* @Description  导入前赋值：根据人员编号查找并填充 employee、cmpemp、depemp
*/
public class PersonRolerelImportOp extends HRDataBaseOp{
	public static final String PAGE_HERS_DEPMP = "hers_depemp";
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] datas = e.getDataEntities();
		String key = e.getOperationKey();
		// Only the save key runs the lookup; other operation keys leave the records as they are.
		if(HRStringUtils.equals(key,"save")) {			
			for(DynamicObject data:datas) {
				
				Map<String, Long> personModelId = getPersonModeId(data.get("person.number").toString());
				// When no hers_depemp row exists for the person, the map lacks these keys, so all
				// three fields are set to null.
				data.set("employee",personModelId.get("employee"));
				data.set("cmpemp",personModelId.get("cmpemp"));
				data.set("depemp",personModelId.get("depemp"));
			}
			
		}
	}
	
	public static Map<String,Long> getPersonModeId(String personnumber) {
		HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hers_person");
		QFilter personFilter=new QFilter("number", "=", personnumber);
		DynamicObject person = personHelper.queryOne(new QFilter[]{personFilter});
		Map<String,Long> personModelId = new HashMap<>();
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_HERS_DEPMP);
		QFilter depempFilter = new QFilter("person","=",person.getLong("id"));
		// Only the referenced ids are loaded, and they are read back below through the same dotted
		// field names.
		DynamicObject depemp =  serviceHelper.queryOne("employee.id, cmpemp.id, person.id, id",new QFilter[]{depempFilter});
		personModelId.put("person",person.getLong("id"));
		if(depemp!=null) {
			personModelId.put("employee", depemp.getLong("employee.id"));
			personModelId.put("cmpemp", depemp.getLong("cmpemp.id"));
			personModelId.put("depemp",depemp.getLong("id"));
		}
		return   personModelId;
	}

}
