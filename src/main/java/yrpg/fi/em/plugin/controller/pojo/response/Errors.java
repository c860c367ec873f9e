/*
 * Serializable error record for one row of a response. It holds the entity key, the entry and
 * sub-entry row indexes (kept as strings), a Keys object that points at the source record, and the
 * message strings for that row.
 */
package yrpg.fi.em.plugin.controller.pojo.response;

import java.io.Serializable;
import java.util.List;

public class Errors implements Serializable {

	private static final long serialVersionUID = 4586298807473831218L;

	private String entityKey;

	private String entryRowIndex;

	private Keys keys;

	private List<String> rowMsg;

	private String subEntryRowIndex;

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntryRowIndex(String entryRowIndex) {
		this.entryRowIndex = entryRowIndex;
	}

	public String getEntryRowIndex() {
		return entryRowIndex;
	}

	public void setKeys(Keys keys) {
		this.keys = keys;
	}

	public Keys getKeys() {
		return keys;
	}

	/**
	 * The list is stored by reference, so later changes made by the caller show through getRowMsg.
	 */
	public void setRowMsg(List<String> rowMsg) {
		this.rowMsg = rowMsg;
	}

	public List<String> getRowMsg() {
		return rowMsg;
	}

	public void setSubEntryRowIndex(String subEntryRowIndex) {
		this.subEntryRowIndex = subEntryRowIndex;
	}

	public String getSubEntryRowIndex() {
		return subEntryRowIndex;
	}

}
