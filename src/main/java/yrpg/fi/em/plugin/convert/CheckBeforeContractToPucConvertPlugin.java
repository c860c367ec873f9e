/*
 * Conversion plugin that blocks pushing contract bills while any linked prepay bill is outside
 * statuses G, H and I. For each source row it reloads the er_contractbill by id and takes its
 * billno. It then loads every er_prepaybill whose expense entry yrpg_entrycontractnum equals that
 * billno and whose billstatus is not G, H or I. If any such bill exists it throws, which stops the
 * whole conversion at the first contract that has one.
 */
package yrpg.fi.em.plugin.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class CheckBeforeContractToPucConvertPlugin extends AbstractConvertPlugIn {


    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);

        List<DynamicObject> sourceRows = e.getSourceRows();
        for (int i = 0; i < sourceRows.size(); i++) {
            DynamicObject sourceData = sourceRows.get(i);
            long id = sourceData.getLong("id");
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id,"er_contractbill");
            String billno = bill.getString("billno");

            //查询关联的未完成预付款单，存在则不允许报销
            QFilter qf = new QFilter("expenseentryentity.yrpg_entrycontractnum","=",billno);
            QFilter status = new QFilter("billstatus","not in",new String[]{"G","H","I"});
            DynamicObject[] billnos = BusinessDataServiceHelper.load(
                    "er_prepaybill",
                    "billno",
                    new QFilter[]{qf, status}
            );

            //空格分隔关联单据
            String billnoStr = "";
            // Each number is followed by a space, so prepay bills P1 and P2 give "P1 P2 ", and an
            // empty string means none matched.
            for (DynamicObject prepaybill:billnos) {
                billnoStr = billnoStr+prepaybill.getString("billno")+" ";
            }
            if (!StringUtils.isEmpty(billnoStr)){
                throw new KDBizException("预付单"+billnoStr+"未完成，请完成后报销");
            }
        }

    }

}
