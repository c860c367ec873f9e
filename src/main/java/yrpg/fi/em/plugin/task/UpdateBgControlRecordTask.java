/*
 * Rebuilds the yrpg_edbcr bills from the budget control record table on each scheduled run. It
 * first deletes the existing bills, then reads every control record, with its model number and
 * referenced business number, in one SQL query, and caches each row as an Object array keyed by
 * record id. The distinct member ids seen in those rows are looked up, one query per dimension, to
 * build maps from id to number and name. Each cached row then becomes a new bill carrying those
 * numbers and names, saved through the save operation in batches of up to 500. The whole run
 * shares one transaction that rolls back on any error, while saveApiLog writes its log row in a
 * separate transaction.
 */
package yrpg.fi.em.plugin.task;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * Scheduled task whose execute method does all the work; it keeps no fields, so each run starts
 * from empty collections.
 */
public class UpdateBgControlRecordTask extends AbstractTask implements Plugin {

	/**
	 * Order matters: the delete, the query and the dimension lookups must finish before bills are
	 * built, because bill fields are filled from the maps built in those steps. The map argument
	 * is not read.
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		//预算控制记录表
		String tableout = "t_eb_cr1905133383822922752";

		// Used only to parse the record's creation time back into a Date before it is set on the
		// bill.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		//删除已有单据
		QFilter statusq = new QFilter("billno", "!=", " ");
		// Matches bills whose billno differs from a single space, so the delete below clears
		// earlier bills before they are recreated.
		QFilter [] filters = {statusq};
		// TX.required joins or opens a transaction, and the catch at the end marks it for
		// rollback, so a failed batch save also undoes the delete and any batches saved before it.
		try (TXHandle txHandle = TX.required()) {
		try {
		DeleteServiceHelper.delete("yrpg_edbcr", filters);

		// One list of distinct ids per dimension; each feeds the in filter of its lookup after the
		// query loop.
		List<Long> orgunitids = new ArrayList<>();
		List<Long> outreqaccountids = new ArrayList<>();
		List<Long> accountids = new ArrayList<>();
		List<Long> bgperiodids = new ArrayList<>();
		List<Long> currencyids = new ArrayList<>();
		List<Long> metricids = new ArrayList<>();
		List<Long> occperiodids = new ArrayList<>();
		List<Long> creatorids = new ArrayList<>();
		List<Long> atids = new ArrayList<>();
		List<Long> ctids = new ArrayList<>();
		List<Long> dtids = new ArrayList<>();
		List<Long> userdefinedids = new ArrayList<>();

		//基础资料内码：编码和名称
		Map<Long,Object[]> orgunitidsMaps  = new HashMap<>();
		Map<Long,Object[]> reqaccountidsMaps  = new HashMap<>();
		Map<Long,Object[]> accountidsMaps  = new HashMap<>();
		Map<Long,Object[]> bgperiodidsMaps  = new HashMap<>();
		Map<Long,Object[]> currencyidsMaps  = new HashMap<>();
		Map<Long,Object[]> metricidsMaps  = new HashMap<>();
		Map<Long,Object[]> occperiodidsMaps  = new HashMap<>();
		Map<Long,Object[]> creatoridsMaps  = new HashMap<>();
		Map<Long,Object[]> fatidsMaps  = new HashMap<>();
		Map<Long,Object[]> fctidsMaps  = new HashMap<>();
		Map<Long,Object[]> fdtidsMaps  = new HashMap<>();
		Map<Long,Object[]> fuserdefinedidsMaps  = new HashMap<>();

		// Keyed by the control record fid, holding one Object array per record in the fixed order
		// that the bill loop reads back.
		Map<String,Object[]> innMaps = new HashMap<>();

		// The self join on the same table resolves frefbizid to the business number of the
		// referenced record; the distinct subquery keeps one row per bizid and number pair, and
		// the left joins keep records with no model or no reference, giving a null modelnumber or
		// refbillnumber.
		String sqlout = "select \n"
				+"a.fid,\n"
				+"a.fmodelid modelid,b.fshownumber modelnumber,\n"
				+"a.fentitynumber,a.fbizid,a.fbiznumber,\n"
				+"a.foperation,\n"
				+"a.freqorgunitid,\n"
				+"a.forgunitid,\n"
				+"a.freqaccountid,\n"
				+"a.faccountid,\n"
				+"a.fbgperiodid,\n"
				+"a.fcurrencyid,\n"
				+"a.fversionid,\n"
				+"a.fatid,\n"
				+"a.fctid,\n"
				+"a.fdtid,\n"
				+"a.fmetricid,\n"
				+"a.foccperiodid,\n"
				+"a.focctype,\n"
				+"a.frequestid,\n"
				+"a.fstatus,\n"
				+"a.famount,\n"
				+"a.fcreatetime,\n"
				+"a.fcreatorid,\n"
				+"a.fruleid,\n"
				+"c.fbiznumber refbillnumber,\n"
				+"a.fwriteofftype,\n"
				+"a.fuserdefinedid1,\n"
				+"a.fuserdefinedid2,\n"
				+"a.fuserdefinedid3\n"
				+"from "+tableout+" a "
				+"\nleft join t_eb_model b on a.fmodelid=b.fid"
				+"\nleft join (select distinct fbizid,fbiznumber from "+tableout+") c on a.frefbizid=c.fbizid";


		// Runs the raw SQL against the fi route; the DataSet is read once by the iterator below.
		DataSet outdataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlout);

		Iterator<Row> outiterator = outdataSet.iterator();
		while(outiterator.hasNext()){
			// Each dimension id is added to its list only if absent, so every list holds distinct
			// ids; List.contains is a linear scan, so this check grows with the number of distinct
			// ids.
			Row next = outiterator.next();

			//收集各基础资料内码
			if(orgunitids.contains(next.getLong("forgunitid"))==false)
				{
					orgunitids.add(next.getLong("forgunitid"));
				}
			if(outreqaccountids.contains(next.getLong("freqaccountid"))==false)
				{
					outreqaccountids.add(next.getLong("freqaccountid"));
				}
			if(accountids.contains(next.getLong("faccountid"))==false)
			{
				accountids.add(next.getLong("faccountid"));
			}
			if(bgperiodids.contains(next.getLong("fbgperiodid"))==false)
			{
				bgperiodids.add(next.getLong("fbgperiodid"));
			}
			if(currencyids.contains(next.getLong("fcurrencyid"))==false)
			{
				currencyids.add(next.getLong("fcurrencyid"));
			}
			if(metricids.contains(next.getLong("fmetricid"))==false)
			{
				metricids.add(next.getLong("fmetricid"));
			}
			if(occperiodids.contains(next.getLong("foccperiodid"))==false)
			{
				occperiodids.add(next.getLong("foccperiodid"));
			}
			if(creatorids.contains(next.getLong("fcreatorid"))==false)
			{
				creatorids.add(next.getLong("fcreatorid"));
			}
			if(atids.contains(next.getLong("fatid"))==false)
			{
				atids.add(next.getLong("fatid"));
			}
			if(ctids.contains(next.getLong("fctid"))==false)
			{
				ctids.add(next.getLong("fctid"));
			}
			if(dtids.contains(next.getLong("fdtid"))==false)
			{
				dtids.add(next.getLong("fdtid"));
			}
			// All three user-defined id columns share one list and later one map, since they are
			// looked up in the same member tree.
			if(userdefinedids.contains(next.getLong("fuserdefinedid1"))==false)
			{
				userdefinedids.add(next.getLong("fuserdefinedid1"));
			}
			if(userdefinedids.contains(next.getLong("fuserdefinedid2"))==false)
			{
				userdefinedids.add(next.getLong("fuserdefinedid2"));
			}
			if(userdefinedids.contains(next.getLong("fuserdefinedid3"))==false)
			{
				userdefinedids.add(next.getLong("fuserdefinedid3"));
			}

			// Array positions: 0 model number, 1 entity number, 2 biz id, 3 biz number, 4
			// operation, 5 to 11 org, requested account, account, budget period, currency, metric
			// and occurrence period ids, 12 occupation type label, 13 status, 14 amount, 15 create
			// time, 16 creator id, 17 referenced biz number, 18 to 20 audit trail, change type and
			// data type ids, 21 to 23 user-defined ids. A repeated fid would overwrite the earlier
			// entry.
			innMaps.put(next.getString("fid"),
					new Object[] {next.getString("modelnumber"),
					next.getString("fentitynumber"),
					next.getString("fbizid"),
					next.getString("fbiznumber"),
					next.getString("foperation"),
					next.getLong("forgunitid"),
					next.getLong("freqaccountid"),
					next.getLong("faccountid"),
					next.getLong("fbgperiodid"),
					next.getLong("fcurrencyid"),
					next.getLong("fmetricid"),
					next.getLong("foccperiodid"),
					getOcctype(next.getString("focctype")),
					next.getString("fstatus"),
					next.getBigDecimal("famount"),
					next.getDate("fcreatetime"),
					next.getLong("fcreatorid"),
					next.getString("refbillnumber"),
					next.getLong("fatid"),
					next.getLong("fctid"),
					next.getLong("fdtid"),
					next.getLong("fuserdefinedid1"),
					next.getLong("fuserdefinedid2"),
					next.getLong("fuserdefinedid3")
			});
		}


		//组织
		QFilter idFilter = new QFilter("id", "in", orgunitids);
		// Each lookup reads id, number and name from a member tree filtered by the collected ids;
		// ids with no matching member simply get no map entry.
		QFilter[] orgunitfilters = {idFilter};
		DynamicObjectCollection orgunits = QueryServiceHelper.query("epm_entitymembertree", "id,number,name", orgunitfilters);
		for (DynamicObject orgunit : orgunits) {
			orgunitidsMaps.put(orgunit.getLong("id"),new Object[]{orgunit.getString("number"),orgunit.getString("name")});
		}
		//账户
		idFilter = new QFilter("id", "in", outreqaccountids);
		QFilter[] reqaccountfilters = {idFilter};
		DynamicObjectCollection reqaccounts = QueryServiceHelper.query("epm_accountmembertree", "id,number,name", reqaccountfilters);
		for (DynamicObject reqaccount : reqaccounts) {
			reqaccountidsMaps.put(reqaccount.getLong("id"),new Object[]{reqaccount.getString("number"),reqaccount.getString("name")});
		}
		// The requested account and the booked account use the same account tree but separate id
		// lists and maps.
		idFilter = new QFilter("id", "in", accountids);
		QFilter[] accountfilters = {idFilter};
		DynamicObjectCollection accounts = QueryServiceHelper.query("epm_accountmembertree", "id,number,name", accountfilters);
		for (DynamicObject account : accounts) {
			accountidsMaps.put(account.getLong("id"),new Object[]{account.getString("number"),account.getString("name")});
		}
		//预算期间
		idFilter = new QFilter("id", "in", bgperiodids);
		QFilter[] bgperiodfilters = {idFilter};
		DynamicObjectCollection bgperiods = QueryServiceHelper.query("epm_bperiodmembertree", "id,number,name", bgperiodfilters);
		for (DynamicObject bgperiod : bgperiods) {
			bgperiodidsMaps.put(bgperiod.getLong("id"),new Object[]{bgperiod.getString("number"),bgperiod.getString("name")});
		}
		//币别
		idFilter = new QFilter("id", "in", currencyids);
		QFilter[] currencyfilters = {idFilter};
		DynamicObjectCollection currencys = QueryServiceHelper.query("epm_currencymembertree", "id,number,name", currencyfilters);
		for (DynamicObject currency : currencys) {
			currencyidsMaps.put(currency.getLong("id"),new Object[]{currency.getString("number"),currency.getString("name")});
		}
		//度量
		idFilter = new QFilter("id", "in", metricids);
		QFilter[] metricfilters = {idFilter};
		DynamicObjectCollection metrics = QueryServiceHelper.query("epm_metricmembertree", "id,number,name", metricfilters);
		for (DynamicObject metric : metrics) {
			metricidsMaps.put(metric.getLong("id"),new Object[]{metric.getString("number"),metric.getString("name")});
		}
		//发生期间
		idFilter = new QFilter("id", "in", occperiodids);
		QFilter[] occperiodfilters = {idFilter};
		// Occurrence periods are resolved in the same period tree as budget periods.
		DynamicObjectCollection occperiods = QueryServiceHelper.query("epm_bperiodmembertree", "id,number,name", occperiodfilters);
		for (DynamicObject occperiod : occperiods) {
			occperiodidsMaps.put(occperiod.getLong("id"),new Object[]{occperiod.getString("number"),occperiod.getString("name")});
		}
		//创建人
		idFilter = new QFilter("id", "in", creatorids);
		QFilter[] creatorfilters = {idFilter};
		// Creators are users, so this lookup goes to bos_user rather than a member tree.
		DynamicObjectCollection creators = QueryServiceHelper.query("bos_user", "id,number,name", creatorfilters);
		for (DynamicObject creator : creators) {
			creatoridsMaps.put(creator.getLong("id"),new Object[]{creator.getString("number"),creator.getString("name")});
		}
		//审计线索
		idFilter = new QFilter("id", "in", atids);
		QFilter[] atfilters = {idFilter};
		DynamicObjectCollection ats = QueryServiceHelper.query("epm_audittrialmembertree", "id,number,name", atfilters);
		for (DynamicObject at : ats) {
			fatidsMaps.put(at.getLong("id"),new Object[]{at.getString("number"),at.getString("name")});
		}
		//变动类型
		idFilter = new QFilter("id", "in", ctids);
		QFilter[] ctfilters = {idFilter};
		DynamicObjectCollection cts = QueryServiceHelper.query("epm_changetypemembertree", "id,number,name", ctfilters);
		for (DynamicObject ct : cts) {
			fctidsMaps.put(ct.getLong("id"),new Object[]{ct.getString("number"),ct.getString("name")});
		}
		//数据类型
		idFilter = new QFilter("id", "in", dtids);
		QFilter[] dtfilters = {idFilter};
		DynamicObjectCollection dts = QueryServiceHelper.query("epm_datatypemembertree", "id,number,name", dtfilters);
		for (DynamicObject dt : dts) {
			fdtidsMaps.put(dt.getLong("id"),new Object[]{dt.getString("number"),dt.getString("name")});
		}
		//自定义维度
		idFilter = new QFilter("id", "in", userdefinedids);
		QFilter[] dynfilters = {idFilter};
		DynamicObjectCollection dyns = QueryServiceHelper.query("epm_userdefinedmembertree", "id,number,name", dynfilters);
		for (DynamicObject dyn : dyns) {
			fuserdefinedidsMaps.put(dyn.getLong("id"),new Object[]{dyn.getString("number"),dyn.getString("name")});
		}



		// Fields for the run log written by saveApiLog; the response is added once the row count
		// is known.
		Map<String,Object> logMap = new HashMap<>();
		logMap.put("opname","预算控制记录汇总单外线执行");
		logMap.put("thirdappname","预算控制记录汇总单外线执行");
		logMap.put("opdesc","");
		logMap.put("request","");
		logMap.put("status","true");
		logMap.put("username","demo_user");

		// With no control records nothing is saved and no log is written, though the delete above
		// has already run.
		if (innMaps.size()!=0){
			int size = innMaps.size();
			// Batching: leave is the size of the last partial batch and leav the count at which
			// the last full batch ends. With 1234 records leave is 234 and leav is 1000, so full
			// batches save at counts 500 and 1000, the buffer is then resized to 234, and the rest
			// saves when count reaches 1234.
			int poollenth = 500;
			int i=0;
			int count = 0;
			int leave = size % poollenth;
			int leav = size - leave;
			// The first buffer is no longer than the row count, so a run of 300 records fills all
			// 300 slots and saves them at count 300.
			DynamicObject[] bills = new DynamicObject[Math.min(size, poollenth)];
			logMap.put("response","本次执行数据条数" + size);
			// The log is saved before any bill, in its own transaction, so it remains even if a
			// later save fails.
			saveApiLog(logMap);
			// 放入要处理的行
			for(Map.Entry<String,Object[]> entry : innMaps.entrySet()) {
					count = count + 1;
					DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("yrpg_edbcr");
					Object[] entityObject = entry.getValue();
					bill.set("billstatus","A");
					// The record fid serves as both the bill's external record id and its bill
					// number.
					bill.set("yrpg_edbcrid",entry.getKey().toString());
					bill.set("billno",entry.getKey().toString());

					bill.set("yrpg_model",entityObject[0].toString());
					bill.set("yrpg_entitynumber",entityObject[1].toString());
					bill.set("yrpg_bizid",entityObject[2].toString());
					bill.set("yrpg_biznumber",entityObject[3].toString());
					bill.set("yrpg_operation",entityObject[4].toString());

					//组织名称与内码
					long forgunitid =  Long.valueOf(entityObject[5].toString());
					// The primitive long is autoboxed to Long here, matching the map keys.
					Object[] orgunitobjects = orgunitidsMaps.get(forgunitid);
					if(orgunitobjects != null) {
						bill.set("yrpg_orgunit",orgunitobjects[0].toString());
						bill.set("yrpg_orgunitname",orgunitobjects[1].toString());
					}
					//账户名称与内码
					long freqaccountid =  Long.valueOf(entityObject[6].toString());
					Object[] reqaccountobjects  = reqaccountidsMaps.get(freqaccountid);
					if(reqaccountobjects != null) {
						bill.set("yrpg_reqaccount",reqaccountobjects [0]);
						bill.set("yrpg_reqaccountname",reqaccountobjects [1]);
					}
					//账户名称与内码
					long faccountid =  Long.valueOf(entityObject[7].toString());
					Object[] accountobjects  = accountidsMaps.get(faccountid);
					if(accountobjects != null) {
						bill.set("yrpg_account",accountobjects [0]);
						bill.set("yrpg_accountname",accountobjects [1]);
					}
					//预算期间
					long fbgperiodid =  Long.valueOf(entityObject[8].toString());
					Object[] bgperiodobjects  = bgperiodidsMaps.get(fbgperiodid);
					if(bgperiodobjects != null) {
						bill.set("yrpg_bgperiod",bgperiodobjects [0]);
						bill.set("yrpg_bgperiodname",bgperiodobjects [1]);
					}
					//币别
					long fcurrencyid =  Long.valueOf(entityObject[9].toString());
					Object[] currencyobjects  = currencyidsMaps.get(fcurrencyid);
					if(currencyobjects != null) {
						bill.set("yrpg_currency",currencyobjects [0]);
						bill.set("yrpg_currencyname",currencyobjects [1]);
					}
					//度量
					long fmetricid =  Long.valueOf(entityObject[10].toString());
					Object[] metricobjects  = metricidsMaps.get(fmetricid);
					if(metricobjects != null) {
						bill.set("yrpg_metric",metricobjects [0]);
						bill.set("yrpg_metricname",metricobjects [1]);
					}
					//发生期间
					long foccperiodid =  Long.valueOf(entityObject[11].toString());
					Object[] occperiodobjects  = occperiodidsMaps.get(foccperiodid);
					if(occperiodobjects != null) {
						bill.set("yrpg_occperiod",occperiodobjects [0]);
						bill.set("yrpg_occperiodname",occperiodobjects [1]);
					}

					// Index 12 already holds the display label produced by getOcctype.
					bill.set("yrpg_occtype",entityObject[12].toString());
					bill.set("yrpg_status",entityObject[13].toString());
					bill.set("yrpg_amount",new BigDecimal(entityObject[14].toString()));
					try {
							// The Date read from the row is turned into text and parsed back with
							// the pattern above; a ParseException is rethrown unchecked, which
							// rolls back the whole run.
							bill.set("yrpg_createtime",sdf.parse(entityObject[15].toString()));
					} catch (ParseException e) {
						throw new RuntimeException(e);
					}

					//创建人
					long fcreatorid =  Long.valueOf(entityObject[16].toString());
					Object[] creatorobjects  = creatoridsMaps.get(fcreatorid);
					if(creatorobjects != null) {
						bill.set("yrpg_creator",creatorobjects [0]);
						bill.set("yrpg_creatorname",creatorobjects [1]);
					}

					// Null when the left join found no referenced record, in which case the field
					// stays unset.
					if(entityObject[17] != null) {
						bill.set("yrpg_refbiznumber", entityObject[17].toString());
					}


					//审计线索
					long fatid =  Long.valueOf(entityObject[18].toString());
					Object[] atobjects  = fatidsMaps.get(fatid);
					if(atobjects != null) {
						bill.set("yrpg_at",atobjects [0]);
						bill.set("yrpg_atname",atobjects [1]);
					}

					//变动类型
					long fctid =  Long.valueOf(entityObject[19].toString());
					Object[] ctobjects  = fctidsMaps.get(fctid);
					if(ctobjects != null) {
						bill.set("yrpg_ct",ctobjects [0]);
						bill.set("yrpg_ctname",ctobjects [1]);
					}
					//数据类型
					long fdtid =  Long.valueOf(entityObject[20].toString());
					Object[] dtobjects  = fdtidsMaps.get(fdtid);
					if(dtobjects != null) {
						bill.set("yrpg_dt",dtobjects [0]);
						bill.set("yrpg_dtname",dtobjects [1]);
					}
					//自定义1
					long fuserdefinedid1 =  Long.valueOf(entityObject[21].toString());
					Object[] userdefined1objects  = fuserdefinedidsMaps.get(fuserdefinedid1);
					if(userdefined1objects != null) {
						bill.set("yrpg_userdefined1",userdefined1objects [0]);
						bill.set("yrpg_userdefined1name",userdefined1objects [1]);
					}
					//自定义2
					long fuserdefinedid2 =  Long.valueOf(entityObject[22].toString());
					Object[] userdefined2objects  = fuserdefinedidsMaps.get(fuserdefinedid2);
					if(userdefined2objects != null) {
						bill.set("yrpg_userdefined2",userdefined2objects [0]);
						bill.set("yrpg_userdefined2name",userdefined2objects [1]);
					}
					//自定义3
					long fuserdefinedid3 =  Long.valueOf(entityObject[23].toString());
					Object[] userdefined3objects  = fuserdefinedidsMaps.get(fuserdefinedid3);
					if(userdefined3objects != null) {
						bill.set("yrpg_userdefined3",userdefined3objects [0]);
						bill.set("yrpg_userdefined3name",userdefined3objects [1]);
					}

					// i is the slot within the current buffer, count the number of records handled
					// so far.
					bills[i] = bill;

					i++;
					// 需要保存的数据已经到达池子大小
					if (i == poollenth){
						OperateOption option = OperateOption.create();
						OperationResult result = OperationServiceHelper.executeOperate("save", "yrpg_edbcr", bills, option);
						if (!result.isSuccess()) {
							// save failed
							throw new KDBizException(result.getMessage() );
						}
						i=0;
						// 最后一次需要进行保存的数据
						if (count == leav){
							bills = new DynamicObject[leave];
						}else {
							bills = new DynamicObject[poollenth];
						}
					}else {
						// A partial buffer is saved only once the last record has been added; its
						// length was chosen to match the remainder, so every slot is filled.
						if(count == size){
							OperateOption option = OperateOption.create();
							OperationResult result = OperationServiceHelper.executeOperate("save", "yrpg_edbcr", bills, option);
							if (!result.isSuccess()) {
								// save failed
								throw new KDBizException(result.getMessage() );
							}
						}
					}
			}
		}
		} catch (Throwable ex) {
			// Marks the shared transaction for rollback before rethrowing, so the scheduler still
			// sees the failure.
			txHandle.markRollback();
			throw ex;
		}
		}
	}

	/**
	 * Translates known occupation type codes to their display labels and returns any other code
	 * unchanged.
	 */
	private String getOcctype(String occtype) {
		switch(occtype){
			case "execute":
				return "执行";
			case "revocc":
				return "二次占用";
			case "clsocc":
				return "关闭";
			case "woocc":
				return "冲销占用";
			case "initocc":
				return "初次占用";
			default:
				return occtype;
		}
	}

	/**
	 * Builds an openapi_log_data row from the given map and saves it; request and response are cut
	 * to 2000 characters and default to empty strings when absent, while the other keys are copied
	 * as given.
	 */
	public static void saveApiLog(Map<String,Object> logMap){


		//创建调用日志
		DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
		apiLog.set("opname",logMap.get("opname"));
		apiLog.set("opdesc",logMap.get("opdesc"));
		if (logMap.get("request")!=null){
			// For example, a 2500-character request keeps only its first 2000 characters.
			apiLog.set("request",logMap.get("request").toString().length()>2000?logMap.get("request").toString().substring(0, 2000): logMap.get("request"));
		}else {
			apiLog.set("request","");
		}

		if (logMap.get("response")!=null){
			apiLog.set("response",logMap.get("response").toString().length()>2000?logMap.get("response").toString().substring(0, 2000): logMap.get("response"));
		}else {
			apiLog.set("response","");
		}
		// The log time is taken when the row is built, not from the map.
		apiLog.set("opdate",new Date());
		apiLog.set("username",logMap.get("username"));
		apiLog.set("thirdappname",logMap.get("thirdappname"));
		apiLog.set("status",logMap.get("status"));
		// requiresNew runs the save in its own transaction, apart from the caller's; a failed save
		// is rolled back there and not rethrown, so it does not reach the caller.
		try (TXHandle h = TX.requiresNew()) {
			try {
				SaveServiceHelper.save(new DynamicObject[]{apiLog});
			} catch (Throwable t) {
				h.markRollback();

			}
		}

	}


}
