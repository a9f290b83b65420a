// Stand-in for the maker's XAM engine (not on any registry): only the members this project calls.
package nl.veltetra.xam.engine;

public class OperationException extends Exception {
	private static final long serialVersionUID = 1L;

	public OperationException(String pMessage) {
		super(pMessage);
	}

	public OperationException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

	public OperationException(Throwable pCause) {
		super(pCause);
	}
}
