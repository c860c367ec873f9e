/*
 * Holds the shared application name constant fi-em.
 */
package yrpg.fi.em.common;

/**
 * 应用相关常量
 */
public class AppflgConstant {

    public static final String KEY_APP_NAME = "fi-em";
}
