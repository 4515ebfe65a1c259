/*
 * Turns a Serializable object into a string of letters and back, using Java serialization and a
 * hex-like encoding in which each byte becomes two characters from 'a' to 'p'.
 */
package devTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtil {

    public static String serialize(Serializable object) throws IOException {
        // null becomes an empty string, and deserialize turns an empty or null string back into
        // null.
        if (object == null)
            return "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        oos.close();
        return toHex(baos.toByteArray());
    }

    public static Object deserialize(String data)
            throws IOException, ClassNotFoundException {

        if (data == null || data.length()==0) return null;

        ByteArrayInputStream d = new ByteArrayInputStream(fromHex(data));
        ObjectInputStream ois = new ObjectInputStream(d);
        return ois.readObject();
    }

    public static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Example: byte 0x3C gives 'd' (3) then 'm' (12); masking with 0x0F drops the sign
            // bits that the shift carries in for negative bytes.
            sb.append((char)('a'+(0x0F&(bytes[i]>>4))));
            sb.append((char)('a'+(0x0F&(bytes[i]))));
        }
        return sb.toString();
    }

    /**
     * Expects an even-length string of 'a' to 'p'; with an odd length, the last charAt(i+1)
     * throws.
     */
    public static byte[] fromHex(String data) {
        byte[] bytes = new byte[data.length()/2];
        for (int i=0;i<data.length();i+=2) {
            char ch1 = data.charAt(i);
            bytes[i/2] = (byte)((ch1-'a') << 4);
            char ch2 = data.charAt(i+1);
            bytes[i/2]+= (ch2-'a');
        }
        return bytes;
    }
}
