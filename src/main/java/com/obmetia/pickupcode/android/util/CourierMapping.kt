/*
 * Turns courier names found in text into short courier codes, and turns each code back into one
 * display name. Several Chinese names and English abbreviations share one code. Lookup is an
 * exact, case-sensitive match. All sixteen codes in the alias table have a display entry, so a
 * name can be passed through getCourierCode and then getCourierDisplayName to get the label shown
 * to the user.
 */
package com.obmetia.pickupcode.android.util

object CourierMapping {
    
    // Courier name to courier code mapping
    private val COURIER_MAPPING = mapOf(
        // 菜鸟系列 (Cainiao)
        "菜鸟" to "cainiao",
        "菜鸟驿站" to "cainiao", 
        "cainiao" to "cainiao",
        
        // 顺丰系列 (SF Express)
        "顺丰" to "sf_express",
        "顺丰速运" to "sf_express",
        "SF" to "sf_express",
        "丰巢" to "sf_express",
        "丰巢智能柜" to "sf_express",
        
        // 中通系列 (ZTO Express)
        "中通" to "zt_express",
        "中通快递" to "zt_express",
        "ZTO" to "zt_express",
        
        // 圆通系列 (YTO Express)
        "圆通" to "yt_express",
        "圆通速递" to "yt_express",
        "YTO" to "yt_express",
        
        // 韵达系列 (Yunda Express)
        "韵达" to "yd_express",
        "韵达快递" to "yd_express",
        "YUNDA" to "yd_express",
        
        // 申通系列 (STO Express)
        "申通" to "st_express", 
        "申通快递" to "st_express",
        "STO" to "st_express",
        
        // 百世系列 (Best Express)
        "百世" to "bs_express",
        "百世快递" to "bs_express",
        "BEST" to "bs_express",
        
        // 德邦系列 (Deppon Express)
        "德邦" to "db_express",
        "德邦快递" to "db_express",
        "DEPPON" to "db_express",
        
        // 京东系列 (JD Express)
        "京东" to "jd_express",
        "京东快递" to "jd_express",
        "JD" to "jd_express",
        
        // 邮政系列 (EMS/Post)
        "邮政" to "ems",
        "EMS" to "ems",
        "中国邮政" to "ems",
        
        // 极兔系列 (J&T Express)
        "极兔" to "jt_express",
        "极兔速递" to "jt_express",
        "J&T" to "jt_express",
        
        // 天天系列 (Tiantian Express)
        "天天" to "tt_express",
        "天天快递" to "tt_express",
        
        // 其他快递公司
        "宅急送" to "zjs_express",
        "国通" to "gt_express",
        "国通快递" to "gt_express",
        "优速" to "uc_express",
        "优速快递" to "uc_express",
        "速尔" to "sure_express",
        "速尔快递" to "sure_express"
    )
    
    // Reverse mapping for display names
    private val COURIER_DISPLAY_NAMES = mapOf(
        "cainiao" to "菜鸟驿站",
        "sf_express" to "顺丰速运",
        "zt_express" to "中通快递",
        "yt_express" to "圆通速递", 
        "yd_express" to "韵达快递",
        "st_express" to "申通快递",
        "bs_express" to "百世快递",
        "db_express" to "德邦快递",
        "jd_express" to "京东快递",
        "ems" to "中国邮政EMS",
        "jt_express" to "极兔速递",
        "tt_express" to "天天快递",
        "zjs_express" to "宅急送",
        "gt_express" to "国通快递",
        "uc_express" to "优速快递", 
        "sure_express" to "速尔快递"
    )
    
    fun getCourierCode(courierName: String): String {
        // Only the empty string gives an empty code; a blank name such as a single space still
        // goes to the lookup and gives "unknown".
        if (courierName.isEmpty()) return ""
        
        // Nothing is trimmed or case-folded: "SF" maps to sf_express, but "sf", or "顺丰速运 " with a
        // trailing space, gives "unknown".
        return COURIER_MAPPING[courierName] ?: "unknown"
    }
    
    fun getCourierDisplayName(courierCode: String): String {
        // A code with no display entry is shown as it is, so "unknown" displays as "unknown".
        return COURIER_DISPLAY_NAMES[courierCode] ?: courierCode
    }
    
    fun getAllCourierCodes(): List<String> {
        // distinct keeps the first appearance in the map's insertion order, so the list starts
        // cainiao, sf_express and holds sixteen codes.
        return COURIER_MAPPING.values.distinct()
    }
    
    fun getAllCourierNames(): List<String> {
        // Aliases come in insertion order, with no link back to the code each one maps to.
        return COURIER_MAPPING.keys.toList()
    }
}
