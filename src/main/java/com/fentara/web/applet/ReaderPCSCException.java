package com.fentara.web.applet;

/**
 * A failure of the card reader layer, declared by the card methods of the applets.
 */
public class ReaderPCSCException extends Exception {

	private static final long serialVersionUID = 1L;
}
