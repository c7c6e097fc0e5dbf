// Stands in for the Ninetales engine: one extension declared for an extension point.
package fox.base;

public interface IExtension {
    /** Attribute of the extension itself, null when absent. */
    String getAttribute(String name);

    IConfigElement[] getConfigElements();
}
