/*
 * On save, each entity in the batch gets an XML description of an API written into its apixml
 * field. The XML is built from the entity's header values, its main query entity, its entryentity1
 * entity rows and its entryfield1 field rows. genAPISourceXML writes the header, and genAPIDataXml
 * writes one block per entity from getAPIEntitySource, which attaches field lists grouped by
 * getAPIFieldsSource. If hbss_apideploy holds a record with the same id, the matching API rows of
 * active publishers and subscribers are then refreshed through the shared setDyCols.
 */
package kd.hr.hbss.opplugin.web.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRAPISourceSaveValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Operation plugin with no instance state: each call works only on the entities passed in its
 * event arguments.
 */
public class HRAPISourceSaveOp extends HRDataBaseOp {

	/** 接口模版表标识 */
	private static final String ENTITYKEY_APISOURCE = "hbp_apisourcetpl";

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// The base class handling runs before any field of the entities is changed here.
		super.beginOperationTransaction(e);
		DynamicObject[] dys = e.getDataEntities();

		// A null or empty batch returns at once, so nothing is queried or saved.
		if (dys == null || dys.length < 1) {
			return;
		}

		String opKey = e.getOperationKey();
		// Any operation key other than "save" leaves the entities untouched.
		if (!("save".equals(opKey))) {
			return;
		}
		// Each entity in the batch is handled: its XML is rebuilt, and its publisher and
		// subscriber rows are refreshed.
		for (DynamicObject dy : dys) {
			// The same id is read again by genAPISourceXML and written into the Id element.
			long id = dy.getLong("id");

			// The XML is rebuilt on every save, so its Version value changes each time even when
			// no other field changed.
			setAPIXML(dy);

			// ***************
			// 更新已启用的接口发布/订阅的数据
			// ***************
			HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_apideploy");
			// hbss_apideploy is looked up by the API source's own id; publisher and subscriber
			// rows are refreshed only when such a record exists.
			QFilter qfFilter = new QFilter("id","=", id);
			DynamicObject[] dbObj = helper.query(new QFilter[]{qfFilter});
			if (dbObj.length>0){
				// 发布
				updatePubMsg(dy);
				// 订阅
				updateSubMsg(dy);
			}
		}
	}

	/**
	 * Loads every subscriber whose substatus is "1", selecting only its API entry fields. It
	 * applies setDyCols to each subscriber's rows and saves the whole array, including subscribers
	 * where no row matched.
	 */
	private void updateSubMsg(DynamicObject dyApi) {
		// 订阅apiname
		HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hbss_msgsubscriber");
		// An "in" filter with one value acts as an equality test on "1".
		QFilter subQfFilter =  new QFilter("substatus","in","1");
		DynamicObject[] subDys = subServiceHelper.query("apientryentity,apientryentity.apiname,apientryentity.apinumber,apientryentity.apidescription," +
				"apientryentity.params,apientryentity.apitype", new QFilter[] { subQfFilter });

		for (DynamicObject dynamicObject : subDys) {
			DynamicObjectCollection dyCols = (DynamicObjectCollection) dynamicObject.get("apientryentity");
			setDyCols(dyApi, dyCols);
		}
		subServiceHelper.save(subDys);
	}

	/**
	 * 匹配两次单据中的相同编码接口api 更新其中的相应的值
	 */
	private void setDyCols(DynamicObject dyApi, DynamicObjectCollection dyCols) {
		// A row matches when its apinumber equals the entity's number and its apitype is "1". For
		// an entity numbered A01, a row (A01, "1") is updated, while (A01, "2") and (B02, "1") are
		// left as they are. StringUtils.equals treats two nulls as equal, so a row with no
		// apinumber matches an entity with no number.
		for (DynamicObject dy : dyCols) {
			if (StringUtils.equals(dy.getString("apinumber"), dyApi.getString("number"))
					&& StringUtils.equals(dy.getString("apitype"), "1")
			) {
				// The entity's param value goes into the row's params field. Every matching row in
				// the collection is updated, not only the first.
				dy.set("apiname", dyApi.get("name"));
				dy.set("apidescription", dyApi.get("description"));
				dy.set("params", dyApi.get("param"));
			}
		}
	}

	/**
	 * Same flow as updateSubMsg, but for publishers in hbss_msgpublisher whose pubstatus is "P";
	 * all of them are saved in one call.
	 */
	private void updatePubMsg(DynamicObject dyApi) {
		// 发布apiname
		HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hbss_msgpublisher");
		QFilter pubQfFilter = new QFilter("pubstatus", "in", "P");
		DynamicObject[] pubDys = pubServiceHelper.query("apientryentity,apientryentity.apiname,apientryentity.apinumber,apientryentity.apidescription," +
				"apientryentity.params,apientryentity.apitype", new QFilter[] { pubQfFilter });

		for (DynamicObject dynamicObject : pubDys) {
			DynamicObjectCollection dyCols = (DynamicObjectCollection) dynamicObject.get("apientryentity");
			setDyCols(dyApi, dyCols);
		}
		pubServiceHelper.save(pubDys);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
	    e.addValidator(new HRAPISourceSaveValidator());
	}

	private void setAPISourceId(DynamicObject dy) {
		// Replaces the entity's id with a new long id generated for the API template entity.
		long id = ORM.create().genLongId(ENTITYKEY_APISOURCE);
		dy.set("id", id);
	}

	private void setAPIXML(DynamicObject dy) {
	    String apiXML = genAPISourceXML(dy);
		dy.set("apixml", apiXML);
	}

	/**
	 * Name and description use the locale value for the current language. The Version element
	 * holds the current time in milliseconds, so two saves of the same entity produce different
	 * XML.
	 */
	private String genAPISourceXML(DynamicObject dy) {
		
		String bizCloudId = dy.getString("bizcloud.id");
		String bizAppId = dy.getString("bizapp.id");
		long id = dy.getLong("id");
		long version = System.currentTimeMillis();
		String number = dy.getString("number");
		String key = dy.getString("key");
		String name = StringEscapeUtils.escapeXml10(dy.getLocaleString("name").getLocaleValue());
        String description = StringEscapeUtils.escapeXml10(dy.getLocaleString("description").getLocaleValue());
        String enable = dy.getString("enable");
        
        String service = dy.getString("service");
        String method = dy.getString("method");
        String param = dy.getString("param");
		
        StringBuilder apiSource = new StringBuilder();
        // Name and description are escaped for XML; the other values are appended as they are, and
        // a null value is written as the text "null".
        apiSource.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append('\n').append('\n');
        apiSource.append("<APIMetadata>").append('\n');
        apiSource.append("\t").append("<BizCloudId>").append(bizCloudId).append("</BizCloudId>").append('\n');
        apiSource.append("\t").append("<BizAppId>").append(bizAppId).append("</BizAppId>").append('\n');
        apiSource.append("\t").append("<Id>").append(id).append("</Id>").append('\n');
        apiSource.append("\t").append("<Version>").append(version).append("</Version>").append('\n');
        apiSource.append("\t").append("<Number>").append(number).append("</Number>").append('\n');
        apiSource.append("\t").append("<Key>").append(key).append("</Key>").append('\n');
        apiSource.append("\t").append("<Name>").append(name).append("</Name>").append('\n');
        apiSource.append("\t").append("<Description>").append(description).append("</Description>").append('\n');
        apiSource.append("\t").append("<Service>").append(service).append("</Service>").append('\n');
        apiSource.append("\t").append("<Method>").append(method).append("</Method>").append('\n');
        apiSource.append("\t").append("<Param>").append(param).append("</Param>").append('\n');
        apiSource.append("\t").append("<Enable>").append(enable).append("</Enable>").append('\n');
        apiSource.append("\t").append("<APIDataXml>").append('\n');
        // The entity blocks come between the APIDataXml tags, already indented with two or more
        // tabs by genAPIDataXml.
        apiSource.append(genAPIDataXml(dy));
        apiSource.append("\t").append("</APIDataXml>").append('\n');
        apiSource.append("</APIMetadata>");
		return apiSource.toString();
	}

	/**
	 * Writes one APIEntity element per map, in the order from getAPIEntitySource, with the main
	 * entity first. An entity with no field rows still gets an empty APIFields element. Entity and
	 * field values are appended without XML escaping.
	 */
	private String genAPIDataXml(DynamicObject dy) {
		StringBuilder apiDataSource = new StringBuilder();
		List<Map<String, Object>> apiEntitySource = getAPIEntitySource(dy);
		for (Map<String, Object> apiEntity : apiEntitySource) {
			apiDataSource.append("\t\t").append("<APIEntity>").append('\n');
			apiDataSource.append("\t\t\t").append("<Entity>").append(apiEntity.get("entityKey")).append("</Entity>").append('\n');
			apiDataSource.append("\t\t\t").append("<Description>").append(apiEntity.get("entity")).append("</Description>").append('\n');
			apiDataSource.append("\t\t\t").append("<APIFields>").append('\n');
			List<Map<String, Object>> apiFieldsSource = (List<Map<String, Object>>) apiEntity.get("apiFields");
			// The list is null when no field row names this entity in queryfieldentity1.
			if (apiFieldsSource != null) {
				for (Map<String, Object> apiField : apiFieldsSource) {
					apiDataSource.append("\t\t\t\t").append("<APIField>").append('\n');
					apiDataSource.append("\t\t\t\t\t").append("<Key>").append(apiField.get("apiFieldKey")).append("</Key>").append('\n');
					apiDataSource.append("\t\t\t\t\t").append("<Name>").append(apiField.get("apiFieldName")).append("</Name>").append('\n');
					apiDataSource.append("\t\t\t\t\t").append("<Type>").append(apiField.get("apiFieldType")).append("</Type>").append('\n');
					 
					apiDataSource.append("\t\t\t\t\t").append("<QueryField>").append(apiField.get("queryField")).append("</QueryField>").append('\n');
					apiDataSource.append("\t\t\t\t\t").append("<QueryFieldName>").append(apiField.get("queryFieldName")).append("</QueryFieldName>").append('\n');
					apiDataSource.append("\t\t\t\t\t").append("<QueryFieldRelEntity>").append(apiField.get("queryFieldEntity")).append("</QueryFieldRelEntity>").append('\n');
					apiDataSource.append("\t\t\t\t\t").append("<BaseEntityName>").append(apiField.get("baseEntityName")).append("</BaseEntityName>").append('\n');
					apiDataSource.append("\t\t\t\t\t").append("<Enable>").append(apiField.get("enable")).append("</Enable>").append('\n');
					apiDataSource.append("\t\t\t\t").append("</APIField>").append('\n');
				}
			}
			apiDataSource.append("\t\t\t").append("</APIFields>").append('\n');
			apiDataSource.append("\t\t").append("</APIEntity>").append('\n');
		}
		return apiDataSource.toString();
	}

	/**
	 * 获取实体信息
	 */
	private List<Map<String, Object>> getAPIEntitySource(DynamicObject dy) {
		DynamicObjectCollection entityEntryColl = dy.getDynamicObjectCollection("entryentity1");
		// Fields are grouped before the entities are read, so each entity only has to look up its
		// list by key.
		Map<String, List<Map<String, Object>>> apiFieldsSource = getAPIFieldsSource(dy);


		// The main entity comes first, then the rows of entryentity1.
		List<Map<String, Object>> entitySourceList = new ArrayList<>(entityEntryColl.size() + 1);

		//主实体
		entitySourceList.add(getMainEntitySource(dy, apiFieldsSource));


		for (DynamicObject entityDy : entityEntryColl) {
			Map<String, Object> entityInfo = new HashMap<>(6);

			String entityKey = entityDy.getString("entitykey1");
			String entity = entityDy.getLocaleString("entity1").getLocaleValue();

			entityInfo.put("entityKey", entityKey);
			entityInfo.put("entity", entity);
			// An entity key with no field rows gets null here. Two entity rows with the same key
			// share one list object.
			entityInfo.put("apiFields", apiFieldsSource.get(entityKey));

			entitySourceList.add(entityInfo);

		}
		return entitySourceList;
	}

	/**
	 * 获取主实体 apifields映射信息
	 * @return Map<String, Object>
	 */
	private Map<String, Object> getMainEntitySource(DynamicObject dy, Map<String, List<Map<String, Object>>> apiFieldsSource) {
		Map<String, Object> map = new HashMap<>(3);
		// mainentity must be set, since its number is dereferenced at once. Its metadata must be a
		// QueryEntityType, or the cast throws.
		DynamicObject queryEntityDy = dy.getDynamicObject("mainentity");
		String queryEntity = queryEntityDy.getString("number");
		QueryEntityType queryEntityTpe = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryEntity);

		// Field lists are matched by the name of the query's main entity type, not by the query
		// entity's own number.
		String mainEntityKey = queryEntityTpe.getMainEntityType().getName();
		String mainEntity = queryEntityTpe.getMainEntityType().getDisplayName().getLocaleValue();
		map.put("entityKey", mainEntityKey);
		map.put("entity", mainEntity);
		map.put("apiFields", apiFieldsSource.get(mainEntityKey));
		return map;
	}

	/**
	 * 获取实体字段信息
	 */
	private Map<String, List<Map<String, Object>>> getAPIFieldsSource(DynamicObject dy) {
        // Maps each queryfieldentity1 value to the field rows naming it, in entry order.
        Map<String, List<Map<String, Object>>> map = new HashMap<>();
		DynamicObjectCollection fieldEntryColl = dy.getDynamicObjectCollection("entryfield1");

		for (DynamicObject fieldDy : fieldEntryColl) {
			Map<String, Object> fieldInfo = new HashMap<>(6);
			String queryField = fieldDy.getString("queryfield1");
			String queryFieldName = fieldDy.getString("queryfieldname1");
			String queryFieldEntity = fieldDy.getString("queryfieldentity1");
			String apiFieldKey = fieldDy.getString("apifieldkey1");
			String apiFieldName = fieldDy.getString("apifieldname1");
			String apiFieldType = fieldDy.getString("apifieldtype1");
			String enable = fieldDy.getString("enablefield1");
			String baseEntityName = fieldDy.getString("baseentityname");  // 基础资料实体名称

			fieldInfo.put("queryField", queryField);
			fieldInfo.put("queryFieldName", queryFieldName);
			fieldInfo.put("queryFieldEntity", queryFieldEntity);
			fieldInfo.put("apiFieldKey", apiFieldKey);
			fieldInfo.put("apiFieldName", apiFieldName);
			fieldInfo.put("apiFieldType", apiFieldType);
			fieldInfo.put("enable", enable);
			fieldInfo.put("baseEntityName", baseEntityName);

			// Rows naming E1, E2, E1 give E1 → [row 1, row 3] and E2 → [row 2]. Rows with no
			// entity value are grouped under a null key, which HashMap allows.
			if (map.containsKey(queryFieldEntity)) {
				map.get(queryFieldEntity).add(fieldInfo);
			} else {
				List<Map<String, Object>> fieldInfoList = new ArrayList<>();
				fieldInfoList.add(fieldInfo);
				map.put(queryFieldEntity, fieldInfoList);
			}
		}
		return map;
	}

}
