/*
 * Scheduled task that copies contract rows from a view in an external Oracle database into
 * contract record bills. It creates the bills that don't exist yet and updates those that do.
 * execute first reads the distinct serial numbers in scope and loads every existing bill with
 * those numbers into a map in one batch, then reads the full rows ordered by serial number.
 * Consecutive rows with the same serial form one bill: the header comes from the first row of the
 * group, and each row becomes or updates an entry matched by contract number. Each finished bill
 * goes to save, which collects failures into a shared buffer that is reported as one exception
 * after all bills are processed.
 */
package yrpg.fi.em.plugin.task;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.utils.OtherSysDBConnUtil;

/**
 * 定时间任务接口
 * 从JDE数据库视图中获取合同数据，插入或更新到合同登记表中
 */
public class GetJdeContractTask extends AbstractTask implements Plugin {
    /**
     * 继承自 AbstractTask 的execute方法
     * 任务具体逻辑的实现方法
     *
     * @param requestContext 请求上下文
     * @param map            传入的参数集合
     * @throws KDException 系统异常类, 所有动态表单插件抛出的异常必须是KDException或者其子类.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        /**1 连接JDE数据库，获取满足条件的合同数据*/
        //获取数据库连接配置信息
        String host = System.getProperty("yrpg.fi.em.jdecontract.host");
        String port = System.getProperty("yrpg.fi.em.jdecontract.port");
        String serviceName = System.getProperty("yrpg.fi.em.jdecontract.service");
        // All connection settings come from JVM system properties; a missing property is joined
        // into the URL as the text "null" rather than failing here.
        String url = "jdbc:oracle:thin:@" + host + ":" + port + "/" + serviceName;
        String user = System.getProperty("yrpg.fi.em.jdecontract.username");
        String password = System.getProperty("yrpg.fi.em.jdecontract.password");

        //获取视图名，并拼接SQL
        String view = System.getProperty("yrpg.fi.em.jdecontract.view");
        // 获取当前日期并减去一天
        LocalDate oneDayBefore = LocalDate.now().minusDays(1);
        // 定义日期格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // 将 LocalDate 格式化为字符串
        String formattedDate = oneDayBefore.format(formatter);
        // The task parameter ifall must be present; only the exact text "true" selects a full load
        // of the view, and any other value selects an incremental load.
        String ifAll = map.get("ifall").toString();
        String sql1 = "", sql = "";
        if ("true".equals(ifAll)) {
            // sql1 and sql share the same filter, so every serial met in the second query has
            // already been used to look up existing bills.
            sql1 = "SELECT DISTINCT BMELM03 FROM " + view + " WHERE BMELM03 !='                   '";
            sql = "SELECT BMELM03,JFSBH,YFSH,BMCO,JYDWMC,BMRP03,SGSMC,BMMCU,BSCMC,BME4XSDW,XSDWMC,BMPYR,YWYMC,BMKCO,GS,BMAN8,FWGS,JZZH," +
                    "KHH,BMUKID,BMLNID,BME4FYXM,FYXMMC,HTJE,HTRQ,SE,SL,JYFW,BMEV11,HTLX,BMEV05,BMPST,BMEV03,BMUPMT,BMUPMJ from "
                    + view + " WHERE BMELM03 !='                   '  ORDER BY BMELM03";
        } else {
            // The incremental mode keeps rows whose BMUPMJ, truncated to a day, is on or after
            // yesterday's date, formatted as yyyy-MM-dd to match the TO_DATE mask.
            sql1 = "SELECT DISTINCT BMELM03 FROM " + view + " WHERE BMELM03 !='                   ' AND TRUNC(BMUPMJ) >= TO_DATE('" + formattedDate + "', 'YYYY-MM-DD')";
            // The ORDER BY BMELM03 keeps all rows of one serial contiguous, and the grouping loop
            // below depends on that.
            sql = "SELECT BMELM03,JFSBH,YFSH,BMCO,JYDWMC,BMRP03,SGSMC,BMMCU,BSCMC,BME4XSDW,XSDWMC,BMPYR,YWYMC,BMKCO,GS,BMAN8,FWGS,JZZH," +
                    "KHH,BMUKID,BMLNID,BME4FYXM,FYXMMC,HTJE,HTRQ,SE,SL,JYFW,BMEV11,HTLX,BMEV05,BMPST,BMEV03,BMUPMT,BMUPMJ from "
                    + view + " WHERE BMELM03 !='                   ' AND TRUNC(BMUPMJ) >= TO_DATE('" + formattedDate + "', 'YYYY-MM-DD') ORDER BY BMELM03";
        }

        //建立与Oracle的连接
        OtherSysDBConnUtil dbutil = new OtherSysDBConnUtil();
        // The finally block closes this connection together with whichever statement and result
        // set are open last.
        Connection conn = dbutil.getOrclConnection(url, user, password);
        PreparedStatement headStmt = null;
        ResultSet headRs = null;
        try {
            headStmt = conn.prepareStatement(sql1, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            headRs = headStmt.executeQuery();
            // The serials are collected so that existing bills can be fetched with a single in
            // filter instead of one query per bill.
            List<String> billnoList = new ArrayList<>();
            while (headRs.next()) {
                String listNum = headRs.getString("BMELM03");
                billnoList.add(listNum);
            }

            Map<String, DynamicObject> dataMap = new HashMap<>();
            // These are the properties loaded for existing bills; every header and entry field
            // written below is among them.
            String selectProperties = "billno,billstatus,org,yrpg_taxnumber,yrpg_salesman,yrpg_office,"
                    + "yrpg_officename,yrpg_provincecomp,yrpg_procompanyname,yrpg_currency,yrpg_saleforce,yrpg_saleforcename,yrpg_service,"
                    + "yrpg_payment,yrpg_company,yrpg_companyname,"
                    + "entryentity.yrpg_contractno,entryentity.yrpg_ifcancel,entryentity.yrpg_contractamount,"
                    + "entryentity.yrpg_contractdate," + "entryentity.yrpg_tax,entryentity.yrpg_contracttype,"
                    + "entryentity.yrpg_contracttypename,entryentity.yrpg_taxrateid,entryentity.yrpg_businessscope,"
                    + "entryentity.yrpg_expenseno,entryentity.yrpg_expensename";
            // Existing bills are keyed by billno; a bill found here is updated in place instead of
            // being created again.
            for(DynamicObject data: BusinessDataServiceHelper.load("yrpg_contractrecord",
                    selectProperties, new QFilter[] { new QFilter("billno","in",billnoList) })) {
                dataMap.put(data.getString("billno"), data);
            }

            // The first statement and result set are closed before their variables are reused for
            // the detail query, so finally only has to close the second pair.
            headRs.close();
            headStmt.close();
            headStmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            headRs = headStmt.executeQuery();
            // The fallback organization is loaded once by id and used when a row's company number
            // matches no organization. The currency is likewise loaded once and set on every bill.
            DynamicObject devorg = BusinessDataServiceHelper.loadSingle(100000, "bos_org");
            DynamicObject currency = BusinessDataServiceHelper.loadSingle(1, "bd_currency");
            // billno holds the serial of the bill being filled and newBill holds that bill; both
            // start empty, so the first row always opens a new group.
            String billno = "";
            DynamicObject newBill = null;
            StringBuilder failed = new StringBuilder();
            while (headRs.next()) {
                String listNum = headRs.getString("BMELM03");//合同流水号
                String contractNum = headRs.getString("BMUKID");//合同号
                String ifCancel = headRs.getString("BMEV05");//作废标识
                String taxNumber = headRs.getString("YFSH");//税号
                //公司编号
                String company = headRs.getString("BMCO").startsWith("0") ? headRs.getString("BMCO").substring(1) : headRs.getString("BMCO");
                String companyName = headRs.getString("JYDWMC");//经营单位名称
                DynamicObject org = null;
                DynamicObject org1 = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                        new QFilter[] { new QFilter("yrpg_companynum", "=", company) });
                if (org1 != null) {
                    org = org1;
                } else {
                    org = devorg;
                }
                String provinceCompany = headRs.getString("BMRP03");//省公司
                String provinceCompanyName = headRs.getString("SGSMC");//省公司名称
                String office = headRs.getString("BMMCU");//所属机构/办事处
                String officeName = headRs.getString("BSCMC");//机构名称
                String saleForce = headRs.getString("BME4XSDW");//销售单位编码
                String saleForceName = headRs.getString("XSDWMC");//销售单位名称
                // The same single-zero strip is applied before the pay company is looked up by its
                // company number.
                String payCompanyNum = headRs.getString("BMKCO").startsWith("0") ? headRs.getString("BMKCO").substring(1) : headRs.getString("BMKCO");//付款公司
                DynamicObject payCompany = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                        new QFilter[] { new QFilter("yrpg_companynum", "=", payCompanyNum) });
                String serviceNum = headRs.getString("BMAN8");//服务供应商
                DynamicObject service = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier",
                        new QFilter[] { new QFilter("number", "=", serviceNum) });
                //销售人员编码为人员表编码，8位长度，若源数据不足则往前面补零
                String userNum = headRs.getString("BMPYR") == null ? "" : StringUtils.leftPad(headRs.getString("BMPYR"),8,"0");
                DynamicObject userName = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
                        new QFilter[] { new QFilter("number", "=", userNum) });//业务员
                BigDecimal amount = headRs.getBigDecimal("HTJE");//合同金额
                Date contractDate = headRs.getDate("HTRQ");//合同日期
                BigDecimal tax = headRs.getBigDecimal("SE"); //税额
                String type = headRs.getString("BMEV11");//合同类型
                String contractType = headRs.getString("HTLX");//合同类型名称
                String taxRate = headRs.getString("SL");//税率
                String business = headRs.getString("JYFW");//经营范围
                String expense = headRs.getString("BME4FYXM");  //费用项目编码
                String expenseName = headRs.getString("FYXMMC");//费用项目名称
                String taxNum = "";
                // The rate text is mapped to a tax rate number, so "13" gives "V13". A null rate
                // or any value not listed leaves taxNum empty.
                switch (taxRate == null ? "" : taxRate) {
                    case "1":
                        taxNum = "V1";
                        break;
                    case "3":
                        taxNum = "V3";
                        break;
                    case "13":
                        taxNum = "V13";
                        break;
                    case "6":
                        taxNum = "V6";
                        break;
                    case "9":
                        taxNum = "V9";
                        break;
                    case "5":
                        taxNum = "V5";
                        break;
                    case "0":
                        taxNum = "V0";
                        break;
                }

                DynamicObject taxrate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate",
                        new QFilter[] { new QFilter("number", "=", taxNum) });

                //上一张单更新完成后，再更新下一张
                if (newBill != null && !listNum.equals(billno)) {
                    // A change of serial means the previous bill has received all its rows and can
                    // be saved. If rows of one serial were not contiguous, that bill would be
                    // split across separate saves.
                    save(newBill, failed);
                }

                // The header fields are taken only from the first row of each serial; later rows
                // with the same serial add or update entries but don't change the header.
                if (!listNum.equals(billno)) {
                    //合同流水号不同，则为新的一张单
                    if (dataMap.containsKey(listNum)) {
                        //存在更新
                        newBill = dataMap.get(listNum);
                    } else {
                        //不存在新增
                        newBill = BusinessDataServiceHelper.newDynamicObject("yrpg_contractrecord");
                    }
                    //表头字段赋值
                    newBill.set("billno",listNum);
                    newBill.set("org",org);
                    // Every imported bill, whether new or existing, is set to status C.
                    newBill.set("billstatus","C");
                    newBill.set("yrpg_taxnumber",taxNumber);
                    newBill.set("yrpg_provincecomp",provinceCompany);
                    newBill.set("yrpg_procompanyname",provinceCompanyName);
                    newBill.set("yrpg_office",office);
                    newBill.set("yrpg_officename",officeName);
                    newBill.set("yrpg_saleforce",saleForce);
                    newBill.set("yrpg_saleforcename",saleForceName);
                    newBill.set("yrpg_currency",currency);
                    newBill.set("yrpg_company",company);
                    newBill.set("yrpg_companyname",companyName);
                    newBill.set("yrpg_payment",payCompany);
                    newBill.set("yrpg_service",service);
                    newBill.set("yrpg_salesman",userName);
                    //分录数据写入
                    DynamicObjectCollection entry = newBill.getDynamicObjectCollection("entryentity");
                    // An entry with the same contract number is overwritten; otherwise a new entry
                    // is appended. Entries already on the bill whose contract number no longer
                    // appears in the view are left as they are.
                    boolean ifExist = false;
                    for (DynamicObject row : entry) {
                        if (contractNum.equals(row.getString("yrpg_contractno"))) {
                            row.set("yrpg_contractno", contractNum);
                            row.set("yrpg_ifcancel", ifCancel);
                            row.set("yrpg_contractamount", amount);
                            row.set("yrpg_tax", tax);
                            row.set("yrpg_contractdate", contractDate);
                            row.set("yrpg_contracttype", type);
                            row.set("yrpg_contracttypename", contractType);
                            row.set("yrpg_taxrateid", taxrate);
                            row.set("yrpg_businessscope", business);
                            row.set("yrpg_expenseno", expense);
                            row.set("yrpg_expensename", expenseName);
                            ifExist = true;
                            break;
                        }
                    }
                    if (!ifExist) {
                        DynamicObject newRow = entry.addNew();
                        newRow.set("yrpg_contractno",contractNum);
                        newRow.set("yrpg_ifcancel",ifCancel);
                        newRow.set("yrpg_contractamount",amount);
                        newRow.set("yrpg_tax",tax);
                        newRow.set("yrpg_contractdate",contractDate);
                        newRow.set("yrpg_contracttype",type);
                        newRow.set("yrpg_contracttypename",contractType);
                        newRow.set("yrpg_taxrateid",taxrate);
                        newRow.set("yrpg_businessscope",business);
                        newRow.set("yrpg_expenseno",expense);
                        newRow.set("yrpg_expensename",expenseName);
                    }
                    // The serial is remembered so that following rows with the same value fall
                    // into the else branch.
                    billno = listNum;
                } else {
                    //合同流水号相同，则为同一张单的分录数据
                    //分录数据写入
                    DynamicObjectCollection entry = newBill.getDynamicObjectCollection("entryentity");
                    boolean ifExist = false;
                    for (DynamicObject row : entry) {
                        if (contractNum.equals(row.getString("yrpg_contractno"))) {
                            row.set("yrpg_contractno", contractNum);
                            row.set("yrpg_ifcancel", ifCancel);
                            row.set("yrpg_contractamount", amount);
                            row.set("yrpg_tax", tax);
                            row.set("yrpg_contractdate", contractDate);
                            row.set("yrpg_contracttype", type);
                            row.set("yrpg_contracttypename", contractType);
                            row.set("yrpg_taxrateid", taxrate);
                            row.set("yrpg_businessscope", business);
                            row.set("yrpg_expenseno", expense);
                            row.set("yrpg_expensename", expenseName);
                            ifExist = true;
                            break;
                        }
                    }
                    if (!ifExist) {
                        DynamicObject newRow = entry.addNew();
                        newRow.set("yrpg_contractno",contractNum);
                        newRow.set("yrpg_ifcancel",ifCancel);
                        newRow.set("yrpg_contractamount",amount);
                        newRow.set("yrpg_tax",tax);
                        newRow.set("yrpg_contractdate",contractDate);
                        newRow.set("yrpg_contracttype",type);
                        newRow.set("yrpg_contracttypename",contractType);
                        newRow.set("yrpg_taxrateid",taxrate);
                        newRow.set("yrpg_businessscope",business);
                        newRow.set("yrpg_expenseno",expense);
                        newRow.set("yrpg_expensename",expenseName);
                    }
                }
            }
            // The last group has no following serial to trigger its save, so it is saved here;
            // newBill stays null when the detail query returns no rows.
            if (newBill != null) {
                save(newBill, failed);
            }
            // Failures are reported only after every bill has been attempted, and bills saved
            // earlier in the run stay saved.
            if (failed.length() > 0) {
                throw new KDBizException("合同流水保存失败：" + failed);
            }
        } catch (SQLException e1) {
            // SQL errors are rethrown unchecked so the task run fails, while the finally block
            // still closes the resources.
            throw new RuntimeException(e1);
        } finally {
            //关闭连接
            if (headRs != null)
                try {
                    headRs.close();
                } catch (SQLException localSQLException) {
                }
            if (headStmt != null)
                try {
                    headStmt.close();
                } catch (SQLException localSQLException) {
                }
            if (conn != null)
                try {
                    conn.close();
                } catch (SQLException localSQLException) {
                }
        }
    }

    /**
     * 保存合同流水，保存失败时记录单号与原因
     */
    private void save(DynamicObject newBill, StringBuilder failed) {
        // One bill is saved through the platform save operation with default options. A failed
        // result doesn't throw, so the caller goes on to the next bill.
        OperationResult result = OperationServiceHelper.executeOperate("save", "yrpg_contractrecord", new DynamicObject[] { newBill }, OperateOption.create());
        if (!result.isSuccess()) {
            // The buffer receives the bill number and a colon, then every error or validation
            // message followed by a semicolon, so several failed bills sit one after another in
            // one string.
            failed.append(newBill.getString("billno")).append("：");
            result.getAllErrorOrValidateInfo().forEach(info -> failed.append(info.getMessage()).append("；"));
        }
    }
}
