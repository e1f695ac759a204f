/*
 * Holds one mutable string, taken from Util.setting("mamk") whenever an instance is created.
 */
package com.fentara;

import com.fentara.util.Util;

public class MamkBo {
	String mamk = Util.setting("mamk");

	public String getMamk() {
		return mamk;
	}

	public void setMamk(String mamk) {
		this.mamk = mamk;
	}

}
