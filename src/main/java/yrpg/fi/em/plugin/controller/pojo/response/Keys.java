/*
 * Serializable holder for the two identifiers yrpg_sourcesys_number and yrpg_sourcesys_billno,
 * which Errors carries to point at a row's source record. The accessors store and return the
 * values unchanged, null included.
 */
package yrpg.fi.em.plugin.controller.pojo.response;

import java.io.Serializable;

public class Keys implements Serializable{
	
	private static final long serialVersionUID = 4363058575023213610L;

	private String yrpg_sourcesys_number;
	
	private String yrpg_sourcesys_billno;
	
	public void setYrpg_sourcesys_number(String yrpg_sourcesys_number) {
		this.yrpg_sourcesys_number = yrpg_sourcesys_number;
	}

	public String getYrpg_sourcesys_number() {
		return yrpg_sourcesys_number;
	}
	
	public void setYrpg_sourcesys_billno(String yrpg_sourcesys_billno) {
		this.yrpg_sourcesys_billno = yrpg_sourcesys_billno;
	}

	public String getYrpg_sourcesys_billno() {
		return yrpg_sourcesys_billno;
	}
	
}
