/*
 * Declares a 40-byte length constant and two byte-array fields, dev_ver and dev_ap.
 */
package com.elvadex.zuodian.protocal;

public class NetDevInfo {

    public final static int netDevInfoLen = 40;

    byte[] dev_ver;

    byte[] dev_ap;

}
