// Stands in for the Ninetales engine: progress of a start-up step (label, work in percent, end status).
package fox.ninetales;

public interface FXProgressContext {
    void setName(String name);

    void work(String name, double work);

    void done(FXProgressStatus status);

    /** Splits into count equal children; a child's work is scaled into this context. */
    FXProgressContext[] distribute(int count);

    /** Splits into children weighted by weights; a child's work is scaled into this context. */
    FXProgressContext[] distribute(int[] weights);
}
