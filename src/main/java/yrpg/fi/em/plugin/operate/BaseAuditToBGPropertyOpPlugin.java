/*
 * Writes a custom property value for each record into every planning model whose name matches a
 * fixed pattern, before the operation's transaction. For each record and model, it checks the
 * cached property value table to choose "update" or "add", then calls the remote property value
 * service. A non-success reply or any exception stops the operation.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class BaseAuditToBGPropertyOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	public BaseAuditToBGPropertyOpPlugin() {
		super();
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] baseInfos = e.getDataEntities();
		// The models this like filter finds decide how many service calls each record makes. No
		// models means no calls at all.
		QFilter modelfilter = QFilter.like("name", "扬子江");
		DynamicObject[] epmModels = BusinessDataServiceHelper.load("epm_model", "name,number,shownumber",
				new QFilter[] { modelfilter });
		List<Map<String, Object>> paramsList = new ArrayList<Map<String, Object>>();
		for (DynamicObject epmModel : epmModels) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("modelNumber", epmModel.getString("shownumber"));
			params.put("dimensionNumber", "Entity");
			params.put("propertyNumber", "YJYSZX");
			paramsList.add(params);
		}
		for (DynamicObject baseInfo : baseInfos) {
			// The per-model map is shared across records, so "number" and "name" are overwritten
			// on each pass before the service call reads them.
			for (Map<String, Object> params : paramsList) {
				params.put("number", baseInfo.getString("number"));
				params.put("name", baseInfo.getString("name"));
				QFilter filter = new QFilter("number", "=", baseInfo.getString("number"));
				filter = filter.and(new QFilter("property.number", "=", params.get("propertyNumber")));
				filter = filter.and(new QFilter("property.model.shownumber", "=", params.get("modelNumber")));
				filter = filter.and(new QFilter("property.dimension.number", "=", "Entity"));
				// The lookup matches number, property, model and dimension. Whether a value is
				// found here picks the method name.
				DynamicObject propertyValue = BusinessDataServiceHelper.loadSingleFromCache("eb_custompropertyvalue",
						new QFilter[] { filter });
				String methodName = "update";
				if (propertyValue == null) {
					methodName = "add";
				}

				try {
					Object result = DispatchServiceHelper.invokeBizService("epm", "eb", "PropertyValueService",
							methodName, new Object[] { params });
					// A reply counts as a failure when it is non-empty and does not contain the
					// text "success". A null or empty reply counts as success.
					if (result != null && !StringUtils.isEmpty(result.toString())
							&& result.toString().indexOf("success") == -1) {
						throw new KDBizException(result.toString());
					}
				} catch (Exception exc) {
					// This catch also takes the KDBizException thrown just above, so every failure
					// surfaces as a KDBizException carrying only the message text.
					throw new KDBizException(exc.getMessage());
				}

			}
		}
	}

}
