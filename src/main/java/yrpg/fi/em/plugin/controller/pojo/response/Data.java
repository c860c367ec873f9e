/*
 * Serializable response payload for one batch outcome: the success and failure counts, both kept
 * as strings, plus the list of Result entries. The setters do no checks, so any value, null
 * included, is stored as given.
 */
package yrpg.fi.em.plugin.controller.pojo.response;

import java.io.Serializable;
import java.util.List;

public class Data implements Serializable {
	
	private static final long serialVersionUID = -8640576032189743783L;

	private String failCount;

	private List<Result> result;

	private String successCount;

	public void setFailCount(String failCount) {
		this.failCount = failCount;
	}

	public String getFailCount() {
		return failCount;
	}

	public void setResult(List<Result> result) {
		this.result = result;
	}

	public List<Result> getResult() {
		return result;
	}

	public void setSuccessCount(String successCount) {
		this.successCount = successCount;
	}

	public String getSuccessCount() {
		return successCount;
	}

}
