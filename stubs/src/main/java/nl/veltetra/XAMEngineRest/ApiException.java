// Stand-in for the maker's XAM engine REST library (not on any registry): only the members this project calls.
package nl.veltetra.XAMEngineRest;

public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;

	public ApiException(String pMessage) {
		super(pMessage);
	}

	public ApiException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

	public ApiException(Throwable pCause) {
		super(pCause);
	}
}
