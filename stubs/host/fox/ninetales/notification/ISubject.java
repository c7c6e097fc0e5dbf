// Stands in for the Ninetales engine: observers by notification type.
package fox.ninetales.notification;

public interface ISubject {
    void addObserver(String type, IObserver observer);

    /** Removes every observer of the type. */
    void removeObserver(String type);

    /** Notifies the observers of the type on a background thread. */
    void asyncNotifyObserver(String type, Object message);
}
