package app.text;

/**
 * Base of the description writers: subclasses append text to their output.
 */
public abstract class DescriptionWriter {

    public DescriptionWriter(int capacity) {
    }

    public abstract void append(String str);
}
