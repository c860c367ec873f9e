/*
 * Opens the source bill of a clicked row in the yrpg_entryentity grid as a modal form, choosing
 * the bill form from letters in the row's bill number and the record from its yrpg_id.
 */
package yrpg.fi.em.plugin.report;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 *
 * @Description : 指标明细跳转到单据
 * @Project : yrpg
 */
public class ZhiBiaoDetailBillPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {
    /**
     * Registers this plugin as the grid's hyperlink listener so hyperLinkClick runs on a link
     * click.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryentity = this.getView().getControl("yrpg_entryentity");

        entryentity.addHyperClickListener(this);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        int rowindex = hyperLinkClickEvent.getRowIndex();
        BillShowParameter parameter = new BillShowParameter();
        String billno = this.getModel().getEntryEntity("yrpg_entryentity").get(rowindex).getString("yrpg_billno");
        String formId = "";
        // The first code found anywhere in the bill number wins, in the order listed; a number
        // containing none of them leaves formId empty.
        if(billno.indexOf("BC")!=-1){
            formId = "er_tripreimbursebill";
        } else if (billno.indexOf("BF")!=-1) {
            formId = "er_dailyreimbursebill";
        }else if (billno.indexOf("BG")!=-1) {
            formId = "er_publicreimbursebill";
        }else if (billno.indexOf("BS")!=-1) {
            formId = "er_checkingpaybill";
        }else if (billno.indexOf("KJ")!=-1) {
            formId = "yrpg_bgreduce";
        }else if (billno.indexOf("HT")!=-1) {
            formId = "er_contractbill";
        }else if (billno.indexOf("SF")!=-1) {
            formId = "er_dailyapplybill";
        }else if (billno.indexOf("SC")!=-1) {
            formId = "er_tripreqbill";
        }

        parameter.setFormId(formId);
        // The row's yrpg_id is used as the primary key of the bill to open.
        parameter.setPkId(this.getModel().getEntryEntity("yrpg_entryentity").get(rowindex).getLong("yrpg_id"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }


}
