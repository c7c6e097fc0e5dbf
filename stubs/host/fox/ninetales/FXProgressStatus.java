// Stands in for the Ninetales engine: how a start-up step ended.
package fox.ninetales;

public enum FXProgressStatus {
    SUCCESS, FAIL, SUCCESS_RESTART
}
