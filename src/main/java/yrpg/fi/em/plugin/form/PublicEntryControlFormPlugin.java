/*
 * Decides which account fields of each accountentry row can be edited, based on payername. When
 * payername equals "一次性供应商", yrpg_payeraccount, payeraccountname and payerbank are enabled and
 * payeraccount is disabled. Any other value, null included, gives the reverse. afterCreateNewData
 * applies this to every row present once new data is created. propertyChanged applies it to the
 * current row through setRowStyle whenever payername changes.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

/*
 * 对公往来分录行控制开户行信息是否可修改
 * */
public class PublicEntryControlFormPlugin extends AbstractFormPlugin implements Plugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObjectCollection accountEntries = getModel().getEntryEntity("accountentry");
        // This loop repeats the rules in setRowStyle, so a change to one must be made in the other
        // too.
        for (int i =0;i<accountEntries.size();i++){
            String payername = (String) getModel().getValue("payername",i);
            // A null payername fails the equals test and takes the first branch, leaving only
            // payeraccount editable.
            if(!"一次性供应商".equals(payername)){
                this.getView().setEnable(Boolean.valueOf(true), i, new String[] {"payeraccount"});
                this.getView().setEnable(Boolean.valueOf(false), i, new String[] {"yrpg_payeraccount"});
                this.getView().setEnable(Boolean.valueOf(false), i, new String[] {"payeraccountname"});
                this.getView().setEnable(Boolean.valueOf(false), i, new String[] {"payerbank"});
            }else{
                this.getView().setEnable(Boolean.valueOf(false), i, new String[] {"payeraccount"});
                this.getView().setEnable(Boolean.valueOf(true), i, new String[] {"yrpg_payeraccount"});
                this.getView().setEnable(Boolean.valueOf(true), i, new String[] {"payeraccountname"});
                this.getView().setEnable(Boolean.valueOf(true), i, new String[] {"payerbank"});
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if("payername".equals(propertyName)){
            // The row is the entry's current row index, not a row carried by the change args, so
            // the rule is applied to whichever row has focus.
            int rowIndex = getModel().getEntryCurrentRowIndex("accountentry");
            setRowStyle(rowIndex);
        }
    }

    /**
     * Each call sets all four fields of one row, so it can be called again for the same row
     * without any state left behind.
     */
    private void setRowStyle(int row){
        DynamicObjectCollection accountEntries = getModel().getEntryEntity("accountentry");
        String payername = (String) getModel().getValue("payername",row);
        // 为一次性供应商时开放账号、户名、开户行的编辑，否则只允许编辑收款账号
        if(!"一次性供应商".equals(payername)){
            this.getView().setEnable(Boolean.valueOf(true), row, new String[] {"payeraccount"});
            this.getView().setEnable(Boolean.valueOf(false), row, new String[] {"yrpg_payeraccount"});
            this.getView().setEnable(Boolean.valueOf(false), row, new String[] {"payeraccountname"});
            this.getView().setEnable(Boolean.valueOf(false), row, new String[] {"payerbank"});
        }else{
            this.getView().setEnable(Boolean.valueOf(false), row, new String[] {"payeraccount"});
            this.getView().setEnable(Boolean.valueOf(true), row, new String[] {"yrpg_payeraccount"});
            this.getView().setEnable(Boolean.valueOf(true), row, new String[] {"payeraccountname"});
            this.getView().setEnable(Boolean.valueOf(true), row, new String[] {"payerbank"});
        }
    }

}
