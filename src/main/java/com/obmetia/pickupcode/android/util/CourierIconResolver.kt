/*
 * Maps a courier display name to a drawable resource id. Null, blank and unrecognised names all
 * get the default icon. Matching is exact after trimming, so a known name with extra characters
 * added falls through to the default.
 */
package com.obmetia.pickupcode.android.util

import com.obmetia.pickupcode.android.R

object CourierIconResolver {
    fun resolve(courierName: String?): Int {
        // Trimming means " 顺丰 " still matches, and null becomes an empty string.
        val name = courierName?.trim().orEmpty()
        if (name.isEmpty()) return R.drawable.ic_courier_default
        // Most branches accept both a full name and a short form. ignoreCase only affects Latin
        // letters, so "ems" matches the EMS icon.
        return when {
            name.equals("菜鸟驿站", ignoreCase = true) || name.equals("菜鸟", ignoreCase = true) -> R.drawable.ic_courier_cainiao
            name.equals("顺丰速运", ignoreCase = true) || name.equals("顺丰", ignoreCase = true) -> R.drawable.ic_courier_shunfeng
            name.equals("京东快递", ignoreCase = true) || name.equals("京东", ignoreCase = true) -> R.drawable.ic_courier_jingdong
            name.equals("丰巢", ignoreCase = true) -> R.drawable.ic_courier_fengchao
            name.equals("圆通速递", ignoreCase = true) || name.equals("圆通", ignoreCase = true) -> R.drawable.ic_courier_yuantong
            name.equals("中通快递", ignoreCase = true) || name.equals("中通", ignoreCase = true) -> R.drawable.ic_courier_zhongtong
            name.equals("申通快递", ignoreCase = true) || name.equals("申通", ignoreCase = true) -> R.drawable.ic_courier_shentong
            name.equals("韵达速递", ignoreCase = true) || name.equals("韵达", ignoreCase = true) -> R.drawable.ic_courier_yunda
            name.equals("邮政EMS", ignoreCase = true) || name.equals("EMS", ignoreCase = true) || name.equals("中国邮政", ignoreCase = true) -> R.drawable.ic_courier_ems
            name.equals("极兔速递", ignoreCase = true) || name.equals("极兔", ignoreCase = true) -> R.drawable.ic_courier_jitu
            else -> R.drawable.ic_courier_default
        }
    }
}
