/*
 * Stand-in for the OpenCard Framework, which no registry serves: only the members this project
 * calls, handing on to javax.smartcardio.
 */
package opencard.core.util;

import opencard.core.OpenCardException;

public class OpenCardPropertyLoadingException extends OpenCardException {

	private static final long serialVersionUID = 1L;

	public OpenCardPropertyLoadingException(String message) {
		super(message);
	}
}
