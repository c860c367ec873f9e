/*
 * Controls a push from expense bills to the receipt-information change bill
 * (er_accountchangebill). Before rows are chosen, beforeBuildRowCondition adds custom filters and
 * a message: it drops bills whose company is storage-limited, drops receipt entries that already
 * have an in-flight change bill, and keeps only bills in status E or F. For public reimbursement
 * bills it also checks downstream finance payables and apply-pay links read from the BOTP tracking
 * rows. After field mapping, afterFieldMapping copies each new originalentry row into a
 * changeentry row using a fixed property map.
 */
package yrpg.fi.em.formplugin.botp;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErChangeAccountConvertUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据转到收款信息变更单
 *
 */
public class ErBillToAccountChangeBillExtConvertPlugin extends AbstractConvertPlugIn {

	/**
	 * Pairs each originalentry property with the changeentry property that receives its value;
	 * Collectors.toMap would throw on a repeated key, and the wrapped map is read-only.
	 */
	private static final Map<String, String> ORIGIN_CHANGE_PROP_MAP;
	private static final String FINAPBILL_ENTITYID = "ap_finapbill";
	private static final String APPLYPAY_ENTITYID = "er_applypaybill";
	static {
		Map<String,String> tamp=	Arrays.stream(
				new String[][] { { "sourcebillno", "changebillno" },
					{ "sourcerow", "changerow" },
					{ "payertype", "changepayertype" },
					{ "payername", "changepayername" },
					{ "supplier", "changesupplier" },
					{ "customer", "changecustomer" },
					{ "casorg", "changecasorg" },
					{ "payeer", "changepayeer" },
					{ "payeraccount", "changepayeraccount" },
					{ "payeraccountname", "changepayeraccountname" },
					{ "payerbank", "changepayerbank" },
					{ "sourcecurrency", "changecurrency" },
					{ "sourceamount", "changeamount" },
					{ "sourcebillid", "changebillid" },
					{ "sourceentryid","changeentryid"},
					{ "sourcebilltype", "changebilltype"}
				}).collect(Collectors.toMap(o -> o[0], o -> o[1]));
		ORIGIN_CHANGE_PROP_MAP = Collections.unmodifiableMap(tamp);
	}

	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		super.beforeBuildRowCondition(e);
		List<ListSelectedRow> selectedRows = e.getSelectedRows();
		// Casts each selected primary key to Long, so the source bill must use a Long id.
		Long[] billIDs =  selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue())
				.toArray(Long[]::new);
		String srcBillType = this.getSrcMainType().getName();
		//按公司对选中单据分组
		DynamicObjectCollection query = QueryServiceHelper.query(srcBillType,
				"id,company", new QFilter[]{
						new QFilter("id", QCP.in,billIDs)
				});
		// Maps a company id to its bill ids; one company may hold several selected bills, so
		// size() counts bills, not companies.
		ArrayListMultimap<Long, Long> multiMap = ArrayListMultimap.create();
		for (int i = 0; i < query.size(); i++) {
			multiMap.put(query.get(i).getLong("company"),query.get(i).getLong("id"));
		}
		List<QFilter> custQFilters = e.getCustQFilters();
		if(!multiMap.isEmpty()){
			//公司受限时排除该公司下的全部选中单据
			Set<Long> keySet = multiMap.keySet();
			List<Long> limitedBillIds = new ArrayList<>();
			for (Iterator<Long> iterator = keySet.iterator(); iterator.hasNext(); ) {
				Long companyid =  iterator.next();
				if (ErCommonUtils.storageLimits(companyid, srcBillType)){
					// Every selected bill of a limited company is excluded, whatever its own
					// state.
					limitedBillIds.addAll(multiMap.get(companyid));
				}
			}
			if (!limitedBillIds.isEmpty()) {
				e.setCustFilterDesc(ResManager.loadKDString("选中单据没有收款信息，不支持收款信息变更","ErBillToAccountChangeBillConvertPlugin_storageLimits",
						"fi-er-formplugin",new Object[0]));
				e.setCustFilterExpression(String.format("id not in (%s)",StringUtils.join(limitedBillIds,
						",")));
				custQFilters.add(new QFilter("id",QCP.not_in,limitedBillIds));
				// Compares limited bills with all queried bills: with 3 bills over 2 companies and
				// both companies limited, 3 == 3 and the method stops, since no bill is left to
				// check.
				if (limitedBillIds.size() == multiMap.size()) {
					return ;
				}
			}
		}
		// These are the downstream tracking rows of the selected bills; keeping only rows of the
		// change bill's originalentry table gives the entry ids already pushed into some change
		// bill.
		List<BFRow> bfRows = BFTrackerServiceHelper.loadTargetRowIds(srcBillType,
				billIDs, (OperateOption) null);
		Long tableID = EntityMetadataCache.loadTableDefine("er_accountchangebill","originalentry")
				.getTableId();
		Set<Long> exsitPushEntry = bfRows.stream()
				.filter(bfRow -> bfRow.getId().getTableId().compareTo(tableID) == 0)
				.map(bfRow -> bfRow.getId().getEntryId())
				.collect(Collectors.toSet());
		QFilter qFilter = new QFilter("originalentry.id", QCP.in, exsitPushEntry);
		qFilter.and("billstatus", QCP.not_in, new String[] { "E", "I" });
		DynamicObjectCollection exsitChangeBill = QueryServiceHelper.query("er_accountchangebill",
				"billno,originalentry.sourceentryid, originalentry.sourcebillno, originalentry.sourcerow",
				new QFilter[] { qFilter });
		//有关联过
		Set<Long> sourceEntryIds = exsitChangeBill.stream()
				.map(row -> Long.valueOf(row.getString("originalentry.sourceentryid")))
				.collect(Collectors.toSet());
		// With no in-flight change bill, only the status filter and, for public reimbursement
		// bills, the downstream checks apply.
		if (exsitChangeBill.isEmpty()) {
			if (ErEntityTypeUtils.isPublicReimburseBill(srcBillType)) {
				ErChangeAccountConvertUtils.PublicReimBurseBFRowDataHandler handler = ErChangeAccountConvertUtils
						.PublicReimBurseBFRowDataHandlerBuilder().setBFRow(bfRows).build();
				Map<Long, List<Long>> finApbill = handler.getFinApbill();
				// Any downstream finance payable blocks the push: the billstatus = '-1' filter and
				// its message take the place of the E/F filter, and the method returns before that
				// filter is added.
				if (!finApbill.isEmpty()) {
					// "当前单据下游存在财务应付单，不能进行收款信息变更。"
					String errMsg = ResManager.loadKDString("当前单据下游存在财务应付单，不能进行收款信息变更。",
							"ErBillToAccountChangeBillConvertPlugin_2", "fi-er-formplugin",
							new Object[0]);
					e.setCustFilterDesc(errMsg);
					e.setCustFilterExpression("billstatus = '-1'");
					e.getCustQFilters().add(new QFilter("billstatus", QCP.equals, "-1"));
					return;
				}
				Set<Long> canSelectApplyPaybillPks = handler.getAccountEntryAssociateWithApplyPayBill();
				// When some receipt entries link to an apply-pay bill, only those entries stay
				// selectable, still limited to status E or F, and the return skips the general E/F
				// filter below.
				if (!canSelectApplyPaybillPks.isEmpty()) {
					custQFilters.add(new QFilter("billstatus", QCP.equals, "E").or(new QFilter("billstatus", QCP.equals, "F")));
					custQFilters.add(new QFilter("accountentry.id", QCP.in, canSelectApplyPaybillPks));
					// 单据状态为审核通过、等待付款，才可以进行下推变更。
					String msg = ResManager.loadKDString("单据状态为审核通过、等待付款，才可以进行下推变更。",
							"ErBillToAccountChangeBillConvertPlugin_3", "fi-er-formplugin",
							new Object[0]);
					e.setCustFilterDesc(msg);
					e.setCustFilterExpression(String.format("billstatus= 'E' or (billstatus='F') and accountentry.id in (%s)",StringUtils.join(canSelectApplyPaybillPks.toArray(),
							",")));
					return;
				}
			}
			QFilter originalQFilter=new QFilter("billstatus", QCP.equals, "E").or(new QFilter("billstatus", QCP.equals, "F"));
			e.getCustQFilters().add(originalQFilter);
			e.setCustFilterExpression("billstatus= 'E' or ( billstatus='F')");
			// 单据状态为审核通过、等待付款，才可以进行下推变更。
			e.setCustFilterDesc(ResManager.loadKDString("单据状态为审核通过、等待付款，才可以进行下推变更。",
					"ErBillToAccountChangeBillConvertPlugin_4", "fi-er-formplugin",
					new Object[0]));

		} else {
			// The message names each in-flight change bill with its source bill number and row,
			// the entries behind them are excluded, and the remaining entries stay pushable if the
			// bill is in status E or F.
			String template = ResManager.loadKDString(
					"单据%1$s收款信息第%2$s行存下游存在途收款信息变更单%3$s，无法再进行收款信息变更。",
					"ErBillToAccountChangeBillConvertPlugin_0", "fi-er-formplugin",
					new Object[0]);
			// compose error msg
			StringBuilder errMsgBuilder = new StringBuilder();
			for (DynamicObject bill : exsitChangeBill) {
				errMsgBuilder.append(String.format(template,
						bill.getString("originalentry.sourcebillno"),
						bill.getString("originalentry.sourcerow"), bill.getString("billno")));
				errMsgBuilder.append("\n");
			}
			e.setCustFilterDesc(errMsgBuilder.toString());
			e.setCustFilterExpression(String.format("accountentry.id not in (%s)",
					StringUtils.join(sourceEntryIds.toArray(), ",")));
			custQFilters.add(new QFilter("accountentry.id", QCP.not_in, sourceEntryIds));
			custQFilters.add(new QFilter("billstatus", QCP.equals, "E").or(new QFilter("billstatus", QCP.equals, "F")));
			// Unlike the branch above, the public reimbursement checks here only add filters, with
			// no message and no return.
			if (ErEntityTypeUtils.isPublicReimburseBill(srcBillType)) {
				ErChangeAccountConvertUtils.PublicReimBurseBFRowDataHandler handler = ErChangeAccountConvertUtils
						.PublicReimBurseBFRowDataHandlerBuilder().setBFRow(bfRows).build();
				if (!handler.getFinApbill().isEmpty()) {
					custQFilters.add(new QFilter("billstatus", QCP.equals, "-1"));
				}
				Set<Long> canSelectApplyPaybillPks = handler.getAccountEntryAssociateWithApplyPayBill();
				if (!canSelectApplyPaybillPks.isEmpty()) {
					custQFilters.add(new QFilter("accountentry.id", QCP.in, canSelectApplyPaybillPks));
				}
			}
		}
	}

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		super.afterFieldMapping(e);
		String targetEntityNumber = this.getTgtMainType().getName();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(
				targetEntityNumber);
		for (ExtendedDataEntity extendedData : billDataEntitys) {
			DynamicObject targetBill = extendedData.getDataEntity();
			createChangeEntry(targetBill);
		}
	}

	private void createChangeEntry(DynamicObject targetBill) {
		DynamicObjectCollection changeEntry = targetBill.getDynamicObjectCollection("changeentry");
		DynamicObjectCollection originEntry = targetBill
				.getDynamicObjectCollection("originalentry");
		// Starts after the rows changeentry already has, so row i of changeentry pairs with row i
		// of originalentry: with 3 original rows and 1 change row, rows 1 and 2 are copied and row
		// 0 is left alone.
		int index = changeEntry.size();
		for (int i = index; i < originEntry.size(); i++) {
			DynamicObject originRow = originEntry.get(i);
			DynamicObject changeRow = changeEntry.addNew();
			for (Map.Entry<String, String> entry : ORIGIN_CHANGE_PROP_MAP.entrySet()) {
				// Copies each of the 16 mapped values unchanged; for example, the original row's
				// sourceamount becomes the change row's changeamount.
				changeRow.set(entry.getValue(), originRow.get(entry.getKey()));
			}

		}
	}
}
