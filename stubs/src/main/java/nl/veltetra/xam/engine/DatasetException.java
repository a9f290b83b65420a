// Stand-in for the maker's XAM engine (not on any registry): only the members this project calls.
package nl.veltetra.xam.engine;

public class DatasetException extends Exception {
	private static final long serialVersionUID = 1L;

	public DatasetException(String pMessage) {
		super(pMessage);
	}

	public DatasetException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

	public DatasetException(Throwable pCause) {
		super(pCause);
	}
}
