/*
 * Integer codes for login kinds: tourist 1, Facebook 2, Google 3.
 */
package com.talviria.common;

public class WarriorLoginType {

    public static int Tourist = 1;

    public static int Facebook = 2;

    public static int Google = 3;
}
