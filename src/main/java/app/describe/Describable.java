/*
 * Contract for objects that write a description of themselves into a DescriptionWriter.
 */
package app.describe;

import app.text.DescriptionWriter;

public interface Describable {
    void describeTo(DescriptionWriter description);
}
