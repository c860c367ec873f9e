/*
 * Checks a public reimbursement before its submit toolbar item runs, looking for daily loan bills
 * whose expense entries carry this bill's project number and still have a positive balance. If one
 * is found, the click is cancelled and a confirmation naming that loan bill is shown.
 * confirmCallBack then runs the submit operation only when the answer is Yes. The flow is
 * therefore click, cancel, prompt, and submit from the callback.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 对公报销单提交前校验关联借款单的借款余额
 *
 */
public class BeforeClickSubmitPublicReimburFormPlugin extends AbstractFormPlugin implements Plugin {

	public static final String SUNMIT_KEY = "bar_submit";
	public static final String CALLBACKID = "publicreimburcheckexpebalanceamount";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering tbmain is what routes toolbar clicks, including bar_submit, into
		// beforeItemClick.
		this.addItemClickListeners("tbmain");
		Control barSubmit = this.getControl(SUNMIT_KEY);
		if (barSubmit != null) {
			((Button) barSubmit).addClickListener(this);
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		if (StringUtils.equals(key, SUNMIT_KEY)) {
			DynamicObject bill = this.getModel().getDataEntity(true);
			DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
			String entryprojectno = "";
			// When several rows carry project numbers, the last non-empty one wins and only that
			// number is checked.
			for (DynamicObject expenseentryentity : expenseentryentitys) {
				if(!StringUtils.isEmpty(expenseentryentity.getString("entryprojectno"))) {
					entryprojectno = expenseentryentity.getString("entryprojectno");
				}
			}
			
			Boolean ishave = false;
			String loanbillno = "";
			//在项目跟单中存在信息
			if(!"".equals(entryprojectno)) {
				//在所有的单据中是否存在当前项目号
				QFilter applyprojectnoFilter = new QFilter("expenseentryentity.applyprojectno", QCP.equals, entryprojectno);
				QFilter[] dailyloanbillfilters = new QFilter[]{applyprojectnoFilter};
				// The query selects an entry-level field, so it returns one row per loan-bill
				// expense entry; a bill with two matching entries appears twice.
				DynamicObjectCollection dailyloanbills = QueryServiceHelper.query("er_dailyloanbill", "billno,expenseentryentity.orgiexpebalanceamount",dailyloanbillfilters);
				for (DynamicObject dailyloanbill : dailyloanbills) {
					String dailyloanbillno = dailyloanbill.getString("billno");
					BigDecimal orgiexpebalanceamount = dailyloanbill.getBigDecimal("expenseentryentity.orgiexpebalanceamount");
					// Any entry with a balance above zero sets the flag; loanbillno keeps the last
					// such bill, so only one number is named even when several qualify.
					if(new BigDecimal(0).compareTo(orgiexpebalanceamount) < 0) {
						ishave = true;
						loanbillno = dailyloanbillno;
					}
				}
			}
			
			if(ishave) {//存在才弹框
				// Cancelling stops this click's submit; when nothing matched, the click proceeds
				// unchanged.
				evt.setCancel(true);
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACKID, this);
				String confirmTip = "对公报销单关联的立项单，存在下游借款单"+loanbillno+"借款余额>0,请确认是否提交";
				this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
			}
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACKID)) {
			// 弹窗回调判断是否点击确认
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// Submission is started as an operation directly rather than by clicking the
				// toolbar item again, so beforeItemClick does not run the check a second time.
				this.getView().invokeOperation("submit");
			}
		}
	}

}
