/*
 * Runs SMSParserUseCase on sample courier SMS. It checks one code per message with its courier,
 * station, phone and short link, several codes sharing one station, a placeholder code for a
 * courier SMS without one, nothing for unrelated text, and a mobile number that is never taken as
 * a code.
 */
package com.obmetia.pickupcode.android.domain.usecase

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SMSParserUseCaseTest {
    private val parser = SMSParserUseCase()

    @Test
    fun oneCodePerCourierWithItsStationPhoneAndLink() {
        // The courier must come out as the short name without its suffix, the location as the
        // station name, and the 11-digit number as the phone.
        val zto = parser.parseMultipleSMS("【中通快递】您的包裹已到幸福小区菜鸟驿站，请凭取件码3-2-1234取件，有疑问请联系13812345678。").single()
        assertEquals(listOf("3-2-1234", "中通", "幸福小区菜鸟驿站", "13812345678"), listOf(zto.code, zto.courier, zto.location, zto.phoneNumber))
        // Here the signature in brackets differs from the courier named in the body, and each must
        // land in its own field.
        val sf = parser.parseMultipleSMS("【丰巢】您的顺丰快递已放入科技园丰巢柜，取件码87654321，请尽快取件。").single()
        assertEquals(listOf("87654321", "顺丰", "丰巢"), listOf(sf.code, sf.courier, sf.signature))
        val yd = parser.parseMultipleSMS("【韵达快递】您的包裹已到学府路韵达驿站，请凭5-6-7890来取件，查看详情 u.cainiao.com/AbC123").single()
        assertEquals(listOf("5-6-7890", "韵达", "u.cainiao.com/AbC123"), listOf(yd.code, yd.courier, yd.shortLink))
    }

    @Test
    fun severalCodesShareTheStation() {
        // Three comma-separated codes after one station give three results that share that
        // location.
        val codes = parser.parseMultipleSMS("【兔喜生活】您有3个包裹已到阳光花园兔喜超市，取件码为12-1-3001，12-1-3002，12-1-3003。")
        assertEquals(listOf("12-1-3001", "12-1-3002", "12-1-3003"), codes.map { it.code })
        assertEquals(setOf("阳光花园兔喜超市"), codes.map { it.location }.toSet())
    }

    @Test
    fun noCodeGivesAPlaceholderAndOtherTextNothing() {
        // A courier-signed SMS with no code yields one result holding the placeholder; plain chat
        // text yields an empty list.
        assertEquals("无取件码", parser.parseMultipleSMS("【京东】您的快递正在派送中，请保持电话畅通。").single().code)
        assertTrue(parser.parseMultipleSMS("今晚一起吃饭吗？").isEmpty())
    }

    @Test
    fun aMobileNumbersTailIsNoCodeForOneOrSeveralCodes() {
        // The only long digit run is an 11-digit mobile number. parseSMS returns null and
        // parseMultipleSMS falls back to the placeholder, while a real code beside the same number
        // still wins.
        val sms = "【中通快递】您的包裹已到达，请联系快递员13956781234 取件"
        assertNull(parser.parseSMS(sms))
        assertEquals("无取件码", parser.parseMultipleSMS(sms).single().code)
        assertEquals("3-2-1234", parser.parseSMS("【中通快递】请凭取件码3-2-1234取件，有疑问请联系13812345678。")?.code)
    }
}
