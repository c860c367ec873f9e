/*
 * Stops a change bill from altering both the receiving account and the account name on the same
 * row. When one changed value in changeentry differs from the originalentry row at the same index,
 * the other field on that row is disabled, and it is enabled again once the value matches the
 * original. afterBindData also disables yrpg_mdmadjust on row 0 when another er_accountchangebill
 * shares the first original row's source bill id and has a changeentry row with yrpg_mdmadjust
 * false.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class RecInfoChangeCtrlFormPlugin extends AbstractFormPlugin implements Plugin{


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Runs the base handler first, so its processing happens before the row rules below.
        super.propertyChanged(e);
        // 获取正在发生改变的字段
        String fieldKey = e.getProperty().getName();
        // 变更后收款账号字段
        if (StringUtils.equals("changepayeraccount", fieldKey)) {
            // 获取当前行索引
            int selectRow = this.getModel().getEntryCurrentRowIndex("changeentry");
            // 获取变更后信息分录集合
            DynamicObjectCollection afterCollections = this.getModel().getEntryEntity("changeentry");
            // The current changeentry row index is also used to read originalentry, so both
            // entries must hold corresponding rows in the same order.
            DynamicObject afterDynmicObject = afterCollections.get(selectRow);
            // 获取变更后收款账号
            String changepayeraccount = afterDynmicObject.getString("changepayeraccount");
            // 获取变更前信息分录集合
            DynamicObjectCollection beforeCollections = this.getModel().getEntryEntity("originalentry");
            DynamicObject beforeDynmicObject = beforeCollections.get(selectRow);
            // 获取变更前收款账号
            String payeraccount = beforeDynmicObject.getString("payeraccount");

            // 若变更后收款账号不等于变更前收款账号，变更后户名字段灰色
            if(!changepayeraccount.equals(payeraccount)){
                // Example: original account A changed to B disables changepayeraccountname on that
                // row, and setting it back to A enables it again.
                this.getView().setEnable(false, selectRow, new String[]{"changepayeraccountname"});
            }else if(changepayeraccount.equals(payeraccount)){
                // 若变更后收款账号等于变更前收款账号，变更后户名字段可编辑
                this.getView().setEnable(true, selectRow, new String[]{"changepayeraccountname"});
            }
        }else if (StringUtils.equals("changepayeraccountname", fieldKey)) {
            // 获取当前行索引
            int selectRow = this.getModel().getEntryCurrentRowIndex("changeentry");
            // 获取变更后信息分录集合
            DynamicObjectCollection afterCollections = this.getModel().getEntryEntity("changeentry");
            DynamicObject afterDynmicObject = afterCollections.get(selectRow);
            // 获取变更后户名
            String changepayeraccountname = afterDynmicObject.getString("changepayeraccountname");
            // 获取变更前信息分录集合
            DynamicObjectCollection beforeCollections = this.getModel().getEntryEntity("originalentry");
            DynamicObject beforeDynmicObject = beforeCollections.get(selectRow);
            // 获取变更前户名
            String payeraccountname = beforeDynmicObject.getString("payeraccountname");

            // 若变更后户名不等于变更前户名，变更后收款账号字段灰色
            if(!changepayeraccountname.equals(payeraccountname)){
                // Mirror of the account rule: a changed name locks the account on the same row,
                // and restoring the original name unlocks it.
                this.getView().setEnable(false, selectRow, new String[]{"changepayeraccount"});
            }else if(changepayeraccountname.equals(payeraccountname)){
                // 若变更后户名等于变更前户名，变更后收款账号字段可编辑
                this.getView().setEnable(true, selectRow, new String[]{"changepayeraccount"});
            }
        }
    }

    /**
     * Runs after the bill's data is bound, so the lock reflects the other change bills already
     * stored when the form opens.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 获取当前单据数据
        DynamicObject bill = this.getModel().getDataEntity();
        // 获取变更前信息集合
        DynamicObjectCollection beforeCollections = bill.getDynamicObjectCollection("originalentry");
        // 若变更前信息集合不为空
        if (beforeCollections.size() > 0) {
            // 获取变更前首行的来源单据id
            String sourcebillid = beforeCollections.get(0).getString("sourcebillid");
            // 获取当前单据id
            long id = bill.getLong("id");
            // 查询同一来源单据、主数据调整为否的其他变更单
            QFilter sourceidFilter = new QFilter("originalentry.sourcebillid", "=", sourcebillid);
            // Only the source bill id of the first original row is used to find related change
            // bills.
            QFilter mdmFilter = new QFilter("changeentry.yrpg_mdmadjust", "=", false);
            // Leaving out the current id keeps this bill from counting as a match against itself.
            QFilter idFilter = new QFilter("id", "!=", id);
            QFilter[] changectrlbillfilters = new QFilter[]{sourceidFilter, mdmFilter, idFilter};
            // Only the id column is fetched, since just the number of matches is needed.
            DynamicObjectCollection changectrlbills = QueryServiceHelper.query("er_accountchangebill",
                    "id",changectrlbillfilters);
            // Any other matching bill disables yrpg_mdmadjust on row 0 only. With an empty
            // originalentry or no match, the field is left as it is.
            if (changectrlbills.size() > 0) {
                // 主数据调整为不可编辑
                this.getView().setEnable(false, 0, new String[]{"yrpg_mdmadjust"});
            }
        }
    }
}
