/*
 * Builds the fixed 12-byte frame that starts a message: two marker bytes, then message type,
 * length and result code as 16-bit big-endian values, then a 4-byte reserved int. The caller
 * chooses the type in the constructor. Length defaults to 12 and can be changed before toMsg is
 * called.
 */
package com.elvadex.zuodian.protocal;

import com.elvadex.zuodian.tools.ConvertUtil;

public class NetHead {


    public final static int netHeadLen = 8;

    public final static int magic1 = 0x55;

    public final static int magic2 = 0xaa;

    public final static int cmdGetDevInfoReq = 0;

    public final static int cmdGetDevInfoRsp = 1;

    public final static int cmdSetUartAppAttrValueReq = 12;
    public final static int cmdSetUartAppAttrValueRsp = 13;

    public final static int cmdGetUartAppAttrValueReq = 14;
    public final static int cmdGetUartAppAttrValueRsp = 15;

    /**
     * Header plus TLV head, 8 + 4 = 12; toMsg writes only its low 16 bits.
     */
    public int msg_len = netHeadLen + NetTlvInfo.netTlvHeadLen;

    public int msg_type;

    public int res_code = 0;

    public int reserv = 0;


    public NetHead(int msgType) {
        msg_type = msgType;
    }

    public byte[] toMsg() {
        byte[] msg = new byte[netHeadLen + NetTlvInfo.netTlvHeadLen];

        byte[] magic1ByteArray = ConvertUtil.intToByteArray(magic1);

        byte[] magic2ByteArray = ConvertUtil.intToByteArray(magic2);

        byte[] msg_type_ByteArray = ConvertUtil.intToByteArray(msg_type);

        byte[] msg_len_ByteArray = ConvertUtil.intToByteArray(msg_len);

        byte[] res_code_ByteArray = ConvertUtil.intToByteArray(res_code);

        byte[] reserv_ByteArray = ConvertUtil.intToByteArray(reserv);

        // intToByteArray is big-endian, so index 3 holds the lowest byte, here 0x55.
        System.arraycopy(magic1ByteArray, 3, msg, 0, 1);

        System.arraycopy(magic2ByteArray, 3, msg, 1, 1);

        // Bytes 2 and 3 of the big-endian array are the low 16 bits, so a type of 14 gives 0x00
        // 0x0E; higher bits are dropped.
        System.arraycopy(msg_type_ByteArray, 2, msg, 2, 2);

        System.arraycopy(msg_len_ByteArray, 2, msg, 4, 2);

        System.arraycopy(res_code_ByteArray, 2, msg, 6, 2);

        // All four reserved bytes fill offsets 8 to 11, the TLV head area, completing the 12-byte
        // array.
        System.arraycopy(reserv_ByteArray, 0, msg, 8, 4);

        return msg;
    }

}
