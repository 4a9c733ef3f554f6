/*
 * A background thread that, while logged in, reads length-prefixed frames from NetworkClient's
 * input stream and queues each payload. Any read error, early end of stream or negative length
 * calls disconnect.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class PacketReader extends Thread {
   
    public void run() {
        while(NetworkClient.isLoggedIn()) {
            byte[] sizeBuf = new byte[4];
            try {
                // The length may arrive in pieces, so all four bytes are waited for.
                new DataInputStream(NetworkClient.inputStream).readFully(sizeBuf, 0, 4);
                int frameSize = 0;
                
                // big-endian frame length, which includes the 4 length bytes
                for(int i = 0; i < 4; i++)
                    frameSize = frameSize << 8 | sizeBuf[i] & 0xFF;
                
                // Removing the prefix leaves the payload size; for example, a header of 10 gives 6
                // payload bytes.
                frameSize -= 4;
                if(frameSize < 0)
                    throw new IOException();
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                // The buffer is capped at 1024 bytes and reads repeat until the frame is complete;
                // a size of 0 queues an empty payload.
                byte[] chunk = new byte[Math.min(frameSize, 1024)];
                int readTotal = 0;
                
                while(frameSize > readTotal) {
                    int readNow = NetworkClient.inputStream.read(chunk, 0, Math.min(chunk.length, frameSize - readTotal));
                    // A negative count means the stream ended partway through a frame.
                    if(readNow < 0)
                        throw new IOException();
                    payload.write(chunk, 0, readNow);
                    readTotal += readNow;
                }
                NetworkClient.queuePacket(payload.toByteArray());
            } catch (Exception e) {
                NetworkClient.disconnect();
            } 
            try {
                // Short pause before the next frame; the loop stops once isLoggedIn reports false.
                Thread.sleep(50L);
            } catch (Exception ignored) {
            } 
        } 
    }
}
