/*
 * Checks that the gallery row in this lite build opens the full-version notice (state 10) with its
 * image loaded, and that the right soft key's corner goes back and frees that image.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GalleryTest extends PhoneTest {
    @Test
    public void liteGalleryShowsTheFullVersionNoticeAndGoesBack() {
        tap(120, 180); // the gallery row
        assertEquals(10, state());
        assertNotNull(canvas.fullVersionImage);
        tap(230, 310); // the right soft key's corner
        assertEquals(2, state());
        assertNull(canvas.fullVersionImage);
    }
}
