package com.elvadex.zuodian.tools;

/**
 * 共用参考数据
 */
public class CommonReference {

}
