/*
 * When expense bills flagged as contract-related are audited, the contract numbers on their
 * expense rows are written back to an external Oracle table. The write-back sets bmEV03 to 'Y' on
 * the rows whose BMUKID is among those numbers. Connection details and the target name come from
 * JVM system properties. A single statement, with one placeholder per collected number, covers
 * every bill in the operation.
 */
package yrpg.fi.em.plugin.operate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.utils.OtherSysDBConnUtil;

/**
 * 合同实体审核时合同回写到合同平台
 */
public class ContractAuditOpPlugin  extends AbstractOperationServicePlugIn  implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //可以对操作中的字段进行添加，方便后续数据的获取
        e.getFieldKeys().add("yrpg_ifcontract");
        // The contract number is held on each expense row, so this row field is loaded alongside
        // the header flag.
        e.getFieldKeys().add("expenseentryentity.yrpg_contract");
        //调用父类方法。
        super.onPreparePropertys(e);
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        //获取审核数据包
        //取出合同平台中合同的编号
        List<String> contractNumbers = new ArrayList<>();
        for(DynamicObject dataEntity: e.getDataEntities()){
            // Unflagged bills add nothing; duplicate numbers across rows are kept, and each gets
            // its own placeholder.
            if(dataEntity.getBoolean("yrpg_ifcontract")) {
                for (DynamicObject row : dataEntity.getDynamicObjectCollection("expenseentryentity")) {
                    contractNumbers.add(row.getString("yrpg_contract"));
                }
            }
        }
        //为每个合同编号生成一个参数占位符，用于更新
        if(!contractNumbers.isEmpty()){
            // Three numbers build "?,?,?," and the trim leaves "?,?,?".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < contractNumbers.size(); i++) {
                sb.append("?,");
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1); // 去除最后一个逗号
            }
            String numbers = sb.toString();
            //从系统属性取连接信息
            String host = System.getProperty("yrpg.fi.em.jdecontract.host");
            String port = System.getProperty("yrpg.fi.em.jdecontract.port");
            String serviceName = System.getProperty("yrpg.fi.em.jdecontract.service");
            String url = "jdbc:oracle:thin:@" + host + ":" + port + "/" + serviceName;
            String user = System.getProperty("yrpg.fi.em.jdecontract.username");
            String password = System.getProperty("yrpg.fi.em.jdecontract.password");
            String view = System.getProperty("yrpg.fi.em.jdecontract.writeback");
            // The target name is joined into the SQL text straight from the system property, while
            // the contract numbers are bound as parameters.
            String sql = "UPDATE "+view+" SET bmEV03 = 'Y' WHERE BMUKID IN ("+numbers+")";
            OtherSysDBConnUtil dbutil = new OtherSysDBConnUtil();
            Connection conn = dbutil.getOrclConnection(url,user,password);
            PreparedStatement headStmt = null;
            ResultSet headRs = null;
            try {
                headStmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                for (int i = 0; i < contractNumbers.size(); i++) {
                    // JDBC parameters are 1-based and are bound in list order to match the
                    // placeholders.
                    headStmt.setString(i + 1, contractNumbers.get(i));
                }
                headRs = headStmt.executeQuery();
            } catch (SQLException e1) {
                // A SQL failure is rethrown unchecked, which fails the operation.
                throw new RuntimeException(e1);
            }finally {
                // Each resource is closed in its own try, so a failure closing one still lets the
                // others close.
                if (headRs != null) try {
                    headRs.close();
                } catch (SQLException e1) {}
                if (headStmt != null) try {
                    headStmt.close();
                } catch (SQLException e1) {}
                if (conn != null) try {
                    conn.close();
                } catch (SQLException e1) {}
            }
        }
    }
}
