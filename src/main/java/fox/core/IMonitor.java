/*
 * Combines the status callback and named progress reporting in one listener type.
 */
package fox.core;

public interface IMonitor extends ICallback, IProcess {}
