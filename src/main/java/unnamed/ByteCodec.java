/*
 * Stand-in for the layer that hides the map and animation data. Its algorithm is not part of this
 * code, so decode hands the bytes on unchanged and the .a and map files shipped here are stored
 * plain.
 */
package unnamed;

final class ByteCodec {
    static byte[] decode(byte[] data) {
        return data;
    }
}
