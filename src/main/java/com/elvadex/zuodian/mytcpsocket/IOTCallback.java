/*
 * Receives raw byte slices as buffer, offset and length, plus integer attribute-value pairs.
 */
package com.elvadex.zuodian.mytcpsocket;

public interface IOTCallback {
    void receivedata(byte[] data, int offset, int len);

    void receiveAttrValue(int attr, int value);
}
