/*
 * Fills a bill's empty management organization from the applier's user record when the form binds
 * data, but only for bills entered by hand. A bill counts as pushed down when sourcebillid is
 * non-empty. In that case, or when yrpg_manageorg already has a value, nothing changes.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class SetManageorgByApplierFormPlugin extends AbstractFormPlugin implements Plugin {
	/**
	 * Adds applier, yrpg_manageorg and sourcebillid to the event's list of field keys.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("applier");
		e.getFieldKeys().add("yrpg_manageorg");
		e.getFieldKeys().add("sourcebillid");
	}

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 获取单据对象实体
        DynamicObject bill = this.getModel().getDataEntity(true);
        // 获取申请人
        DynamicObject applier = bill.getDynamicObject("applier");
        String applierno = applier.getString("number");
        // 获取业务数据中的 管理组织
        DynamicObject manageorg = bill.getDynamicObject("yrpg_manageorg");
        Boolean ispush = false;
        // 判断是否是下推的单据
        String sourcebillid = bill.getString("sourcebillid");
        // Any non-empty sourcebillid marks the bill as generated from an upstream bill.
        if (!StringUtils.isEmpty(sourcebillid)){
            ispush = true;
        }
        if (manageorg == null && !ispush){
            // 单据的管理组织是空，并且是人工录入的费控单据
            // 根据申请人编码查询用户，取其管理组织赋值
            QFilter numberFilter = new QFilter("number","=",applierno);
            QFilter[] userfilters = {numberFilter};
            // Users are matched on number equal to the applier's number; the first one returned is
            // used, and with none the field stays empty.
            DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,managementorg", userfilters);
            if(users.length >0 ){
                DynamicObject user = users[0];
                this.getModel().setValue("yrpg_manageorg",user.getDynamicObject("managementorg"));
            }
        }
    }
}
