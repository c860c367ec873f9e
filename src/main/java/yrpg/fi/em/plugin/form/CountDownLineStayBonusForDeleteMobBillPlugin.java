/*
 * Before rows are deleted from a detail entry on the mobile bill, sums the positive yrpg_staybonus
 * of every deleted row whose expense item number is "002" and settlement type is "1". It then
 * subtracts that sum from the amounts of each row in the same detail collection whose item number
 * is "999", and recomputes that row's tax. Values are written to both the data package and the
 * model, so the stored and shown amounts change before the rows are removed. It reverses the kind
 * of addition that the stay-bonus property-changed plugin makes to a "999" row.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.sdk.plugin.Plugin;

public class CountDownLineStayBonusForDeleteMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {

        super.beforeDeleteRow(e);
        IDataModel model = this.getModel();

        String entryName = e.getEntryProp().getName();     //当前是那个分录

        String kind = (String)this.getModel().getValue("billkind");
        DynamicObjectCollection tripCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripEntry");

        DynamicObjectCollection entryEntitys = null;
        int parentindex = 0;
        // Bill kind "0" takes the detail rows under the trip entry that currently has focus. Kind
        // "1" always takes the rows under the first trip entry and leaves parentindex at 0, which
        // the later setValue calls use as the parent row.
        if (("0".equalsIgnoreCase(kind)) && ("entryentity".equalsIgnoreCase(entryName))) {
            parentindex = this.getModel().getEntryCurrentRowIndex("tripentry");
            entryEntitys = tripCollection.get(parentindex).getDynamicObjectCollection("entryentity");
        } else if (("1".equalsIgnoreCase(kind)) && ("entryentity".equalsIgnoreCase(entryName))) {
            entryEntitys = tripCollection.get(0).getDynamicObjectCollection("entryentity");
        }

        // Any other bill kind or entry name leaves entryEntitys null, so the delete goes ahead
        // with no amount change.
        if ((entryEntitys != null) && (entryEntitys.size() > 0)) {

            // The row indexes are read before the deletion, so they still point at the rows being
            // removed in entryEntitys.
            int[] rowIndexLists = e.getRowIndexs();
            int rowIndexListsize = rowIndexLists.length;
            BigDecimal deletebonus = new BigDecimal(0);

            for (int s = 0; s < rowIndexListsize; s++){

                int rowIndex = rowIndexLists[s];

                DynamicObject expenseitem = entryEntitys.get(rowIndex).getDynamicObject("expenseitem");
                String expenseitemno = "";
                if (expenseitem != null) {
                    expenseitemno = expenseitem.getString("number");
                }

                String settlementtype = entryEntitys.get(rowIndex).getString("settlementtype");

                // Only stay rows carry a bonus, and a null, zero or negative bonus adds nothing.
                // Example: deleting two such rows with bonuses 80 and 20 gives deletebonus 100.
                if (("002".equals(expenseitemno)) && ("1".equals(settlementtype))) {
                    BigDecimal staybonus = entryEntitys.get(rowIndex).getBigDecimal("yrpg_staybonus");
                    if ((staybonus != null) && (staybonus.compareTo(new BigDecimal(0)) > 0)) {
                        deletebonus = deletebonus.add(staybonus);
                    }
                }
            }

            int size = entryEntitys.size();
            // Every "999" row is reduced by the whole sum, so with two such rows each one loses
            // 100. A "999" row that is itself being deleted is still adjusted.
            for (int i = 0; i < size; i++) {
                DynamicObject entryentity = entryEntitys.get(i);
                DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                String expenseitemno = "";
                if (expenseitem != null) {
                    expenseitemno = expenseitem.getString("number");
                }
                BigDecimal orientryamount = entryentity.getBigDecimal("orientryamount");
                // The subtraction runs for each row before the item check, so each row's
                // orientryamount is read even when the row is not a "999" row.
                BigDecimal leftamount = orientryamount.subtract(deletebonus);

                if ("999".equals(expenseitemno)) {
                    entryentity.set("orientryamount", leftamount);
                    entryentity.set("entryamount", leftamount);
                    entryentity.set("orientryappamount", leftamount);

                    model.setValue("orientryamount", leftamount, i, parentindex);
                    model.setValue("entryamount", leftamount, i, parentindex);
                    model.setValue("orientryappamount", leftamount, i, parentindex);

                    BigDecimal taxRate = (BigDecimal)model.getValue("taxrate", i, parentindex);
                    // Tax is recalculated from the new amount, and the last argument is true only
                    // when the row's tax rate is non-zero.
                    AmountChangeUtil.updateTaxAmount(getView(), i, parentindex, !(taxRate.compareTo(BigDecimal.ZERO) == 0));
                }
            }
        }
    }
}
