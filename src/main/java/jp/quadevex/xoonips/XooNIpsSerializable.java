package jp.quadevex.xoonips;

/**
 * serializable interface.
 */
interface XooNIpsSerializable {

    /**
	 * serialize.
	 * 
	 * @return byte array.
	 */
    byte[] serialize();

    /**
	 * unserialize.
	 * 
	 * @param in
	 *            byte array.
	 */
    void unserialize(byte[] in);
}
