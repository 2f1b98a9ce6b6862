/* Stand-in for the platform's kd.bos.algo.AlgoException (not served by any registry): only the members this project calls. */
package kd.bos.algo;

public class AlgoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AlgoException(Throwable cause) {
        super(cause);
    }
}
