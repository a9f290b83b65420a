// Stand-in for the maker's XAM engine (not on any registry): only the members this project calls.
package nl.veltetra.xam.base.model;

/**
 * An error in the model, with the HTTP status code that fits it.
 */
public class ModelException extends Exception {
	private static final long serialVersionUID = 1L;

	private int iStatusCode;

	public ModelException(String pMessage) {
		super(pMessage);
	}

	public ModelException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

	public ModelException(Throwable pCause) {
		super(pCause);
	}

	public void setStatusCode(int pStatusCode) {
		iStatusCode = pStatusCode;
	}
}
