/*
 * Checks that CertificateHolder equality and hash code follow its byte content, and that input
 * that is too short is refused.
 */
package app.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CertificateHolderTest {

    /**
     * An anonymous subclass returns the given bytes from getCertificateBytes, so equality depends
     * only on the text converted by toLatin1Bytes.
     */
    private static CertificateHolder holder(String text) {
        byte[] bytes = CertificateHolder.toLatin1Bytes(text);
        return new CertificateHolder(bytes) {
            @Override
            byte[] getCertificateBytes() {
                return bytes;
            }
        };
    }

    @Test
    public void equalityRestsOnTheCertificateBytes() {
        CertificateHolder first = holder("abcdefghijklmnopqrstuvwxy");
        assertEquals(first, holder("abcdefghijklmnopqrstuvwxy"));
        assertEquals(Arrays.hashCode(CertificateHolder.toLatin1Bytes("abcdefghijklmnopqrstuvwxy")), first.hashCode());
        assertNotEquals(first, holder("abcdefghijklmnopqrstuvwxz"));
        // A String with the same text is not equal, so equals also checks the type.
        assertNotEquals(first, "abcdefghijklmnopqrstuvwxy");
        // The 25-character texts pass and the 9-character one throws IllegalArgumentException
        // while holder builds it. The minimum length therefore lies between 10 and 25.
        assertThrows(IllegalArgumentException.class, () -> holder("too short"));
    }
}
