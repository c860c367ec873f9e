/*
 * Serializable holder for one bill's outcome, with fields and accessors only; it computes nothing,
 * and Errors and Keys are stored as given.
 */
package yrpg.fi.em.plugin.controller.pojo.response;

import java.io.Serializable;
import java.util.List;

public class Result implements Serializable {

	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 2938746519260348112L;

	private int billIndex;

	private boolean billStatus;

	private List<Errors> errors;

	private String id;

	private Keys keys;

	private String number;

	private String type;

	public void setBillIndex(int billIndex) {
		this.billIndex = billIndex;
	}

	public int getBillIndex() {
		return billIndex;
	}

	public void setBillStatus(boolean billStatus) {
		this.billStatus = billStatus;
	}

	/**
	 * The boolean accessor uses the get prefix; bean introspection accepts that for a primitive
	 * boolean, so the property is still named billStatus.
	 */
	public boolean getBillStatus() {
		return billStatus;
	}

	public void setErrors(List<Errors> errors) {
		this.errors = errors;
	}

	public List<Errors> getErrors() {
		return errors;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setKeys(Keys keys) {
		this.keys = keys;
	}

	public Keys getKeys() {
		return keys;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

}
