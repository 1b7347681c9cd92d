/*
 * Public string constants naming ad slot codes, push codes, type codes and hit event names, for
 * other classes to compare against; the class has no methods or state. Values mix numeric and
 * letter codes ("0", "A2", "MALL"), so they are handled as strings and matched with equals;
 * parsing them as integers fails for the letter codes.
 */
package com.evletix.util;

/**
 * 广告推荐位配置
 */
public class AdConfig {


    /**
     * Slot codes are compared by value, not by reference to a constant, so "0" from any source
     * matches AD_SLOT_0.
     */
    public static final String AD_SLOT_0="0";
    public static final String AD_SLOT_2="2";

    public static final String AD_SLOT_13="13";
    public static final String AD_SLOT_14="14";
    public static final String AD_SLOT_16="16";
    public static final String AD_SLOT_17="17";
    public static final String AD_SLOT_18="18";
    public static final String AD_SLOT_23="23";

    public static final String AD_SLOT_32="32";
    public static final String AD_SLOT_33="33";
    public static final String AD_SLOT_36="36";

    public static final String AD_SLOT_37="37";
    /**
     * Letter-coded slots are case-sensitive: "a2" does not equal AD_SLOT_A2.
     */
    public static final String AD_SLOT_A2="A2";
    public static final String AD_SLOT_A1="A1";
    public static final String AD_SLOT_RD="RD";
	public static final String AD_SLOT_MD="MD";
    public static final String AD_SLOT_SPL="SPL";

    public static final String AD_SLOT_39="39";


    public static final String AD_SLOT_A1002="A1002";
    public static final String AD_SLOT_A1003="A1003";
    public static final String AD_SLOT_200="200";
    public static final String AD_SLOT_SH="SH";
    public static final String AD_SLOT_300="300";
    public static final String AD_SLOT_SC="SC";
    public static final String AD_SLOT_400="400";
    public static final String AD_SLOT_SS="SS";

    public static final String AD_SLOT_500="500";
    public static final String AD_SLOT_SM="SM";
    public static final String AD_SLOT_MALL="MALL";

    /**
     * These two values equal AppConfig.AD_ID_A1005 and AD_ID_A1006, so a slot code and an ad id
     * given as the same string compare equal.
     */
    public static final String AD_SLOT_A1005="A1005";
    public static final String AD_SLOT_A1006="A1006";


    /**
     * Push codes run from P1 to P4.
     */
    public static final String PUSH_P1="P1";
    public static final String PUSH_P2="P2";
    public static final String PUSH_P3="P3";
    public static final String PUSH_P4="P4";

    /**
     * TYPE_2 holds "2", the same value as AD_SLOT_2, so a string alone cannot tell which of the
     * two it came from.
     */
    public static final String TYPE_1="1";
    public static final String TYPE_2="2";


    /**
     * Hit names are mixed-case event labels, so any lookup by them must match case exactly.
     */
    public static final String HIT_SPECIAL="SpecialHit";
    public static final String HIT_TUIJIAN="TuiJianHit";
    public static final String HIT_STARTY="StartyHit";
    public static final String HIT_PICTURE="PictureHit";
    public static final String HIT_ACTIVE="ActiveHit";
    public static final String HIT_WALL="WallHit";
    public static final String HIT_SING="SingHit";
    public static final String HIT_NEW="NewHit";
    public static final String HIT_INDEX_PAGE_AD="IndexPageAd";
    public static final String HIT_GIRL_CHANNEL="GirlChannel";
    public static final String HIT_MY_INTEGRAL="MyIntegral";
    public static final String HIT_INTEGRAL_MARKET="IntegralMarket";
    public static final String HIT_GIRL_SHARE="GirlShare";
}
