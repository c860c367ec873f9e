/*
 * Blocks submission of a payer-account change bill whose first change row does not change the
 * payer details as required. For each bill it compares the first originalentry row with the first
 * changeentry row. If account, account name and bank are all unchanged, or if both account and
 * account name changed, a KDBizException stops the operation. Bills with an empty original or
 * change entry are not checked.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.sdk.plugin.Plugin;

public class CheckBeforeSubmitAccountChangeOpPlugin extends AbstractOperationServicePlugIn  implements Plugin {

    /**
     * Loads the bank, account and account name of both entries so that the comparison has them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        e.getFieldKeys().add("changeentry.changepayerbank");
        e.getFieldKeys().add("changeentry.changepayeraccount");
        e.getFieldKeys().add("changeentry.changepayeraccountname");
        e.getFieldKeys().add("originalentry.payerbank");
        e.getFieldKeys().add("originalentry.payeraccount");
        e.getFieldKeys().add("originalentry.payeraccountname");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill:bills) {
            DynamicObjectCollection beforeCollections = bill.getDynamicObjectCollection("originalentry");
            DynamicObjectCollection afterCollections = bill.getDynamicObjectCollection("changeentry");
            // Only the first row of each entry is compared, and later rows are ignored.
            if(beforeCollections.size()>0 && afterCollections.size()>0){
                String payeraccountbefore = beforeCollections.get(0).getString("payeraccount");
                String payeraccountnamebefore = beforeCollections.get(0).getString("payeraccountname");
                String payerbankbefore = beforeCollections.get(0).getString("payerbank");

                String payeraccountafter = afterCollections.get(0).getString("changepayeraccount");
                String payeraccountnameafter = afterCollections.get(0).getString("changepayeraccountname");
                String changepayerbankafter = afterCollections.get(0).getString("changepayerbank");

                // When all three values are unchanged, the change bill changes nothing. Example:
                // the same account and name with only a new bank passes this test.
                if(payeraccountbefore.equals(payeraccountafter) && payeraccountnamebefore.equals(payeraccountnameafter) && payerbankbefore.equals(changepayerbankafter)){
                    throw  new  KDBizException("银行账号、开户银行和账户名称不可无变更");
                }else if (!payeraccountbefore.equals(payeraccountafter) && !payeraccountnamebefore.equals(payeraccountnameafter)){

                        throw  new  KDBizException("银行账号和账户名称不可同时变更");

                }
            }
        }
    }
}
