/*
 * Stand-in for the OpenCard Framework, which no registry serves: only the members this project
 * calls, handing on to javax.smartcardio.
 */
package opencard.core.service;

import opencard.core.OpenCardException;

public class CardServiceException extends OpenCardException {

	private static final long serialVersionUID = 1L;

	public CardServiceException(String message) {
		super(message);
	}
}
