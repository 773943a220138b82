/*
 * Holds one captured buffer, its valid byte count and an end marker.
 */
package voice;

public class AudioChunk {
    public byte[] data;
    public int endFlag;
    public int length;
}
