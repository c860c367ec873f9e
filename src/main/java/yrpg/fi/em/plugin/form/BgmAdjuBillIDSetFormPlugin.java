/*
 * Gives each newly created bill its primary key as soon as the form builds the new data, by
 * running the ORM key setter on the main data entity.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.sdk.plugin.Plugin;

public class BgmAdjuBillIDSetFormPlugin extends AbstractFormPlugin implements Plugin {
    /**
     * 新建单据后BillId的生成
     **/
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        ORM orm = ORM.create();
        orm.setPrimaryKey(dataEntity);
    }

}
