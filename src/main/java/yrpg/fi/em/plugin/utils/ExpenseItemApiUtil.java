/*
 * Passes an interface-log map unchanged to APILogSave.saveApiLog for expense-related callers.
 */
package yrpg.fi.em.plugin.utils;

import java.util.Map;

import yrpg.fi.em.plugin.api.util.APILogSave;

/**
 * 费用相关外部接口工具
 */
public class ExpenseItemApiUtil {

    /**
     * 记录接口日志
     */
    public static void saveApiLog(Map<String, Object> logMap) {
        APILogSave.saveApiLog(logMap);
    }
}
