/**
 * A progress indicator is a visual signal to 
 * indicate that a long-term task is running.
 *
 * The progress bar can be set a maximum value which
 * indicates full progress, and a current value that
 * indicates the current progress.
 */
public interface ProgressIndicator {
    /**
     * Set the value that indicates full progress.
     */
    public void setMaxValue(int i);

    /**
     * Set the current value that indicates progress.
     */
    public void setValue(int i);
}
