/*
 * Keeps a bill's actuals entry (yrpg_loauthenticity) and its invoice entry (invoiceentry) linked
 * through a third entry, yrpg_realaffiliations, where each row pairs an actuals row id
 * (yrpg_exryid) with an invoice row id (yrpg_invoid). After data is bound and after a save, the
 * actuals rows and links are rebuilt from the first yrpg_ebgt_application bill whose source system
 * and document id match this bill. Toolbar buttons add links for the selected rows or remove all
 * links of selected actuals rows. Row deletions in either entry remove the matching links, using
 * snapshots taken in beforeDeleteRow. Link rows are found by position seq-1, so their seq must
 * stay equal to position+1.
 */
package yrpg.fi.em.plugin.form.slm;

import com.alibaba.druid.util.StringUtils;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.utils.DailyreimbursExpenseitemModUtil;

/**
 * 费用关联发票单据插件
 */
public class ExpenseConnectInvoiceBillPlugin extends AbstractBillPlugIn implements Plugin {

    /**
     * Copy of yrpg_loauthenticity taken in beforeDeleteRow, so afterDeleteRow can still read the
     * removed rows by their old indexes; it stays null until the first delete in that entry.
     */
    private  DynamicObjectCollection authenticity = null;
    /**
     * Same kind of snapshot for invoiceentry; afterDeleteRow reads the ids and numbers of the
     * deleted invoices from it.
     */
    private  DynamicObjectCollection invoiceentrys = null;

    /**
     * Cost-element field whose change in propertyChanged pushes data into the link rows of the
     * changed actuals row.
     */
    private String costItemKey = "yrpg_ebgt_realcostelem1";

  /**
   * Both toolbars are registered so that itemClick receives the link and unlink buttons.
   */
  @Override
  public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain", "yrpg_done_advcontoolbarap");
  }

    /**
     * 单据详情属性监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //获取当前变化的属性
        String name = e.getProperty().getName();

        // Each change carries a row index into yrpg_loauthenticity. That row's yrpg_exprealrowid
        // selects the link rows whose yrpg_exryid matches, and setData runs once per matching link
        // row. A value cleared to null skips the update.
        if (StringUtils.equals(costItemKey, name)) {
            DynamicObject dataEntitys = this.getModel().getDataEntity(true);
            ChangeData[] changeSet = e.getChangeSet();
            for (ChangeData changeData : changeSet) {
                int rowIndex = changeData.getRowIndex();
                DynamicObject authenticityDy = this.getModel().getEntryRowEntity("yrpg_loauthenticity", rowIndex);
                DynamicObject costElem = (DynamicObject) changeData.getNewValue();

                if (costElem!=null) {
                    DynamicObjectCollection realaffiliations = dataEntitys.getDynamicObjectCollection("yrpg_realaffiliations");
                    for (DynamicObject real: realaffiliations) {
                        if (real.getLong("yrpg_exryid")==authenticityDy.getLong("yrpg_exprealrowid")){
                            DailyreimbursExpenseitemModUtil.setData(this.getView(), this.getModel(), real);
                        }
                    }
                }
            }
        }
    }

    /**
     * The yrpg_correct button links every selected invoice to every selected actuals row. The
     * yrpg_unbinding button removes all links of the selected actuals rows.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        if ("yrpg_correct".equals(evt.getItemKey())) {
            // 关联
            //发票分录行
            EntryGrid invoiceEntryGrid = this.getControl("invoiceentry");
            int[] selectInvoiceRows = invoiceEntryGrid.getSelectRows();

            DynamicObjectCollection invoiceEntity = this.getModel().getEntryEntity("invoiceentry");
            List<String> invoiceNoList = new ArrayList<>();
            List<String> invoiceNoIds = new ArrayList<>();
            // Invoice rows are read from the model by grid selection index, so that index must
            // match the row's position in the entry.
            if (selectInvoiceRows!=null&&selectInvoiceRows.length>0){
                for (int selectRow:selectInvoiceRows) {
                    DynamicObject dynamicObject = invoiceEntity.get(selectRow);
                    String invoiceNo = dynamicObject.getString("invoiceno");

                    invoiceNoList.add(invoiceNo);
                    String invoiceEntryId = dynamicObject.getString("id");
                    invoiceNoIds.add(invoiceEntryId);
                }
            }

            // When no invoice or no actuals row is selected, nothing happens and no notice is
            // shown.
            if(invoiceNoList.size()>0){
                EntryGrid entryGrid = this.getControl("yrpg_loauthenticity");
                int[] selectRows = entryGrid.getSelectRows();
                DynamicObjectCollection entity = this.getModel().getEntryEntity("yrpg_loauthenticity");
                if (selectRows!=null&&selectRows.length>0){
                    Boolean flag = true;

                    // Linking needs a bill with a primary key; without one, only the save prompt
                    // is shown.
                    Object pkValue = this.getModel().getDataEntity(true).getPkValue();
                    if (pkValue!=null){
                        DynamicObjectCollection realEntity = this.getModel().getEntryEntity("yrpg_realaffiliations");
                        for (int selectRow:selectRows) {
                            DynamicObject dynamicObject = entity.get(selectRow);

                            // The joined numbers overwrite the row's yrpg_ebgt_invoiceno rather
                            // than append to it: selecting invoices A and B writes "A,B" over
                            // whatever the row held.
                            String invoice = String.join(",", invoiceNoList);
                            this.getView().getModel().setValue("yrpg_ebgt_invoiceno",invoice,selectRow);

                            String expRealRowId = dynamicObject.getString("yrpg_exprealrowid");
                            if (StringUtil.isNotEmpty(expRealRowId)){
                               // New link rows continue the seq numbering from the current size,
                               // which keeps seq equal to position+1. With 3 existing links and
                               // invoice ids 11 and 12, rows with seq 4 (id 11) and seq 5 (id 12)
                               // are added.
                               int fseq = realEntity.size()+1;
                               for (String invoiceNoId:invoiceNoIds) {
                                   DynamicObject row = new DynamicObject(realEntity.getDynamicObjectType());
                                   row.set("seq",fseq );
                                   row.set("yrpg_exryid",expRealRowId );
                                   row.set("yrpg_invoid",invoiceNoId );
                                   realEntity.add(row);
                                   fseq++;
                               }
                            }else {
                                // An actuals row with no source row id stops the loop. Links
                                // already added for earlier selected rows in this click stay in
                                // the entry, but the view is not refreshed and no success message
                                // is shown.
                                flag =false;
                                this.getView().showTipNotification("请先保存后关联！");
                                break;
                            }
                        }
                        if (flag){
                            this.getView().updateView("yrpg_realaffiliations");
                            this.getView().showSuccessNotification("关联完成");
                        }
                    }else {
                        this.getView().showTipNotification("请先保存后关联！");
                    }
                }
            }
        }
         if ("yrpg_unbinding".equals(evt.getItemKey())) {
           // 解绑
           EntryGrid entryGrid = this.getControl("yrpg_loauthenticity");
           int[] selectRows = entryGrid.getSelectRows();
           DynamicObjectCollection entity = this.getModel().getEntryEntity("yrpg_loauthenticity");
           if (selectRows!=null){

               // Each link row whose yrpg_exryid equals the row's source id is marked for deletion
               // at index seq-1; for example, seq 2 becomes index 1. The invoice text is cleared
               // directly on the data object, which is why both grids are refreshed at the end.
               if (selectRows!=null&&selectRows.length>0){
                   DynamicObjectCollection realEntity = this.getModel().getEntryEntity("yrpg_realaffiliations");
                   List<Integer> needDel = new ArrayList<>();
                   for (int selectRow:selectRows) {
                       DynamicObject dynamicObject = entity.get(selectRow);
                       dynamicObject.set("yrpg_ebgt_invoiceno","");
                       String expRealRowId = dynamicObject.getString("yrpg_exprealrowid");
                       for (DynamicObject entry:realEntity) {
                           String exryId = entry.getString("yrpg_exryid");
                           if(exryId.equals(expRealRowId)){

                               int seq = entry.getInt("seq");
                               needDel.add(seq-1);
                           }
                       }
                   }
                   // All indexes are gathered first and deleted in one call, so no deletion shifts
                   // the positions still being collected.
                   int[] array = needDel.stream().mapToInt(Integer::valueOf).toArray();
                   if (array.length>0){
                       this.getModel().deleteEntryRows("yrpg_realaffiliations",array);
                   }

                   this.getView().updateView("yrpg_loauthenticity");
                   this.getView().updateView("yrpg_realaffiliations");
                   this.getView().showSuccessNotification("解绑完成");
               }
           }

       }
    }

    /**
     * On each data bind, the actuals controls are shown or hidden first. Then the actuals and link
     * entries are reloaded from the matching application bill, replacing their current contents.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        hideRealEntry();
        String billKey = this.getModel().getDataEntityType().getName();
        // The string form of the primary key is the document id used to look up the application
        // bill.
        String id = this.getModel().getDataEntity().getPkValue().toString();

        if(StringUtil.isNotEmpty(id)){
            setZsEntry(billKey,id);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After a save, the two entries are reloaded from the application bill that matches this
        // bill's key.
        if("save".equals(e.getOperateKey())){
            String billKey = this.getModel().getDataEntityType().getName();
            String id = this.getModel().getDataEntity().getPkValue().toString();
            // 保存后 把实绩填进来
            setZsEntry(billKey,id);
        }
    }

    /**
     * The clone has to be taken here because the rows are already gone from the model in
     * afterDeleteRow, whose row indexes refer to positions in these copies.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        if("yrpg_loauthenticity".equals(e.getEntryProp().getName())){
            this.authenticity = (DynamicObjectCollection) this.getModel().getEntryEntity("yrpg_loauthenticity").clone();
        }
        if("invoiceentry".equals(e.getEntryProp().getName())){
            this.invoiceentrys = (DynamicObjectCollection) this.getModel().getEntryEntity("invoiceentry").clone();
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Deleting actuals rows removes their links.
        if("yrpg_loauthenticity".equals(e.getEntryProp().getName())){
            int[] indexs = e.getRowIndexs();
            List<Integer> needDel = new ArrayList<>();
            for (int index:indexs) {
                DynamicObjectCollection realEntity = this.getModel().getEntryEntity("yrpg_realaffiliations");
                // The index is a position from before the delete, so the row is read from the
                // snapshot and not from the live entry.
                DynamicObject entry = this.authenticity.get(index);

                String expRealRowId = entry.getString("yrpg_exprealrowid");
                for (DynamicObject real:realEntity) {
                    String exryId = real.getString("yrpg_exryid");
                    if(exryId.equals(expRealRowId)){
                        int seq = real.getInt("seq");
                        needDel.add(seq-1);
                    }
                }
            }
            int[] array = needDel.stream().mapToInt(Integer::valueOf).toArray();
            if (array.length>0){
                // 删除对应 关联子分录的数据
                this.getModel().deleteEntryRows("yrpg_realaffiliations",array);
            }
        }

        // Deleting invoice rows removes their links and removes their numbers from the actuals
        // rows those links pointed to.
        if("invoiceentry".equals(e.getEntryProp().getName())){
            // 删除后更新实绩分录的发票字段
            int[] indexs = e.getRowIndexs();
            List<Integer> needDel = new ArrayList<>();
            List<String> exryIds = new ArrayList<>();
            List<String> invoiceNos = new ArrayList<>();

            for (int index:indexs) {
                DynamicObject invoiceentry = this.invoiceentrys.get(index);
                String invoiceNo = invoiceentry.getString("invoiceno");
                invoiceNos.add(invoiceNo);
                String invoiceId = invoiceentry.getString("id");


                DynamicObjectCollection realEntity = this.getModel().getEntryEntity("yrpg_realaffiliations");
                for (DynamicObject real:realEntity) {
                    String invoid = real.getString("yrpg_invoid");
                    if(invoiceId.equals(invoid)){
                        String exryId = real.getString("yrpg_exryid");
                        exryIds.add(exryId);
                        int seq = real.getInt("seq");
                        needDel.add(seq-1);
                    }
                }
            }
            // Only actuals rows that had a link to a deleted invoice get their number text
            // rebuilt. For example, a row holding "A1,A2,A3" whose invoice A2 was deleted ends up
            // with "A1,A3".
            if (exryIds.size()>0){
                // 将实绩的子分录的发票号更新掉
                DynamicObjectCollection entity = this.getModel().getEntryEntity("yrpg_loauthenticity");
                for (DynamicObject entry:entity) {
                    String exprealrowid = entry.getString("yrpg_exprealrowid");
                    for (String exryId:exryIds) {
                        if(exryId.equals(exprealrowid)){
                            String invoiceno = entry.getString("yrpg_ebgt_invoiceno");

                            List<String> invoiceList = new ArrayList<>();
                            // An empty text splits into one empty element, so the list always has
                            // at least one entry here.
                            String[] split = invoiceno.split(",");
                            if(split.length>0){
                                for (String sp:split) {
                                    invoiceList.add(sp);
                                }
                            }

                            String invoiceValue = getInvoiceList(invoiceList, invoiceNos);
                            entry.set("yrpg_ebgt_invoiceno",invoiceValue);
                        }
                    }
                }
                this.getView().updateView("yrpg_loauthenticity");
            }
            // Links are deleted only after the text update, because the scan above took the
            // exryIds from them.
            int[] array = needDel.stream().mapToInt(Integer::valueOf).toArray();
            if (array.length>0){
                this.getModel().deleteEntryRows("yrpg_realaffiliations",array);
            }
        }
    }

    /**
     * Removes the first occurrence of each deleted number from the split list (changing the passed
     * list in place) and joins the rest with commas. It returns "" as soon as a deleted number is
     * the only one left: [A1] with removed [A1] gives "", and [A1,A2,A3] with removed [A2] gives
     * "A1,A3".
     */
    private  String getInvoiceList(List<String> invoiceList, List<String> invoiceNos){
        for (String invoice:invoiceNos) {
            if (invoiceList.contains(invoice)&&invoiceList.size()==1){
                return "";
            }
            if (invoiceList.contains(invoice)){
                invoiceList.remove(invoice);
            }
        }

        if(invoiceList.size()>0){
            return  String.join(",", invoiceList);
        }else {
            return "";
        }
    }

    /**
     * 根据来源单据标识和单据ID获取实绩申请单
     */
    private DynamicObject[] getSlmExpBill(String billKey,String id) {

        // Matches on this bill's entity name and primary-key string. Only the listed fields of the
        // actuals and link entries are loaded, so a field copied in setZsEntry must also appear in
        // this list.
        QFilter keyFilter = new QFilter("yrpg_ebgt_sourcesys", "=", billKey);
        QFilter idFilter = new QFilter("yrpg_ebgt_documentsid", "=", id);
        DynamicObject[] bill = BusinessDataServiceHelper.load(
                "yrpg_ebgt_application",
                "yrpg_ebgt_authenticity.id,yrpg_ebgt_authenticity.yrpg_ebgt_reentrycostdep,yrpg_ebgt_authenticity.yrpg_ebgt_upoffice,yrpg_ebgt_authenticity.yrpg_ebgt_realcostelem1,yrpg_ebgt_authenticity.yrpg_finance_course,yrpg_ebgt_authenticity.yrpg_commerce_course," +
                        "yrpg_ebgt_authenticity.yrpg_ebgt_realcostscene,yrpg_ebgt_authenticity.yrpg_ebgt_realhappendate,yrpg_ebgt_authenticity.yrpg_ebgt_busiperiod,yrpg_ebgt_authenticity.yrpg_ebgt_realclient,yrpg_ebgt_authenticity.yrpg_ebgt_realproducts," +
                        "yrpg_ebgt_authenticity.yrpg_ebgt_realexpamount,yrpg_ebgt_authenticity.yrpg_ebgt_realfinamount,yrpg_ebgt_authenticity.yrpg_lineremark,yrpg_ebgt_authenticity.yrpg_ebgt_nowscbillno,yrpg_ebgt_authenticity.yrpg_ebgt_nowrittenof," +
                        "yrpg_ebgt_authenticity.yrpg_ebgt_invoiceno," +
                        "yrpg_realaffiliations.yrpg_exryid,yrpg_realaffiliations.yrpg_invoid," +
                        "yrpg_ebgt_authenticity.yrpg_attachmentfield,yrpg_ebgt_authenticity.yrpg_ebgt_person"
                , new QFilter[] {keyFilter,idFilter});
        return bill;
    }

    /**
     * 设置实绩单据 的数据
     */
    private void setZsEntry(String billKey,String id){
        // Only the first loaded bill is used; if none is found, the current entries are left as
        // they are. Each source actuals row id is stored as yrpg_exprealrowid, the key that link
        // rows match in yrpg_exryid. yrpg_attachmentfield is copied into yrpg_attachmentfield1.
        DynamicObject[] bills = getSlmExpBill(billKey, id);
        if(bills.length>0){
            DynamicObjectCollection loauthenticity = this.getModel().getEntryEntity("yrpg_loauthenticity");
            loauthenticity.clear();
            DynamicObjectCollection authenticity = bills[0].getDynamicObjectCollection("yrpg_ebgt_authenticity");
            for (DynamicObject entry:authenticity){
                DynamicObject row = new DynamicObject(loauthenticity.getDynamicObjectType());
                row.set("yrpg_exprealrowid",entry.getString("id"));
                row.set("yrpg_ebgt_reentrycostdep",entry.get("yrpg_ebgt_reentrycostdep"));
                row.set("yrpg_ebgt_upoffice",entry.get("yrpg_ebgt_upoffice"));
                row.set("yrpg_ebgt_realcostelem1",entry.get("yrpg_ebgt_realcostelem1"));
                row.set("yrpg_finance_course",entry.get("yrpg_finance_course"));
                row.set("yrpg_commerce_course",entry.get("yrpg_commerce_course"));
                row.set("yrpg_ebgt_realcostscene",entry.get("yrpg_ebgt_realcostscene"));
                row.set("yrpg_ebgt_realhappendate",entry.getDate("yrpg_ebgt_realhappendate"));
                row.set("yrpg_ebgt_busiperiod",entry.get("yrpg_ebgt_busiperiod"));
                row.set("yrpg_ebgt_realclient",entry.get("yrpg_ebgt_realclient"));
                row.set("yrpg_ebgt_realproducts",entry.get("yrpg_ebgt_realproducts"));
                row.set("yrpg_ebgt_realexpamount",entry.getBigDecimal("yrpg_ebgt_realexpamount"));
                row.set("yrpg_ebgt_realfinamount",entry.getBigDecimal("yrpg_ebgt_realfinamount"));
                row.set("yrpg_lineremark",entry.getString("yrpg_lineremark"));
                row.set("yrpg_ebgt_nowrittenof",entry.getBigDecimal("yrpg_ebgt_nowrittenof"));
                row.set("yrpg_ebgt_invoiceno",entry.getString("yrpg_ebgt_invoiceno"));
                row.set("yrpg_attachmentfield1",entry.get("yrpg_attachmentfield"));
                row.set("yrpg_ebgt_person",entry.get("yrpg_ebgt_person"));
                loauthenticity.add(row);
            }

            DynamicObjectCollection real = this.getModel().getEntryEntity("yrpg_realaffiliations");
            DynamicObjectCollection realExp = bills[0].getDynamicObjectCollection("yrpg_realaffiliations");
            real.clear();
            for (DynamicObject entry:realExp){
                DynamicObject row = new DynamicObject(real.getDynamicObjectType());
                row.set("yrpg_exryid", entry.getString("yrpg_exryid"));
                row.set("yrpg_invoid",entry.getString("yrpg_invoid"));
                // Link seq is renumbered 1..n here, which sets up the position+1 rule the unlink
                // and delete handlers depend on.
                row.set("seq", real.size()+1);
                real.add(row);
            }

            this.getView().updateView("yrpg_loauthenticity");
            this.getView().updateView("yrpg_realaffiliations");
        }
    }

    /**
     * The actuals controls stay visible only when the model of the grandparent view belongs to app
     * yrpg_ebgt, bos or wftask; in any other app, all three controls are hidden. The view must
     * have a parent that itself has a parent.
     */
    private void hideRealEntry(){
      // 控制实绩的数据

      String appId = this.getView().getParentView().getParentView().getModel().getDataEntityType().getAppId();

      if(StringUtils.equals("yrpg_ebgt", appId) ||  StringUtils.equals("bos", appId)
              ||  StringUtils.equals("wftask", appId)) {

      }else {
          this.getView().setVisible(false,"yrpg_authenticity");
          this.getView().setVisible(false,"yrpg_noasso_report");
          this.getView().setVisible(false,"yrpg_plan_association");
      }
    }

}
