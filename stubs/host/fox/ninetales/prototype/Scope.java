// Stands in for the Ninetales engine: how ObjectFactory hands out instances.
package fox.ninetales.prototype;

public enum Scope {
    prototype, singleton
}
