/*
 * Static helpers that build comma-separated field lists from entity metadata, cut large lists and
 * sets into batches, and look up accounting periods in bd_period. Period lookups work by year and
 * month, by date, or relative to a given period id, and every one of them excludes adjustment
 * periods. The relative lookups load the current period and take its period type, year and number.
 * They then query ids ordered by year and number and take rows from the front of the result.
 * Further helpers check for recent scheduled task runs, read ids from a report filter, and save a
 * set of objects.
 */
package yrpg.fi.em.plugin.operate.trip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class CommonUtils {

	// 获取entityFullName下所有字段
	public static String getAllFields4Query(String entityName, String entryName) {
		// Builds a select list: header fields as plain names, and fields of the entry named
		// entryName as "entry.field as field". Fields of any other entry are skipped. With header
		// field a and entry e holding b, the result is "a,e.b as b,id,e.id", with the order
		// following the metadata map.
		StringBuilder fields = new StringBuilder();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		java.util.Set<String> selectorsSet = entityType.getAllFields().keySet();
		Iterator<String> it = selectorsSet.iterator();
		while (it.hasNext()) {
			String fieldName = it.next();
			IDataEntityProperty property = entityType.findProperty(fieldName);
			// A property whose parent is an entry type belongs to an entry; any other property is
			// treated as a header field.
			if (property.getParent() instanceof EntryType) {
				if (property.getParent().getName().equals(entryName)) {
					fields.append(property.getParent().getName()).append(".").append(fieldName).append(" as ")
							.append(fieldName).append(",");
				}
			} else {
				fields.append(fieldName).append(',');
			}
		}
		// Appending id last absorbs the trailing comma left by the loop and keeps the list from
		// ending in a comma.
		fields.append("id");
		// The entry row id is added only when an entry name is given, so rows of that entry can be
		// told apart.
		if (!StringUtils.isEmpty(entryName)) {
			fields.append(",").append(entryName).append(".id");
		}
		return fields.toString();
	}

	// 获取entityFullName下所有字段
	public static String getAllFields4Load(String entityName) {
		// Lists every field name flat, without entry prefixes, followed by id.
		StringBuilder fields = new StringBuilder();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		java.util.Set<String> selectorsSet = entityType.getAllFields().keySet();
		Iterator<String> it = selectorsSet.iterator();
		while (it.hasNext()) {
			String fieldName = it.next();
			fields.append(fieldName).append(',');
		}
		fields.append("id");
		return fields.toString();
	}

	// 获取entityFullName下所有字段
	public static Set<String> getAllFieldSet(String entityName) {
		// Returns the same names as a set, so id is kept once even if the metadata already lists
		// it.
		Set<String> fields = new HashSet<>();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		java.util.Set<String> selectorsSet = entityType.getAllFields().keySet();
		Iterator<String> it = selectorsSet.iterator();
		while (it.hasNext()) {
			String fieldName = it.next();
			fields.add(fieldName);
		}
		fields.add("id");
		return fields;
	}

	// 拆分
	public static List<List<Object[]>> getSplitList(List<Object[]> list) {
		// Batch size comes from a system property and defaults to 5000; a value that is not an
		// integer makes parseInt throw.
		int batchNum = Integer.parseInt(System.getProperty("yrpg.slm.exp.batchnum", "5000"));
		int count = 0;
		ArrayList<List<Object[]>> allList = new ArrayList<>(list.size() / batchNum + 1);
		ArrayList<Object[]> splitList = new ArrayList<>(list.size() > batchNum ? batchNum : list.size());
		// The first batch is added before the loop, so an empty input returns a list holding one
		// empty batch.
		allList.add(splitList);
		for (Object[] data : list) {
			// count is the size of the current batch. When it reaches batchNum, a new batch is
			// started with this item and count restarts at 1. For example, 12001 items with the
			// default give batches of 5000, 5000 and 2001.
			if (count < batchNum) {
				splitList.add(data);
			} else {
				splitList = new ArrayList<>(batchNum);
				splitList.add(data);
				allList.add(splitList);
				count = 0;
			}
			count++;
		}
		return allList;
	}

	// 拆分
	public static List<Set<DynamicObject>> getSplitDynList(Set<DynamicObject> list) {
		// Same batching as the list version, but with sets; items keep the iteration order of the
		// input set.
		int batchNum = Integer.parseInt(System.getProperty("yrpg.slm.exp.batchnum", "5000"));
		int count = 0;
		ArrayList<Set<DynamicObject>> allList = new ArrayList<>(list.size() / batchNum + 1);
		HashSet<DynamicObject> splitList = new HashSet<>(list.size() > batchNum ? batchNum : list.size());
		allList.add(splitList);
		for (DynamicObject data : list) {
			if (count < batchNum) {
				splitList.add(data);
			} else {
				splitList = new HashSet<>(batchNum);
				splitList.add(data);
				allList.add(splitList);
				count = 0;
			}
			count++;
		}
		return allList;
	}

	// 拆分
	public static List<Set<Long>> getSplitList(Set<Long> list) {
		// Same batching for a set of ids, with the same default size and the same single empty
		// batch for empty input.
		int batchNum = Integer.parseInt(System.getProperty("yrpg.slm.exp.batchnum", "5000"));
		int count = 0;
		ArrayList<Set<Long>> allList = new ArrayList<>(list.size() / batchNum + 1);
		HashSet<Long> splitList = new HashSet<>(list.size() > batchNum ? batchNum : list.size());
		allList.add(splitList);
		for (Long data : list) {
			if (count < batchNum) {
				splitList.add(data);
			} else {
				splitList = new HashSet<>(batchNum);
				splitList.add(data);
				allList.add(splitList);
				count = 0;
			}
			count++;
		}
		return allList;
	}

	/**
	 * 通过年份和月份获取期间
	 * 
	 * @param year
	 * @param month
	 * @param selectField
	 * @param periodType
	 * @return
	 */
	public static DynamicObject getPeriodByMonthYear(int year, int month, String selectField, long periodType) {
		// A null selectField falls back to the standard period columns.
		if (selectField == null) {
			selectField = "id,name,number,beginDate,enddate,periodyear,periodnumber";
		}
		QFilter yearFilter = new QFilter("periodyear", "=", year);
		QFilter monthFilter = new QFilter("periodnumber", "=", month);
		QFilter typeFilter = new QFilter("periodtype", "=", periodType);
		// isadjustperiod '0' keeps out adjustment periods, so only regular periods match.
		QFilter adjustFilter = new QFilter("isadjustperiod", "=", '0');
		DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period", selectField,
				new QFilter[] { yearFilter, monthFilter, typeFilter, adjustFilter });
		return period;
	}

	/**
	 * 通过日期获取期间
	 * 
	 * @param date
	 * @param selectField
	 * @param periodType
	 * @return
	 */
	public static DynamicObject getPeriodByDate(Date date, String selectField, long periodType) {
		if (selectField == null) {
			selectField = "id,name,number,beginDate,enddate,periodyear,periodnumber";
		}
		// Both bounds are inclusive, so a date equal to a period's begin or end date falls into
		// that period.
		QFilter beginFilter = new QFilter("beginDate", "<=", date);
		QFilter endFilter = new QFilter("enddate", ">=", date);
		QFilter typeFilter = new QFilter("periodtype", "=", periodType);
		QFilter adjustFilter = new QFilter("isadjustperiod", "=", '0');
		DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period", selectField,
				new QFilter[] { beginFilter, endFilter, typeFilter, adjustFilter });
		return period;
	}

	/**
	 * 返回去年同期期间信息
	 */
	public static DynamicObject getLastYearPeriodByDate(int periodnumber, int nowyear, String selectField,
			long periodType) {
		if (selectField == null) {
			selectField = "id,name,number,beginDate,enddate,periodyear,periodnumber";
		}
		QFilter numberFilter = new QFilter("periodnumber", "=", periodnumber);
		// Looks up the same period number one year earlier; period 3 of a year maps to period 3 of
		// the year before.
		QFilter yearFilter = new QFilter("periodyear", "=", nowyear - 1);
		QFilter typeFilter = new QFilter("periodtype", "=", periodType);
		QFilter adjustFilter = new QFilter("isadjustperiod", "=", '0');
		DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period", selectField,
				new QFilter[] { numberFilter, yearFilter, typeFilter, adjustFilter });
		return period;
	}

	/**
	 * 获取上一期间
	 * 
	 * @param curPeriodId
	 * @return
	 */
	public static DynamicObject getPreviousPeriod(Object curPeriodId) {
		// A null id returns null without querying.
		if (curPeriodId == null) {
			return null;
		}
		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
		// The period type of the current period restricts the search, so only periods of the same
		// calendar type are considered.
		Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
		QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
		QFilter filterNum = new QFilter("periodnumber", "<", currPeriod.getInt("periodnumber"));
		// Together with the or below, this selects earlier periods: those in the same year with a
		// smaller number, or those in any earlier year.
		QFilter pfilter = filterYear.and(filterNum);
		QFilter pYear = new QFilter("periodyear", "<", currPeriod.getInt("periodyear"));
		pfilter.or(pYear);
		QFilter adjustFilter = new QFilter("isadjustperiod", "=", '0');
		// Descending year and number put the nearest earlier period first. For period 1, that is
		// the last regular period of the prior year.
		DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[] { filterType, pfilter,adjustFilter },
				"periodyear desc, periodnumber desc");
		// The id row is reloaded as a full object; null means there is no earlier period.
		return cols.size() > 0
				? BusinessDataServiceHelper.loadSingle(cols.get(0).getLong("id"), type)
				: null;
	}

	/**
	 * 取连续三个期间ID
	 * 
	 * @param curPeriodId
	 * @return
	 */
	public static ArrayList<Long> getThreePeriod(Object curPeriodId) {
		ArrayList<Long> threePeriods = new ArrayList<Long>();
		// A null id returns null rather than the empty list made above.
		if (curPeriodId == null) {
			return null;
		}
		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
		Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
		QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
		QFilter filterNum = new QFilter("periodnumber", "<", currPeriod.getInt("periodnumber"));
		QFilter pfilter = filterYear.and(filterNum);
		QFilter pYear = new QFilter("periodyear", "<", currPeriod.getInt("periodyear"));
		pfilter.or(pYear);
		QFilter adjustFilter = new QFilter("isadjustperiod", "=", '0');
		DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[] { filterType, pfilter,adjustFilter },
				"periodyear desc, periodnumber desc");
		if (cols.size() > 0) {
			// 将前三个也取出来
			for (int index = 0; index < 3 && index < cols.size(); index++) {
				threePeriods.add(cols.get(index).getLong("id"));
			}
		}
		return threePeriods;
	}

	/**
	 * 返回去年所有月份ID
	 * 
	 * @param curPeriodId
	 * @return
	 */
	public static ArrayList<Long> getLastYearAllMonthPeriod(Object curPeriodId) {
		if (curPeriodId == null) {
			return null;
		}
		// 返回值ID
		ArrayList<Long> periodIds = new ArrayList<Long>();
		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
		Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
		// Searches the previous year, taking its periods numbered below the current number.
		QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear") - 1);
		QFilter filterNum = null;
		// Period 1 has no lower numbers, so an empty list returns without a query.
		if (currPeriod.getInt("periodnumber") == 1) {
			return periodIds;
		} else {
			// The range runs from 1 to current number minus 1. For period 4 this gives periods 1
			// to 3 of the prior year, returned in the order 3, 2, 1.
			filterNum = new QFilter("periodnumber", ">=", 1);
			filterNum.and(new QFilter("periodnumber", "<=", currPeriod.getInt("periodnumber") - 1));
		}

		QFilter pfilter = filterYear.and(filterNum);
		QFilter adjustFilter = new QFilter("isadjustperiod", "=", '0');
		DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[] { filterType, pfilter,adjustFilter },
				"periodyear desc, periodnumber desc");
		if (cols.size() > 0) {
			// 将该年所有月份取出来
			for (DynamicObject col : cols) {
				periodIds.add(col.getLong("id"));
			}
		}
		return periodIds;
	}

	/**
	 * 返回当前之前之前所有月份ID
	 * 
	 * @param curPeriodId
	 * @return
	 */
	public static ArrayList<Long> getLastAllMonthPeriod(Object curPeriodId) {
		if (curPeriodId == null) {
			return null;
		}
		// 返回值ID
		ArrayList<Long> periodIds = new ArrayList<Long>();
		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
		Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
		// Same as the prior-year variant but within the current year; from period 4 it returns
		// periods 3, 2, 1 of the same year.
		QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
		QFilter filterNum = null;
		if (currPeriod.getInt("periodnumber") == 1) {
			return periodIds;
		} else {
			filterNum = new QFilter("periodnumber", ">=", 1);
			filterNum.and(new QFilter("periodnumber", "<=", currPeriod.getInt("periodnumber") - 1));
		}

		QFilter pfilter = filterYear.and(filterNum);
		QFilter adjustFilter = new QFilter("isadjustperiod", "=", '0');
		DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[] { filterType, pfilter,adjustFilter },
				"periodyear desc, periodnumber desc");
		if (cols.size() > 0) {
			// 将该年所有月份取出来
			for (DynamicObject col : cols) {
				periodIds.add(col.getLong("id"));
			}
		}
		return periodIds;
	}

	/**
	 * 获取下一期间
	 * 
	 * @param curPeriodId
	 * @return
	 */
	public static DynamicObject getNextPeriod(Object curPeriodId) {
		if (curPeriodId == null) {
			return null;
		}
		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
		Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
		QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
		// This is the mirror of the previous-period search: a larger number in the same year, or
		// any later year.
		QFilter filterNum = new QFilter("periodnumber", ">", currPeriod.getInt("periodnumber"));
		QFilter pfilter = filterYear.and(filterNum);
		QFilter pYear = new QFilter("periodyear", ">", currPeriod.getInt("periodyear"));
		pfilter.or(pYear);
		QFilter adjustFilter = new QFilter("isadjustperiod", "=", '0');
		// Ascending order puts the nearest later period first, so period 12 leads to the first
		// regular period of the next year.
		DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[] { filterType, pfilter,adjustFilter },
				"periodyear asc, periodnumber asc");
		return cols.size() > 0
				? BusinessDataServiceHelper.loadSingle(cols.get(0).getLong("id"), type)
				: null;
	}

	/**
	 * 判断重复执行
	 */
	public static boolean judgeRepeate(String number) {
		// like is used with the number as given and no wildcard is added, so the match depends on
		// what the caller passes.
		QFilter numberQFilter = new QFilter("yrpg_job.number", "like", number);
		List<String> status = new ArrayList<>();
		// Only tasks still in BEGIN or READY status count as running or pending.
		status.add("BEGIN");
		status.add("READY");
		QFilter statusQFilter = new QFilter("status", "in", status);

		// 设置时间判断
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// The window is the last 24 hours from now; older dispatches are ignored.
		calendar.add(Calendar.DATE, -1);// 前一天

		QFilter intervaQFilter = new QFilter("yrpg_dispatchtime", ">=", calendar.getTime());
		// Returns true if any scheduled task matches number, status and window together.
		Boolean isExist = QueryServiceHelper.exists("yrpg_sch_task", new QFilter[] { numberQFilter, statusQFilter, intervaQFilter });
		return isExist;
	}

	/**
	 * 读取表单
	 */
	public static ArrayList<Long> getSumInfoIds(FilterInfo filter, String fieldtag) {
		ArrayList<Long> billidlist = new ArrayList<Long>();
		// Reads the multi-value filter item named fieldtag. A missing item yields an empty list,
		// not null.
		DynamicObjectCollection billinfos = filter.getDynamicObjectCollection(fieldtag);
		if (billinfos != null) {
			Iterator<DynamicObject> billinfoset = billinfos.iterator();
			while (billinfoset.hasNext()) {
				DynamicObject next = billinfoset.next();
				// Each selected object contributes its id, in the collection's order.
				Long billid = next.getLong("id");
				billidlist.add(billid);
			}
		}
		return billidlist;
	}

	/**
	 * 保存数据
	 * 
	 * @param saveSet
	 */
	public static void saveSet(Set<DynamicObject> saveSet) {
		// Saves the whole set in one call; the array follows the set's iteration order.
		SaveServiceHelper.save(saveSet.toArray(new DynamicObject[0]));
	}
}
