/*
 * Holds one package-private byte array, url, with no methods.
 */
package com.elvadex.zuodian.protocal;

public class NetOtaInfo {


    byte[] url;

}
