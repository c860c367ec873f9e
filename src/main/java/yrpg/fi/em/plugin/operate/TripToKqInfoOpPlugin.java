/*
 * Before the operation's transaction runs, pushes the trip dates and travelers of each qualifying
 * bill to an attendance service over HTTP. Settings with status "C" and enable "1" are loaded once
 * per call, and checkKaoQinSet decides for each bill whether any of them matches. For a matching
 * bill that has trip entries, a delete request for a span taken from the change history is posted
 * first, but only when history rows exist. The add request with the current dates is posted after
 * it. The request and response of each call are saved through APILogSave in a new transaction,
 * using the instance-level map.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.api.util.APILogSave;

public class TripToKqInfoOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
	
    private static Log logger = LogFactory.getLog(TripToKqInfoOpPlugin.class);
	
	/**
	 * Shared across bills and across both HTTP calls. Keys are overwritten on each call rather
	 * than cleared, so username and thirdappname, set once per bill, appear in both log saves.
	 */
	private Map<String,Object> map = new HashMap<>();
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		// Fields listed here are loaded into the entities. The three number fields feed
		// checkKaoQinSet, the trip and history fields build the JSON, and creator feeds the logged
		// username.
		e.getFieldKeys().add("yrpg_bgtype");
		e.getFieldKeys().add("costcompany.number");
		e.getFieldKeys().add("costdept.number");
		e.getFieldKeys().add("std_costcenter.number");
		
		e.getFieldKeys().add("tripentry");
		e.getFieldKeys().add("tripentry.startdate");
		e.getFieldKeys().add("tripentry.endDate");
		e.getFieldKeys().add("tripentry.travelers");
		e.getFieldKeys().add("tripentry.travelers.fbasedataid");
		e.getFieldKeys().add("tripchangehistoryentry");
		e.getFieldKeys().add("tripchangehistoryentry.changetime");
		e.getFieldKeys().add("tripchangehistoryentry.historystartdate");
		e.getFieldKeys().add("tripchangehistoryentry.historyenddate");
		e.getFieldKeys().add("tripchangehistoryentry.historytripchangetravel");
		e.getFieldKeys().add("creator");
	}

	
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        
        // Dates are sent as year-month-day strings with the time of day dropped.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        
        // Loaded once and reused for every bill. Only the bill type number and the company,
        // department and cost center number lists are requested.
        DynamicObject[] sets = BusinessDataServiceHelper.load("yrpg_kaoqin_set","yrpg_bgtype.number,yrpg_costcompany.number,yrpg_costdept.number,yrpg_costcenter.number",new QFilter[] {new QFilter("status", "=", "C"),new QFilter("enable", "=", "1")});
        //遍历校验是否在设置范围内
        for(DynamicObject dataEntity : e.getDataEntities()) {
        	// A bill matching no setting gets no HTTP call and no log entry.
        	if(checkKaoQinSet(dataEntity,sets)) {
        		JSONObject jsonObject=new JSONObject();
        		jsonObject.put("tripCode", dataEntity.getString("billno"));
                DynamicObjectCollection tripentryBills = dataEntity.getDynamicObjectCollection("tripentry");
                // Bills without trip entries are skipped entirely. The start date comes from the
                // first entry and the end date from the last, while travelers are read only from
                // the first entry.
                if(tripentryBills.size()>0) {
                	jsonObject.put("startDate", sdf.format(tripentryBills.get(0).getDate("startdate")));
                	jsonObject.put("endDate", sdf.format(tripentryBills.get(tripentryBills.size()-1).getDate("enddate")));
    				List<String> userIds = new ArrayList<>();
    				DynamicObjectCollection travelers = tripentryBills.get(0).getDynamicObjectCollection("travelers");
    				for(DynamicObject traveler : travelers) {
    					DynamicObject basedataObj = traveler.getDynamicObject("fbasedataid");
    					String number = basedataObj.getString("number");
    					userIds.add(number);
    				}
    				jsonObject.put("userIds", userIds);
    				
	    			// When there are no history rows this object never gets a startDate, and that
	    			// later suppresses the delete call.
	    			JSONObject jsonHistory = new JSONObject();
	            	DynamicObjectCollection tripchangehistoryentry = dataEntity.getDynamicObjectCollection("tripchangehistoryentry");
	                if(tripchangehistoryentry.size()>0) {
	                	Date changetime = null;
	                	Date start = null;
	                	Date end = null;
	                	//只处理与第一条变更时间相同的历史记录
	                	for(int i=0;i<tripchangehistoryentry.size();i++) {
	                		// True only on the first pass. Row 0 supplies the reference change
	                		// time, the initial span and the traveler list, so travelers on later
	                		// merged rows are not added.
	                		if(changetime==null) {//只进入一次
	                			changetime = tripchangehistoryentry.get(i).getDate("changetime");
		                		start = tripchangehistoryentry.get(i).getDate("historystartdate");
		                		end = tripchangehistoryentry.get(i).getDate("historyenddate");
		                		
		                		List<Long> userlists = new ArrayList<>();
		        				List<String> userNumbers = new ArrayList<>();
		        				DynamicObjectCollection users = tripchangehistoryentry.get(i).getDynamicObjectCollection("historytripchangetravel");
		                		for(DynamicObject user:users) {
		        					DynamicObject basedataObj = user.getDynamicObject("fbasedataid");
		        					// History travelers are held by primary key, so their numbers
		        					// are looked up afterwards from bos_user.
		        					long id = (long) basedataObj.getPkValue();
		        					userlists.add(id);
		        				}
		        				
		        				//根据用户id查询用户编码
		        				QFilter idFilter = new QFilter("id", "in", userlists);
		        				QFilter[] dptfilters = { idFilter };
		        				final DynamicObject[] userInfo = BusinessDataServiceHelper.load("bos_user", "id,number,name", dptfilters, null);
		        				
		        				for(DynamicObject user:userInfo) {
		        					userNumbers.add(user.getString("number"));
		        				}
		        				jsonHistory.put("userIds", userNumbers);
	                		}
	                		
	                		// Row 0 always equals itself. The loop stops at the first row whose
	                		// change time differs, so only the leading run sharing row 0's time is
	                		// merged. For example, with times T1, T1, T2, rows 0 and 1 are merged.
	                		if(changetime.compareTo(tripchangehistoryentry.get(i).getDate("changetime"))!=0) {
	                			break;
	                		}else {
	                			Date historystartdate = tripchangehistoryentry.get(i).getDate("historystartdate");
	                			Date historyenddate = tripchangehistoryentry.get(i).getDate("historyenddate");
	                			// Widens the span to the earliest start and the latest end. For
	                			// example, spans of days 3–5 and 2–4 merge to 2–5.
	                			if(start.compareTo(historystartdate)>0) {
	                				start = historystartdate;
	                			}
	                			if(end.compareTo(historyenddate)<0) {
	                				end = historyenddate;
	                			}
	                		}
	    				}
	                	jsonHistory.put("startDate", sdf.format(start));
	                	jsonHistory.put("endDate", sdf.format(end));
	                }
	                
	    			// Logged as "name(number)" of the creator.
	    			map.put("username", dataEntity.getDynamicObject("creator").getString("name")+"("+dataEntity.getDynamicObject("creator").getString("number")+")");
	    			map.put("thirdappname", "KQ");
    				
    				try {
    					Map<String, String> header = new HashMap<>();
    					header.put("Content-Type", "application/json;charset=utf-8");
    					// The property must contain "?". Text after the last "?" goes into the
    					// body as env, and text before it is the base that /cc/ paths are appended
    					// to. For example, "base?env=x" gives env "env=x" and base "base".
    					String url = System.getProperty("yrpg.fi.em.Att.url");//对应环境的接口地址,末尾带 ?env= 参数
    					
    					//先删除行程考勤,再增加行程考勤
    					jsonObject.put("env", url.substring(url.lastIndexOf("?")+1));
    					// Runs before the add call so the old span is removed before the new one
    					// is posted.
    					if(jsonHistory.getString("startDate")!=null) {
        					jsonHistory.put("env", url.substring(url.lastIndexOf("?")+1));
            				String reponseDel = HttpClientUtils.postjson(url.substring(0, url.lastIndexOf("?"))+"/cc/delKqInfoFromTrip",header,jsonHistory.toJSONString(), 10000, 20000);
            				System.out.println(reponseDel);
            				// 记录API数据
            				map.put("opname", "出差申请单审核成功后先删除考勤记录");
            				map.put("opdesc", url.substring(0, url.lastIndexOf("?"))+"/cc/delKqInfoFromTrip");
            				map.put("request", jsonHistory.toJSONString());
            				map.put("response", reponseDel);
            				JSONObject jsonResult = JSONObject.parseObject(reponseDel);
            				// Status is true only when the response code is 0. A non-zero code is
            				// recorded but does not stop the add call or the operation.
            				map.put("status", jsonResult.getIntValue("code") == 0);
            				logger.info("删除考勤参数："+dataEntity.getString("billno") + "," +jsonHistory.toJSONString());
            				
            				// A new transaction lets the log row commit separately from the
            				// operation's transaction. A failed save is only logged and the push
            				// continues.
            				try (TXHandle h = TX.requiresNew()) {
            					APILogSave.saveApiLog(map);
            				} catch (Throwable e1) {
            					logger.error("开启事务：调用删除考勤接口失败！");
            				}
    					}
    					
    					String reponseStrLogin = HttpClientUtils.postjson(url.substring(0, url.lastIndexOf("?"))+"/cc/setKqInfoFromTrip",header,jsonObject.toJSONString(), 10000, 20000);
    					System.out.println(reponseStrLogin);
    					// 记录API数据
    					map.put("opname", "出差申请单审核成功后推送考勤记录");
    					map.put("opdesc", url.substring(0, url.lastIndexOf("?"))+"/cc/setKqInfoFromTrip");
    					map.put("request", jsonObject.toJSONString());
    					map.put("response", reponseStrLogin);
    					JSONObject jsonResult = JSONObject.parseObject(reponseStrLogin);
    					// Same status rule as the delete call: only code 0 counts as success.
    					map.put("status", jsonResult.getIntValue("code") == 0);
    					logger.info("增加考勤参数："+jsonObject.toJSONString());
    					
    					try (TXHandle h = TX.requiresNew()) {
    						APILogSave.saveApiLog(map);
    					} catch (Throwable e1) {
    						logger.error("开启事务：调用增加考勤接口失败！");
    					}
    				}catch(Exception exc) {
    					// Any exception from either HTTP call, URL slicing or response parsing
    					// aborts the operation with a business exception carrying its message.
    					throw new KDBizException("调用考勤接口异常,错误原因:" + exc.getMessage());
    				}
	                
                }
        	}
        }
    }
    
    /**
     * Returns true when some setting has the same bill type number as the bill and passes all
     * three dimension checks. For company, department and cost center, a dimension passes when the
     * setting's list is empty or contains the bill's number. For example, a setting with an empty
     * company list and a department list holding the bill's department passes on both of those
     * dimensions.
     */
    private static boolean checkKaoQinSet(DynamicObject bill ,DynamicObject[] sets) {
    	for(DynamicObject set : sets) {
    		//单据类型属性权限
    		if(set.getDynamicObject("yrpg_bgtype").getString("number").equals(bill.getDynamicObject("yrpg_bgtype").getString("number"))) {
    			
    			//单据公司属性权限
				boolean is_costcompany = false;
				// An empty list places no limit on the company.
				DynamicObjectCollection costcompanys = set.getDynamicObjectCollection("yrpg_costcompany");
				if(costcompanys.size()>0) {
					for(DynamicObject costcompany : costcompanys) {
						DynamicObject basedataObj = costcompany.getDynamicObject("fbasedataid");
						if(basedataObj.getString("number").equals(bill.getDynamicObject("costcompany").getString("number"))) {
							is_costcompany = true;
							break;
						}
					}
				}else {
					is_costcompany = true;
				}
				
				//单据部门属性权限
				boolean is_costdept = false;
				// Same rule as for company, compared against the bill's costdept number.
				DynamicObjectCollection costdepts = set.getDynamicObjectCollection("yrpg_costdept");
				if(costdepts.size()>0) {
					for(DynamicObject costdept : costdepts) {
						DynamicObject basedataObj = costdept.getDynamicObject("fbasedataid");
						if(basedataObj.getString("number").equals(bill.getDynamicObject("costdept").getString("number"))) {
							is_costdept = true;
							break;
						}
					}
				}else {
					is_costdept = true;
				}
				
				//成本中心属性权限
				boolean is_costcenter = false;
				// Same rule again, compared against the bill's std_costcenter number.
				DynamicObjectCollection costcenters = set.getDynamicObjectCollection("yrpg_costcenter");
				if(costcenters.size()>0) {
					for(DynamicObject costcenter : costcenters) {
						DynamicObject basedataObj = costcenter.getDynamicObject("fbasedataid");
						if(basedataObj.getString("number").equals(bill.getDynamicObject("std_costcenter").getString("number"))) {
							is_costcenter = true;
							break;
						}
					}
				}else {
					is_costcenter = true;
				}
				
				// When any of the three checks fails, the next setting with the same bill type is
				// still tried.
				if(is_costcompany&&is_costdept&&is_costcenter) {
					return true;
				}
    		}
    	}
    	// Reached when no setting matches, including when sets is empty.
    	return false;
    }

}
