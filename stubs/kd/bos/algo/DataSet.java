/* Stand-in for the platform's kd.bos.algo.DataSet (not served by any registry): only the members this project calls. */
package kd.bos.algo;

/**
 * A set of rows of the platform's algorithm engine. This project only names the type.
 */
public interface DataSet {
}
