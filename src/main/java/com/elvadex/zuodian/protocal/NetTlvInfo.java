/*
 * Constants: a TLV head length of 4, which NetHead adds into its sizes, and attribute type 2.
 */
package com.elvadex.zuodian.protocal;

public class NetTlvInfo {

    public final static int netTlvHeadLen = 4;

    public final static int netAtoyAttrType = 0x0002;

}
