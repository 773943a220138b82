/*
 * A DescriptionWriter that gathers the appended text in a StringBuilder and returns it from
 * toString.
 */
package app.describe;

import java.io.IOException;

import app.text.DescriptionWriter;

public class StringDescription extends DescriptionWriter {
    public final Appendable output;

    // 构造方法
    public StringDescription() {
        super(2);

        output = new StringBuilder();
    }

    @Override
    public void append(String str) {
        // Appendable declares IOException, so any such failure is rethrown unchecked.
        try {
            output.append(str);
        } catch (IOException e) {
            throw new RuntimeException("Could not write description", e);
        }
    }

    @Override
    public String toString() {
        return output.toString();
    }
}
