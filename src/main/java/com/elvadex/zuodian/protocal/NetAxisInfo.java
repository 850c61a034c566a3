/*
 * Holds three int axis values plus a reserved int, package-private.
 */
package com.elvadex.zuodian.protocal;

public class NetAxisInfo {

    int x ;
    int y ;
    int z ;
    int reserve;

}
