/*
 * Stand-in for the OpenCard Framework, which no registry serves: only the members this project
 * calls, handing on to javax.smartcardio.
 */
package opencard.core;

public class OpenCardException extends Exception {

	private static final long serialVersionUID = 1L;

	public OpenCardException(String message) {
		super(message);
	}
}
