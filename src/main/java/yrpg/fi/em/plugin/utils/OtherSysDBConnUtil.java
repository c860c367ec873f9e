package yrpg.fi.em.plugin.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 外部系统数据库连接（JDE 的 Oracle 库）
 * 驱动由 JDBC 自动注册（ojdbc 包内 META-INF/services）
 */
public class OtherSysDBConnUtil {
    private static final Log logger = LogFactory.getLog(OtherSysDBConnUtil.class);

    /**
     * 获取 Oracle 连接
     *
     * @param url      jdbc:oracle:thin:@host:port/service
     * @param user     用户名
     * @param password 密码
     */
    public Connection getOrclConnection(String url, String user, String password) {
        try {
            // The caller owns the returned connection and must close it.
            return DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
            // The log records the url, but the thrown message carries only the driver's message.
            logger.error("连接JDE数据库失败：" + url + "，" + e.getMessage());
            throw new KDBizException("连接JDE数据库失败：" + e.getMessage());
        }
    }
}
