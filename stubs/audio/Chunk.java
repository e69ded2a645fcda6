// Stand-in for the small audio library (package `audio`) that no registry serves; written from
// its callers (Mp3Recorder, MainActivity), with only the members they use.
package audio;

/**
 * One block of recorded audio.
 */
public interface Chunk {
    byte[] toBytes();

    double getDecibel();
}
