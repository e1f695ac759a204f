package com.fentara.web.applet;

import javax.smartcardio.TerminalFactory;

/**
 * Checks that the card reader layer can run before an applet uses it.
 */
public class SetEnvironment {

	// false when javax.smartcardio found no PC/SC provider and fell back to type "None"
	public boolean SetEnv() {
		return !"None".equals(TerminalFactory.getDefault().getType());
	}
}
