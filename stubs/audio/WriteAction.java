// Stand-in for the small audio library (package `audio`) that no registry serves; written from
// its callers (Mp3Recorder), with only the members they use.
package audio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one block of recorded bytes somewhere.
 */
public interface WriteAction {
    void write(byte[] data, OutputStream outputStream) throws IOException;
}
