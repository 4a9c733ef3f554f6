/*
 * Reversible XOR coding with a repeating key and a one-byte checksum. encode appends the low byte
 * of the sum of the key bytes it used, and decode recomputes that sum. decode prints an error and
 * returns null on empty input, an indexing failure or a mismatch.
 */
package unnamed;

public class CipherUtil
{
    // XOR with a repeating key; the extra last byte holds the sum of the key bytes used
    public static byte[] encode(byte[] input, byte[] key)
    {
        byte[] output = new byte[input.length + 1];
        int sum = 0;
        int keyIndex = 0;
        for (int idx = 0; idx < input.length; idx++)
        {
            byte value = input[idx];
            // The index moves before use, so with a 3-byte key the bytes take key[1], key[2],
            // key[0], key[1]; decode steps the same way.
            keyIndex++;
            if (keyIndex == key.length)
            {
                keyIndex = 0;
            }
            int enc = value ^ key[keyIndex];
            sum += key[keyIndex] & 0xff;
            output[idx] = (byte)enc;
        }
        // The checksum depends on the key and the input length, not on the data bytes.
        output[input.length] = (byte)sum;
        return output;
    }

    public static byte[] decode(byte[] input, byte[] key)
    {
        int sum = 0;
        if (input.length < 1)
        {
            System.out.println("PARITY ERROR");
            return null;
        }
        byte[] output = new byte[input.length - 1];
        int keyIndex = 0;
        int idx;
        try
        {
            for (idx = 0; idx < input.length - 1; idx++)
            {
                byte value = input[idx];
                keyIndex++;
                if (keyIndex == key.length)
                {
                    keyIndex = 0;
                }
                int dec = value ^ key[keyIndex];
                sum += key[keyIndex] & 0xff;
                output[idx] = (byte)dec;
            }
        }
        catch (Exception ex)
        {
            System.out.println("DECODE ERROR");
            return null;
        }
        // After the loop idx is input.length - 1, the checksum byte; a 1-byte input skips the loop
        // and passes only if that byte is 0.
        if ((sum & 0xff) != (input[idx] & 0xff))
        {
            System.out.println("PARITY ERROR");
            return null;
        }
        return output;
    }
}
