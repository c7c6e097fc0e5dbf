// Stands in for the Ninetales engine: a start-up step run by the host at start and exit.
package fox.ninetales;

public abstract class FXBoot {
    public FXBoot() {
    }

    /** Runs the step; reports progress on the context and ends with context.done(status). */
    public abstract void start(FXInterface fxInterface, FXProgressContext context);

    public abstract void stop(FXInterface fxInterface);
}
