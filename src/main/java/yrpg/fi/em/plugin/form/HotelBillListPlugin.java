/*
 * Drops the special data-permission filter on this list when its parent view is a travel
 * reimbursement bill (er_tripreimbursebill); under any other parent the filter is left as set.
 */
package yrpg.fi.em.plugin.form;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class HotelBillListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        String entityId = this.getView().getParentView().getEntityId();
        //关联差旅报销单时
        if(entityId.equals("er_tripreimbursebill")){
            //不需要进行组织过滤
            QFilter specialDataPermQFilter = null;
            e.setSpecialDataPermQFilter(specialDataPermQFilter);
        }
    }


}
