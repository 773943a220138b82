/*
 * Every header number goes through reverseBytes because DataOutputStream writes big-endian while
 * WAV fields are little-endian. The two size fields start as placeholders, and finish reopens the
 * file to patch them after the stream is closed.
 */
package wav;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes PCM audio as a WAV file: open() writes the 44-byte RIFF header, the caller appends the
 * samples to outputStream and adds their byte count to dataSize, finish() patches the sizes.
 */
public class WavWriter {
    public DataOutputStream outputStream;
    /**
     * Nothing here updates this count; the caller must add every sample byte it writes, or finish
     * will patch in wrong sizes.
     */
    public int dataSize;
    public String path;

    public void open(String path, int rate, int channels, int bits) throws IOException {
        this.path = path;
        this.dataSize = 0;
        outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
        // Bytes per sample frame across all channels; 2 channels at 16 bits give 4, so the byte
        // rate at 44100 Hz is 176400.
        int blockAlign = channels * bits / 8;
        outputStream.writeBytes("RIFF");
        // Placeholder RIFF size of 36, the header bytes after this field with no samples; finish
        // replaces it.
        outputStream.writeInt(Integer.reverseBytes(36));
        outputStream.writeBytes("WAVEfmt ");
        // An fmt chunk size of 16 and audio format 1 mark plain uncompressed PCM.
        outputStream.writeInt(Integer.reverseBytes(16));
        outputStream.writeShort(Short.reverseBytes((short) 1));
        outputStream.writeShort(Short.reverseBytes((short) channels));
        outputStream.writeInt(Integer.reverseBytes(rate));
        outputStream.writeInt(Integer.reverseBytes(rate * blockAlign));
        outputStream.writeShort(Short.reverseBytes((short) blockAlign));
        outputStream.writeShort(Short.reverseBytes((short) bits));
        outputStream.writeBytes("data");
        // The data size starts at 0, which reads the same in either byte order, until finish
        // writes the real value.
        outputStream.writeInt(0);
    }

    public void finish() throws IOException {
        // Calling finish a second time returns here, because the first call nulls the stream.
        if (outputStream == null) {
            return;
        }
        // Closing first flushes the buffered stream, so no buffered bytes are written after the
        // patched sizes.
        outputStream.close();
        outputStream = null;
        // RIFF 块大小在第4字节，数据块大小在第40字节（小端）
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        file.seek(4);
        // With 1000 sample bytes, the RIFF size becomes 1036 and the data size 1000.
        file.writeInt(Integer.reverseBytes(36 + dataSize));
        file.seek(40);
        file.writeInt(Integer.reverseBytes(dataSize));
        file.close();
    }
}
