package com.fentara;

public class MamkBo {
	String mamk ="11223344556677888877665544332211";

	public String getMamk() {
		return mamk;
	}

	public void setMamk(String mamk) {
		this.mamk = mamk;
	}

}
