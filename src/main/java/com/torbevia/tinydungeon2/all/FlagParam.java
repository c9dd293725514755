/*
 * Pairs a parameter's type with its index and has no behaviour of its own.
 */
package com.torbevia.tinydungeon2.all;

public class FlagParam
{
    // 参数的类型
    int type;

    int index;
}
