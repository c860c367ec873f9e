/*
 * Before the transaction, a bill is rejected when any expense row's cost center belongs to an
 * accounting org other than that row's cost-bearing company.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.sdk.plugin.Plugin;

public class ProCostCenterCheckOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("expenseentryentity.entrycostcompany");
		e.getFieldKeys().add("expenseentryentity.std_entrycostcenter");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		for (DynamicObject dataEntity : e.getDataEntities()) {
			for (DynamicObject row : dataEntity.getDynamicObjectCollection("expenseentryentity")) {
				long companyID = row.getDynamicObject("entrycostcompany").getLong("id");
				DynamicObject costCenter = row.getDynamicObject("std_entrycostcenter");
				// Rows without a cost center pass. Every row must have a cost-bearing company,
				// because its id is read unconditionally.
				if (costCenter != null) {
					long id = costCenter.getDynamicObject("accountorg").getLong("id");
					 // Only ids are compared. For example, company 100 with a cost center under
					 // org 200 throws, which stops the whole operation.
					 if (companyID != id)
						    throw new KDBizException("成本中心不在费用承担公司下！"); 
				} 
			} 
		} 
	}

}
