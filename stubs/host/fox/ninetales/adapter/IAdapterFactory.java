// Stands in for the Ninetales engine: makes adapters of a type for an object.
package fox.ninetales.adapter;

public interface IAdapterFactory {
    <T> T getAdapter(Object fromObject, Class<T> type);
}
