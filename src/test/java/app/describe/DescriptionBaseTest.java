/*
 * Checks that DescriptionBase.toString gathers everything describeTo appends into one string.
 */
package app.describe;

import static org.junit.Assert.assertEquals;

import app.text.DescriptionWriter;

import org.junit.Test;

public class DescriptionBaseTest {

    @Test
    public void descriptionIsWrittenToAString() {
        DescriptionBase<String> base = new DescriptionBase<String>() {
            @Override
            public void describeTo(DescriptionWriter description) {
                description.append("finger ");
                description.append("quality");
            }
        };
        assertEquals("finger quality", base.toString());
        // The second call must give the same text; if text were kept across calls, it would show
        // up doubled here.
        assertEquals("finger quality", base.toString());
    }
}
