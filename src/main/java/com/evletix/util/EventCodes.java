/*
 * Holds event codes as numeric strings in public static fields that other code reads wherever a
 * string event code is expected.
 */
package com.evletix.util;

/**
 * 记录事件代码
 * 
 * 
 */
public class EventCodes {
	public static String code1001 = "1001";
	public static String code1101 = "1101";
	public static String code1002 = "1002";
	public static String code1501 = "1501";
	public static String code1201 = "1201";
	public static String code1202 = "1202";
	public static String code1203 = "1203";
	public static String code1701 = "1701";
	public static String code1003 = "1003";
	public static String code801 = "801";
}
