/*
 * Reports progress as a named step with a numeric value.
 */
package fox.core;

public interface IProcess {
	void work(String name, double value);
}
