// Stands in for the Ninetales engine: the plain progress context (label, work in percent, end status, children).
package fox.ninetales.app;

import fox.ninetales.FXProgressContext;
import fox.ninetales.FXProgressStatus;

import java.util.Arrays;

public class ProgressContext implements FXProgressContext {

    /** Lets the host observe a top-level context. */
    public interface Listener {
        void onProgress(String name, double sum);

        void onDone(FXProgressStatus status);
    }

    protected String name;
    protected double sum;

    private Listener listener;
    private ProgressContext parent;
    private double scale = 1;
    private volatile FXProgressStatus status;

    public ProgressContext() {
    }

    public ProgressContext(String name, Listener listener) {
        this.name = name;
        this.listener = listener;
    }

    @Override
    public void setName(String name) {
        this.name = name;
        if (parent != null) {
            parent.setName(name);
        }
        if (listener != null) {
            listener.onProgress(this.name, sum);
        }
    }

    @Override
    public void work(String name, double work) {
        this.name = name;
        sum += work;
        if (parent != null) {
            parent.work(name, work * scale);
        }
        if (listener != null) {
            listener.onProgress(this.name, sum);
        }
    }

    @Override
    public void done(FXProgressStatus status) {
        this.status = status;
        if (listener != null) {
            listener.onDone(status);
        }
    }

    /** The status given to done(), null while running. */
    public FXProgressStatus getStatus() {
        return status;
    }

    @Override
    public FXProgressContext[] distribute(int count) {
        int[] weights = new int[Math.max(count, 0)];
        Arrays.fill(weights, 1);
        return distribute(weights);
    }

    @Override
    public FXProgressContext[] distribute(int[] weights) {
        double total = 0;
        for (int w : weights) {
            total += w;
        }
        FXProgressContext[] children = new FXProgressContext[weights.length];
        for (int i = 0; i < weights.length; i++) {
            ProgressContext child = new ProgressContext();
            child.name = name;
            child.parent = this;
            child.scale = total > 0 ? weights[i] / total : 1.0 / weights.length;
            children[i] = child;
        }
        return children;
    }
}
