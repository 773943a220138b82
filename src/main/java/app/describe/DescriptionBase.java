/*
 * Gives subclasses a toString built by running describeTo against a new StringDescription.
 */
package app.describe;

/**
 * Describe to the String.
 */
public abstract class DescriptionBase<T> implements Describable {

    @Override
    public String toString() {
        StringDescription description = new StringDescription();
        describeTo(description);
        return description.toString();
    }
}
