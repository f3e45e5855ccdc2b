/*
 * Runs the publish-and-save operation for message publishers. Inside the transaction, every entity
 * is marked as published and given the current user as publisher. On the first entity, API entries
 * of type "0" take the header's action cloud and app. A publish log with operation type "A" is
 * written only when no stored publisher row has the first entity's id. For "saveandpub", a
 * validator rejects any number that contains CJK ideographs.
 */
package kd.hr.hbss.opplugin.web;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

import org.apache.commons.lang3.StringUtils;

/**
 * 消息中心：发布与保存
 */
public class MsgCenterPubAndSaveOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 表单字段名数组（若不指定则为所有字段名）
		List<String> fieldKeys = e.getFieldKeys();
		// These fields are loaded with the entities because the transaction and log code below
		// read or write them.
		fieldKeys.add("usestatus");
		fieldKeys.add("pubstatus");
		fieldKeys.add("status");
		fieldKeys.add("publishdate");
		fieldKeys.add("offlinedate");
		fieldKeys.add("apientryentity");
		fieldKeys.add("apientryentity.apienable");
		fieldKeys.add("apientryentity.apipubstatus");
		fieldKeys.add("apientryentity.apisource");
		fieldKeys.add("apientryentity.apipuber");
		fieldKeys.add("apientryentity.apipubstatus");
		fieldKeys.add("apientryentity.apinumber");
		fieldKeys.add("apientryentity.apiname");
		fieldKeys.add("apientryentity.apidescription");
		
	}
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dys = e.getDataEntities();
		//保存发布状态
		savePubStatus(dys);
		// Only the first entity's API entries get the cloud and app copied from its header.
		DynamicObjectCollection dynamicObjectCollection =  (DynamicObjectCollection)dys[0].get("apientryentity");
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			String apitype = dynamicObject.getString("apitype"); 
			// StringUtils.equals is null-safe, so an entry with no apitype is skipped rather than
			// failing.
			if( StringUtils.equals(apitype,"0")) {
				dynamicObject.set("apicloud",dys[0].get("actioncloud.id"));
				dynamicObject.set("apiapp",dys[0].get("actionapp.id"));
			}
		}
		
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_msgpublisher");
		QFilter qfFilter = new QFilter("id", "=", dys[0].get("id"));
		DynamicObject[] dbObj = helper.query(new QFilter[] { qfFilter });
		
		// An empty result means no stored row with this id exists, so the log is written only in
		// that case; an existing row gets no log here.
		if (dbObj.length == 0) {
			addMsgLog(dys,"A");
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {

				ExtendedDataEntity[] datas = this.getDataEntities();
				// 获取操作标识
				String operationKey = this.getOperateKey();

				// Only "saveandpub" is checked; any other operation key passes without errors.
				switch (operationKey) {
					case "saveandpub":
						// Every entity's number is checked.
						for (ExtendedDataEntity data : datas) {
							DynamicObject dy = data.getDataEntity();
							String number = dy.getString("number");
							// Example: "msg_01" passes, while a number containing any Chinese
							// ideograph gets a fatal error.
							addErrorMsg(data, number);
						}
						break;
				}

			}

			private void addErrorMsg(ExtendedDataEntity data, String number) {
				if (regexNumberContainChan(number)) {
					this.addFatalErrorMessage(data,
							ResManager.loadKDString("发布编码仅支持输入英文、数字或特殊字符","MsgCenterPubAndSaveOp_13","hr-hbss-opplugin",new Object[0]));
				}
			}
		});
	}

	private boolean regexNumberContainChan(String str) {
		Pattern chieseWordPattern = Pattern.compile("[\\u4e00-\\u9fa5]");
		Matcher matcher = chieseWordPattern.matcher(str);
		return matcher.find();

	}

	private void addMsgLog(DynamicObject[] dys, String operType) {
		DynamicObjectCollection pubLogDys = new DynamicObjectCollection();
		for (DynamicObject dy : dys) {
			DynamicObject pubMsgLog = BusinessDataServiceHelper.newDynamicObject("hbss_pubmsglog");
			// A fresh id is generated for each log record.
			long pkId = DBServiceHelper.genLongIds("hbss_pubmsglog", 1)[0];
			pubMsgLog.set("id", pkId);
			pubMsgLog.set("pubmsg", dy);
			pubMsgLog.set("msgsender", RequestContext.get().getUserId());
			RequestContext.get().getUserId();
			pubMsgLog.set("operdate", new Date());
			DynamicObjectCollection apiLogEntryentity = pubMsgLog.getDynamicObjectCollection("apilogentryentity");
			pubMsgLog.set("opertype", operType);
			pubMsgLog.set("status", "C");
			pubMsgLog.set("enable", 1);
			pubMsgLog.set("createtime", new Date());
			pubMsgLog.set("creator", RequestContext.get().getUserId());
			DynamicObjectCollection apientryentity = dy.getDynamicObjectCollection("apientryentity");
			pubLogDys.add(pubMsgLog);
			HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_msgpublisher");
			QFilter qfFilter = new QFilter("id", "=", dy.get("id"));
			//把之前的数据重新查询
			DynamicObject[] dbObj = helper.query("apientryentity.apinumber,apientryentity.apiname,apientryentity.apidescription,apientryentity.actionservice,apientryentity.actionmethod,apientryentity.apipubstatus,apientryentity.apinumber,apientryentity.apiname,apientryentity.apidescription", new QFilter[] { qfFilter });
			// An entity with no API entries still gets a log record, just without API lines.
			if ( !apientryentity.isEmpty()) {
				saveApiEntry(operType,  apiLogEntryentity,  apientryentity,dbObj);
			}
		}
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_pubmsglog");
		
		serviceHelper.save(pubLogDys);
		
	}

	private void saveApiEntry(String operType, DynamicObjectCollection apiLogEntryentity, DynamicObjectCollection apientryentity,DynamicObject[] dbObj) {
        for (int i = 0; i < apientryentity.size(); i++) {
            DynamicObject apiDy = apientryentity.get(i);
            // API log lines are built only when the re-query found no stored row; otherwise the
            // log keeps no API lines.
            if (dbObj.length == 0) {
            	saveApiEntryByNew( operType,  apiLogEntryentity,  i,apiDy);
			} 
        }
	}

	private void saveApiEntryByNew(String operType, DynamicObjectCollection apiLogEntryentity, int i,DynamicObject apiDy) {
		MainEntityType mainType = EntityMetadataCache.getDataEntityType("hbss_pubmsglog");
        // The entry type comes from the log entity's metadata so that the created rows fit its
        // apilogentryentity collection.
        EntityType type = mainType.getAllEntities().get("apilogentryentity");
        
		// apienable "A" yields two lines ("D" then the given operation type), "B" yields three
		// ("D", "A", "C"), and any other value yields one "D".
		if (StringUtils.equals(apiDy.getString("apienable"), "A")) {
			DynamicObject entryItem1 = (DynamicObject) type.createInstance();
            entryItem1.set("apiopertype", "D");
			addLogs(apiLogEntryentity, i, apiDy,entryItem1);
			DynamicObject entryItem = (DynamicObject) type.createInstance();
            entryItem.set("apiopertype", operType);
			addLogs(apiLogEntryentity, i, apiDy,entryItem);
		}else if (StringUtils.equals(apiDy.getString("apienable"), "B")){
			DynamicObject entryItem1 = (DynamicObject) type.createInstance();
            entryItem1.set("apiopertype", "D");
			addLogs(apiLogEntryentity, i, apiDy,entryItem1);
			DynamicObject entryItem2 = (DynamicObject) type.createInstance();
            entryItem2.set("apiopertype", "A");
			addLogs(apiLogEntryentity, i, apiDy,entryItem2);
			DynamicObject entryItem = (DynamicObject) type.createInstance();
            entryItem.set("apiopertype", "C");
			addLogs(apiLogEntryentity, i, apiDy,entryItem);
			
		}else {
			DynamicObject entryItem = (DynamicObject) type.createInstance();
            entryItem.set("apiopertype", "D");
			addLogs(apiLogEntryentity,i,apiDy,entryItem);
		}
	}

	private void addLogs(DynamicObjectCollection apiLogEntryentity, int i, DynamicObject apiDy,DynamicObject entryItem1) {
		// seq is the source API entry's index, so all lines produced from one API entry share the
		// same seq.
		entryItem1.set("seq", i);
		entryItem1.set("apinumber", apiDy.get("apinumber"));
		entryItem1.set("apiname", apiDy.get("apiname"));
		entryItem1.set("apidescription", apiDy.get("apidescription"));
		apiLogEntryentity.add(entryItem1);
	}

	 private void savePubStatus(DynamicObject[] dys) {
		 
		 for (DynamicObject dy : dys) {
			 // Applied to every entity in the batch, unlike the API-entry copy, which touches only
			 // the first.
			 dy.set("pubstatus", "P");
			 dy.set("usestatus", "A");
			 dy.set("publishdate", new Date());
			 dy.set("offlinedate", null);
			 dy.set("puber",RequestContext.get().getUserId());
		 }
	}

}
