/*
 * Holds one byte value and a reserved byte array, package-private, no methods.
 */
package com.elvadex.zuodian.protocal;

public class NetBatInfo {

    byte val;
    byte[] reserve;

}
