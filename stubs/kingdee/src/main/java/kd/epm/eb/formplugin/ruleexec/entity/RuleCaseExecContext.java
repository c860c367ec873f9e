// Stand-in of the Kingdee Cosmic platform: one rule case handed to the EPM rule execution service.
package kd.epm.eb.formplugin.ruleexec.entity;

public class RuleCaseExecContext {
}
