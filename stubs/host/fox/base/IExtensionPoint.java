// Stands in for the Ninetales engine: the extensions declared for one point id.
package fox.base;

public interface IExtensionPoint {
    IExtension[] getExtensions();
}
