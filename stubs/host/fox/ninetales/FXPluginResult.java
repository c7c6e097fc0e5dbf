// Stands in for the Ninetales engine: the result statuses of a plug-in call.
package fox.ninetales;

public class FXPluginResult {
    public enum Status {
        SUCCESS(0), CANCEL(1), ERROR(2);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }
}
