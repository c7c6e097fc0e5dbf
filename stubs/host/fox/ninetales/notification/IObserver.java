// Stands in for the Ninetales engine: receives notifications of a type.
package fox.ninetales.notification;

public interface IObserver {
    void onMessage(String type, Object message);
}
