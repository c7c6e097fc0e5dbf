// Stands in for the Ninetales engine: one config node of an extension.
package fox.base;

public interface IConfigElement {
    /** Attribute of the node, null when absent. */
    String getAttribute(String name);
}
