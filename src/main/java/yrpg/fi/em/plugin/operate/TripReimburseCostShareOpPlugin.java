/*
 * Adds TripReimburseCostShareValidator to this operation's validators, so its checks run as part
 * of the operation before the transaction begins. beginOperationTransaction adds nothing beyond
 * the base class call.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.plugin.Plugin;

public class TripReimburseCostShareOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    private static Log logger = LogFactory.getLog(TripReimburseCostShareOpPlugin.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TripReimburseCostShareValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }
}
