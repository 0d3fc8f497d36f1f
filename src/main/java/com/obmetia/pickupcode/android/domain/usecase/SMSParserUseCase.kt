/*
 * Turns the text of a Chinese parcel-notice SMS into PickupCode records or a flat string map by
 * regex matching. The text is first cleaned by preprocessMessage, which strips URLs, 【】/[] tags
 * and most punctuation. The PickupCode entry points then return nothing unless isPickupSMS finds a
 * keyword. Pickup codes come from the ordered PICKUP_CODE_RULES: the first valid hit when one code
 * is wanted, or every valid hit when several are. Courier, signature, tracking number and links
 * are read from the raw text, because cleaning deletes the brackets and URLs they depend on. The
 * class keeps no mutable state, and its only shared data are the immutable rule lists in the
 * companion object, so calls need no particular order.
 */
package com.obmetia.pickupcode.android.domain.usecase

import android.util.Log
import com.obmetia.pickupcode.android.domain.model.PickupCode

/**
 * 短信解析服务
 * 使用正则表达式从短信中提取取件码信息
 */
class SMSParserUseCase {

    /**
     * 解析短信内容，提取取件码信息
     */
    fun parseSMS(message: String, sender: String? = null): PickupCode? {
        // Cleaning comes first, so the keyword check and all later rules see the text without
        // links or 【】/[] tags. A keyword that appears only inside such a tag therefore does not
        // count.
        val cleaned = preprocessMessage(message)
        if (!isPickupSMS(cleaned)) return null

        // Null here means no rule produced a code that passed isValidPickupCode; unlike
        // parseMultipleSMS, no placeholder record is made.
        val codeStr = extractPickupCode(cleaned)
        if (codeStr == null) return null

        // The raw message is passed because extractCourier can fall back to the 【】 signature,
        // which the cleaned text no longer contains.
        val courier = extractCourier(message)
        val station = extractLocation(cleaned)
        val phone = extractPhoneNumber(cleaned)
        val deadline = extractDeadline(cleaned)

        // PickupCode fields not passed here, such as id and signature, take whatever defaults the
        // constructor declares.
        return PickupCode(
            code = codeStr,
            courier = courier,
            location = station,
            phoneNumber = phone,
            pickupMessage = cleaned,
            deadline = deadline,
            originalSMS = message
        )
    }

    /**
     * 解析包含多个取件码的短信
     */
    fun parseMultipleSMS(message: String, sender: String? = null): List<PickupCode> {
        val cleaned = preprocessMessage(message)
        // Same gate as parseSMS: an empty list means the message had none of the keywords, not
        // merely that it had no code.
        if (!isPickupSMS(cleaned)) return emptyList()

        // The raw text is passed on purpose: extractMultiplePickupCodes cleans it again itself and
        // needs the raw form only to collect mobile numbers for its phone-tail filter.
        val codes = extractMultiplePickupCodes(message)
        val courier = extractCourier(message)
        val station = extractLocation(cleaned)
        val phone = extractPhoneNumber(cleaned)
        val deadline = extractDeadline(cleaned)
        
        // 提取签名信息
        val signature = extractSignature(message)
        
        // 提取快递单号
        val trackingNumber = extractTrackingNumber(message)
        
        // 提取链接
        val links = extractLinks(message)
        // Only the first distinct link is kept on the records; extractLinks returns links in the
        // order they appear in the text.
        val firstLink = links.firstOrNull()
        
        // 如果没有找到取件码，仍然创建一个基础记录
        if (codes.isEmpty()) {
            // The message passed the keyword gate but no code survived, so a single record is
            // still returned with the literal code "无取件码". An empty location becomes "驿站地址", as in
            // the normal path.
            return listOf(
                PickupCode(
                    id = "${System.currentTimeMillis()}_0",
                    code = "无取件码",
                    courier = courier,
                    location = if (station.isNotEmpty()) station else "驿站地址",
                    dateAdded = System.currentTimeMillis(),
                    isCompleted = false,
                    phoneNumber = phone,
                    pickupMessage = cleaned,
                    deadline = deadline,
                    signature = signature,
                    trackingNumber = trackingNumber,
                    shortLink = firstLink,
                    originalSMS = message
                )
            )
        }

        // Each code becomes its own record sharing all other fields. The _0, _1 … index suffix
        // keeps ids distinct within one call even when several records read the same millisecond.
        return codes.mapIndexed { index, codeStr ->
            PickupCode(
                id = "${System.currentTimeMillis()}_$index",
                code = codeStr,
                courier = courier,
                location = if (station.isNotEmpty()) station else "驿站地址",
                dateAdded = System.currentTimeMillis(),
                isCompleted = false,
                phoneNumber = phone,
                pickupMessage = cleaned,
                deadline = deadline,
                signature = signature,
                trackingNumber = trackingNumber,
                shortLink = firstLink,
                originalSMS = message
            )
        }
    }

    /**
     * Plain substring test against SMS_INDICATORS, so any text containing 快递, 包裹 or 取件 passes and
     * an empty string fails. Lowercasing only affects Latin letters.
     */
    fun isPickupSMS(message: String): Boolean {
        val lowerMessage = message.lowercase()
        return SMS_INDICATORS.any { lowerMessage.contains(it) }
    }

    /**
     * 预处理短信
     */
    private fun preprocessMessage(message: String): String {
        // Every Log call in this class is wrapped so that a failing log call, such as one made
        // outside an Android runtime, cannot stop parsing.
        try { Log.d("SMSParser", "原始短信: $message") } catch (_: Exception) {}
        var cleaned = message
        
        // 1. 移除URL链接（包括短链接）
        val urlPatterns = listOf(
            "u\\.cainiao\\.com/[a-zA-Z0-9]+".toRegex(),           // 菜鸟短链接
            "[a-zA-Z0-9\\-]+\\.tb\\.cn/[a-zA-Z0-9\\-_]+".toRegex(), // 淘宝短链接
            "https?://[a-zA-Z0-9\\.-]+/[a-zA-Z0-9\\-_/\\?=&%#\\.]*".toRegex(), // 标准HTTP链接
            "[a-zA-Z0-9\\-]+\\.[a-zA-Z0-9\\-]+\\.[a-zA-Z]{2,4}/[a-zA-Z0-9\\-_/\\?=&%#\\.]*".toRegex(), // 域名链接
            "[a-zA-Z0-9\\-]+\\.(com|cn|net|org)/[a-zA-Z0-9\\-_/\\?=&%#\\.]+".toRegex() // 通用链接格式
        )
        
        // Patterns run in list order, and each replaces its hits with a space so the words on both
        // sides do not fuse; e.g. "详见u.cainiao.com/Ab12取件" becomes "详见 取件".
        urlPatterns.forEach { pattern ->
            cleaned = cleaned.replace(pattern, " ")
        }
        
        // 2. 移除方括号标识
        cleaned = "[【\\[].*?[】\\]]".toRegex().replace(cleaned, "")
        
        // 3. 移除多余的标点符号（保留必要的逗号和冒号）
        cleaned = "[^\\u4e00-\\u9fa5a-zA-Z0-9\\-,，:：*#()（）]".toRegex().replace(cleaned, " ")
        
        // 4. 合并多个空格
        cleaned = "\\s+".toRegex().replace(cleaned, " ")
        
        // After step 3, only CJK ideographs, ASCII letters and digits, hyphens, both comma and
        // colon widths, *, # and both parenthesis widths remain. Sentence marks such as 。, 、, ！
        // and ； reach the extraction rules as spaces, so "3-1-2001。请" is seen as "3-1-2001 请".
        val result = cleaned.trim()
        try { Log.d("SMSParser", "清理后短信: $result") } catch (_: Exception) {}
        return result
    }

    /**
     * 提取单个取件码
     */
    private fun extractPickupCode(message: String): String? {
        // The rules are tried in list order, and the first rule whose first match yields a valid
        // code wins, so the order of PICKUP_CODE_RULES is the priority. An 8-digit tail of a mobile
        // number is no code, as in extractMultiplePickupCodes.
        val phoneNumbers = "1[3-9]\\d{9}".toRegex().findAll(message).map { it.value }.toList()
        // Only the first match of each rule is examined: if that match fails validation, the whole
        // rule is skipped rather than its later matches. The suffix removals peel at most one of
        // each mark, in the order listed. Example: cleaned "取件码为 5-2-3011" misses the three
        // multi-code rules; the single "取件码为" rule then captures "5-2-3011", which has a digit and
        // hyphens and so is kept.
        return PICKUP_CODE_RULES
            .firstNotNullOfOrNull { pattern ->
                pattern.find(message)?.groupValues?.getOrNull(1)?.trim()
                    ?.removeSuffix("，")
                    ?.removeSuffix(",")
                    ?.removeSuffix("。")
                    ?.removeSuffix("；")
                    ?.removeSuffix(";")
                    ?.removeSuffix("、")
                    ?.trim()
                    ?.takeIf { isValidPickupCode(it) && !(it.length == 8 && phoneNumbers.any { p -> p.endsWith(it) }) }
            }
    }

    /**
     * 验证取件码是否有效
     */
    private fun isValidPickupCode(code: String): Boolean {
        // 基本验证
        val isValidLength = code.length in 2..15
        val hasDigit = code.any { it.isDigit() }
        // Both checks below compare the whole string. isCommonPrefixWord rejects only exact
        // equality with a listed word, and the date, time and phone patterns use matches, so
        // "13812345678" is rejected while "A13812345678" passes them.
        val isCommonPrefixWord = listOf("请", "取", "件", "凭", "收", "快递").contains(code)
        
        // 过滤掉日期、时间和电话号码格式
        val isDateFormat = listOf(
            "\\d{4}年".toRegex(),
            "\\d{1,2}月".toRegex(),
            "\\d{1,2}日".toRegex(),
            "\\d{11}".toRegex(), // 电话号码
            "1[3-9]\\d{9}".toRegex(), // 手机号
            "\\d{3,4}-\\d{7,8}".toRegex(), // 固定电话
            "\\d{1,2}:\\d{2}".toRegex() // 时间格式
        ).any { it.matches(code) }
        
        // 过滤掉链接格式中的字符串
        val isLinkLike = isLinkFormat(code)
        
        // 连字符分隔且每段均为非空的字母数字（如 12-3-4567）
        val isHyphenCode = code.contains("-") && code.split("-").all { 
            // Each hyphen-separated segment must be non-empty and made of letters or digits, so
            // "12-3-4567" qualifies while "12--3" or "-12" do not. Char.isLetter also accepts CJK
            // characters.
            it.isNotEmpty() && it.all { char -> char.isDigit() || char.isLetter() }
        }
        
        // Beyond the length range of 2 to 15, a code needs a digit, four or more characters, or
        // the hyphen form: "A1" and "ABCD" pass, "AB" fails. Letter-only words can pass here; the
        // multi-code path additionally drops letters-only parts longer than four in isLinkRelated.
        return isValidLength && !isCommonPrefixWord && 
               (hasDigit || code.length >= 4 || isHyphenCode) && 
               !isDateFormat && !isLinkLike
    }
    
    /**
     * 检查字符串是否像链接或URL的一部分
     */
    private fun isLinkFormat(text: String): Boolean {
        val urlIndicators = listOf(
            ".com", ".cn", ".net", ".org", ".gov", ".edu", 
            "://", "www.", "http", "https", 
            ".tb.cn", ".taobao.com", ".tmall.com", ".jd.com", ".suning.com", ".vip.com",
            ".cainiao.com", ".sf-express.com"
        )
        // 同时包含 / 和 _，这通常出现在链接中
        val hasPathSegment = text.contains("/") && text.contains("_")
        // 检查是否像域名片段 (如 xxx.com/yyy)
        val isDomainLike = "[a-zA-Z0-9\\-]+\\.[a-zA-Z]{2,4}/[a-zA-Z0-9\\-_]+".toRegex().containsMatchIn(text)
        
        // Besides the indicators, a slash together with an underscore, or a domain-like
        // "name.tld/path" such as "tb.cn/x1", also marks text as a link.
        return urlIndicators.any { text.lowercase().contains(it.lowercase()) } || hasPathSegment || isDomainLike
    }

    /**
     * 提取快递公司
     */
    private fun extractCourier(message: String): String {
        // 1. 优先找更有可能是快递公司的上下文
        val suffixes = listOf("快递", "速递", "物流", "速运")
        
        // bestMatch and minIndex are shared by both passes, and the courier whose name occurs
        // earliest in the message wins. Because the comparison is strict, a tie goes to the entry
        // listed first in COURIER_DETECTION_RULES, since mapOf keeps insertion order.
        var bestMatch: String? = null
        var minIndex = Int.MAX_VALUE

        // 先找带后缀的组合
        for ((courier, names) in COURIER_DETECTION_RULES) {
            // The first pass looks only for a name followed by a suffix. Example: in "中通快递已到菜鸟驿站"
            // the combination "中通快递" sits at index 0, so 中通 is chosen even though 菜鸟驿站 also
            // appears.
            for (suffix in suffixes) {
                for (name in names) {
                    val combined = name + suffix
                    // ignoreCase matching of short Latin names such as "SF", "JD" or "STO" also
                    // hits those letters inside longer words or numbers.
                    val index = message.indexOf(combined, ignoreCase = true)
                    if (index != -1 && index < minIndex) {
                        minIndex = index
                        bestMatch = courier
                    }
                }
            }
        }
        
        // 如果没找到带后缀的，找简单的关键词
        if (bestMatch == null) {
            // This pass runs only when no name+suffix combination was found, so minIndex is still
            // Int.MAX_VALUE and plain names are ranked purely by position.
            for ((courier, names) in COURIER_DETECTION_RULES) {
                for (name in names) {
                    val index = message.indexOf(name, ignoreCase = true)
                    if (index != -1 && index < minIndex) {
                        minIndex = index
                        bestMatch = courier
                    }
                }
            }
        }
        
        // 2. 如果还是没找到，利用签名信息（如【中通】）
        if (bestMatch == null) {
            // As a last resort, the first 【】 or [] tag is mapped to a courier. Branch order
            // decides when a tag names several couriers, and an unrecognised tag leaves bestMatch
            // null.
            extractSignature(message)?.let { sig ->
                bestMatch = when {
                    sig.contains("邮政") -> "邮政"
                    sig.contains("韵达") -> "韵达"
                    sig.contains("申通") -> "申通"
                    sig.contains("中通") -> "中通"
                    sig.contains("圆通") -> "圆通"
                    sig.contains("极兔") -> "极兔"
                    sig.contains("京东") -> "京东"
                    sig.contains("顺丰") || sig.contains("智能柜") -> "顺丰"
                    sig.contains("菜鸟快递") || sig.contains("菜鸟驿站") -> "菜鸟"
                    else -> bestMatch
                }
            }
        }

        // An empty string, not null, signals that no courier was found.
        return bestMatch ?: ""
    }

    /**
     * 提取驿站名称（取自签名信息）
     */
    private fun extractStationName(message: String): String {
        // The station name is simply the text of the first 【】 or [] tag, or empty if there is
        // none.
        return extractSignature(message) ?: ""
    }

    /**
     * 提取地点信息
     */
    private fun extractLocation(message: String): String {
        // The first pattern in LOCATION_PATTERNS order that matches decides the result, even if
        // cleanAddress then reduces it to empty; later patterns are not tried. Example: "您的包裹已到
        // XX驿站，请凭 3-2-1001 取件" fails "至(.+?)取件", and "已到(.+?)[,，。]" then yields "XX驿站".
        LOCATION_PATTERNS.forEach { pattern ->
            val match = pattern.find(message)
            if (match != null && match.groupValues.size > 1) {
                val matched = match.groupValues[1].trim()
                try { Log.d("SMSParser", "extractLocation 命中正则: ${pattern.pattern}, 提取内容: $matched") } catch (_: Exception) {}
                return cleanAddress(matched)
            }
        }
        return ""
    }
    
    /**
     * 清理地址中的冗余信息
     */
    private fun cleanAddress(address: String): String {
        // Removes embedded instructions: a "请凭取件码…取件" or "请凭…取" phrase, and everything from "，请"
        // or "。请" to the end. So "XX驿站，请尽快取件" becomes "XX驿站".
        var cleaned = address
        
        // 移除常见的冗余词汇
        val removePatterns = listOf(
            Regex("请凭取件码[\\d\\-]+取件"),
            Regex("请凭[\\d\\-]+取"),
            Regex("，请.*$"),
            Regex("。请.*$")
        )
        
        removePatterns.forEach { pattern ->
            cleaned = pattern.replace(cleaned, "")
        }
        
        return cleaned.trim()
    }

    /**
     * 提取联系电话
     */
    private fun extractPhoneNumber(message: String): String {
        // PHONE_PATTERNS order gives labelled mobiles priority, then any mobile, then hyphenated
        // landlines. The first hit is returned, and an empty string means none was found.
        PHONE_PATTERNS.forEach { pattern ->
            val match = pattern.find(message)
            if (match != null && match.groupValues.size > 1) {
                return match.groupValues[1].trim()
            }
        }
        return ""
    }
    
    /**
     * 提取手机号码
     */
    fun extractPhone(message: String): String? {
        // Returns the first run of 1, a digit 3–9 and nine more digits, with no boundary check, so
        // it can come from inside a longer digit string; null when absent. Unlike
        // extractPhoneNumber, it ignores landlines and labels.
        val phonePattern = Regex("1[3-9]\\d{9}")
        return phonePattern.find(message)?.value
    }

    /**
     * 提取取件截止时间
     */
    private fun extractDeadline(message: String): String {
        // The first matching DEADLINE_PATTERNS entry wins. "请在24小时内取件" gives "24小时" from the first
        // pattern, whose class excludes only the characters 取 and 件, and "3天内" gives "3天" from the
        // last.
        DEADLINE_PATTERNS.forEach { pattern ->
            val match = pattern.find(message)
            if (match != null && match.groupValues.size > 1) {
                return match.groupValues[1].trim()
            }
        }
        return ""
    }

    /**
     * 提取短信中的所有取件码信息
     */
    fun extractMultiplePickupCodes(message: String): List<String> {
        val codes = mutableListOf<String>()
        // The rules run on the cleaned text, but mobile numbers are collected from the raw
        // message, so numbers inside tags or links also count for the phone-tail filter.
        val cleanedMessage = preprocessMessage(message)

        // 提取所有11位手机号码（用于去重比较）
        val phoneNumbers = "1[3-9]\\d{9}".toRegex().findAll(message).map { it.value }.toList()

        // Unlike extractPickupCode, every rule and every match of each rule is harvested. Each
        // capture is then split, validated and de-duplicated, and codes keeps the first-seen order
        // in the result.
        PICKUP_CODE_RULES.forEach { pattern ->
            val matches = pattern.findAll(cleanedMessage)
            matches.forEach { match ->
                if (match.groupValues.size > 1) {
                    val codeStr = match.groupValues[1]

                    // 检查是否包含链接格式，如果是则跳过
                    if (isLinkFormat(codeStr)) {
                        try { Log.d("SMSParser", "跳过链接格式: $codeStr") } catch (_: Exception) {}
                        // This skips only the current match; the loop continues with the next
                        // match of the same rule.
                        return@forEach
                    }

                    // Splitting on commas, 、 and whitespace turns a multi-code capture such as
                    // "3-1-2001，3-1-2002" into one entry per code.
                    val parts = codeStr.split("[,，、\\s]+".toRegex()).map { it.trim() }.filter { it.isNotEmpty() }

                    // 过滤掉看起来像链接的分段
                    val validCodes = parts.filter {
                        !isLinkRelated(it)
                    }

                    validCodes.forEach { rawCode ->
                        val cleanCode = rawCode
                            .removeSuffix("，")
                            .removeSuffix(",")
                            .removeSuffix("。")
                            .removeSuffix("；")
                            .removeSuffix(";")
                            .removeSuffix("、")
                            .trim()

                        // The contains check keeps the list free of duplicates, since several
                        // rules usually capture the same code.
                        if (isValidPickupCode(cleanCode) && !codes.contains(cleanCode)) {
                            codes.add(cleanCode)
                        }
                    }
                }
            }
        }

        // 后处理：过滤作为更长取件码结尾的片段及手机号码尾部，含连字符的保留
        val finalCodes = codes.filter { code ->
            val isShortChunk = codes.any { other -> other != code && other.endsWith(code) && other.length > code.length }
            // Trace for cleaned "取件码为 3-1-2001，3-1-2002": the multi-code rules add both codes, and
            // the last, generic rule also picks up "2001" and "2002" from their tails. Those tails
            // end the longer codes, so they are dropped here. An 8-character code that ends a
            // mobile number in the message is dropped too.
            val isPhoneNumberChunk = code.length == 8 && phoneNumbers.any { it.endsWith(code) }
            
            val containsHyphen = code.contains("-")
            // A code containing a hyphen is kept even if it is a suffix of another code or a phone
            // tail. The comparison runs against the unfiltered list.
            !(isShortChunk || isPhoneNumberChunk) || containsHyphen
        }

        try { Log.d("SMSParser", "最终 codes: $finalCodes") } catch (_: Exception) {}
        return finalCodes
    }
    
    /**
     * 检查字符串是否与链接相关
     */
    private fun isLinkRelated(text: String): Boolean {
        // Each split part is tested in turn. A dot, slash or underscore marks it as link-related,
        // as does any listed word found as a case-insensitive substring (so "JD12345" or "VIP8"
        // are rejected). So do a letters-only part longer than four, such as "ABCDE", and a
        // letters-and-digits part longer than eight, such as "123456789".
        val linkIndicators = listOf("查看", "全部", "cainiao", "com", "www", "http", "https", "taobao", "tmall", "jd", "suning", "vip")
        
        // 检查是否包含点号、斜杠或下划线（可能是链接）
        if (text.contains(".") || text.contains("/") || text.contains("_")) {
            return true
        }
        
        // 检查是否包含链接指示词
        if (linkIndicators.any { text.lowercase().contains(it.lowercase()) }) {
            return true
        }
        
        // 检查是否是单个词汇（可能是URL的一部分）
        if (text.all { it.isLetter() } && text.length > 4) {
            return true
        }
        
        // 检查是否是随机字符串（可能是URL参数）
        if (text.length > 8 && text.all { it.isLetter() || it.isDigit() }) {
            return true
        }
        
        // 检查是否是地址中的字符（汉字和字母混合，可能是地址部分）
        val containsChinese = text.any { it.code in 0x4E00..0x9FFF }
        // Char.isLetter is also true for CJK ideographs, so containsLetter holds whenever
        // containsChinese does, and any part with such a character is treated as link-related.
        val containsLetter = text.any { it.isLetter() }
        if (containsChinese && containsLetter) {
            return true // 可能是地址的一部分
        }
        
        return false
    }

    /**
     * 提取物流签名信息
     * 以【】或[]包围
     */
    fun extractSignature(message: String): String? {
        // 匹配【】或[]中的内容
        val regex = Regex("【([^】]+)】|\\[([^\\]]+)\\]")
        // Only the first tag is considered, whichever bracket style occurs first; e.g. "【菜鸟驿站】…"
        // gives "菜鸟驿站". Tag text cannot contain its own closing bracket.
        val matchResult = regex.find(message)
        
        if (matchResult != null) {
            // 如果有捕获组，取第一个非空的捕获组
            if (matchResult.groupValues.size > 1 && matchResult.groupValues[1].isNotEmpty()) {
                // Kotlin's groupValues holds an empty string for a group that did not take part,
                // so group 1 is non-empty only for a 【】 match and group 2 only for a [] match.
                return matchResult.groupValues[1]
            }
            // 否则取第二个捕获组（[]形式）
            if (matchResult.groupValues.size > 2 && matchResult.groupValues[2].isNotEmpty()) {
                return matchResult.groupValues[2]
            }
        }
        
        // Both groups require at least one character, so null is returned only when the message
        // has no tag.
        return null
    }
    
    /**
     * 提取快递单号/运单号
     */
    fun extractTrackingNumber(message: String): String? {
        // 优先排除电话号码区域
        val phoneRegex = "1[3-9]\\d{9}".toRegex()
        // Mobile numbers are collected first so that candidates overlapping them can be rejected.
        val phones = phoneRegex.findAll(message).map { it.value }.toSet()
        
        // Patterns are tried in priority order, and within a pattern, matches are tried in text
        // order. The first surviving candidate is returned at once, so a later, more generic
        // pattern is reached only when every earlier one yields nothing usable.
        val patterns = listOf(
            // SF开头
            "SF\\d{12}".toRegex(RegexOption.IGNORE_CASE),
            // JD开头
            "JD\\d{13}".toRegex(RegexOption.IGNORE_CASE),
            "JDV\\d{12}".toRegex(RegexOption.IGNORE_CASE),
            "\\d{12}[A-Z]{2}\\d{4}".toRegex(),
            "\\d{10}[A-Z]{2}\\d{6}".toRegex(),
            "YT\\d{10,12}".toRegex(RegexOption.IGNORE_CASE),   // YT开头
            "\\d{12}[A-Z]\\d{3}".toRegex(),
            "STO\\d{12}".toRegex(RegexOption.IGNORE_CASE), // STO开头
            "[A-Z]{2}\\d{9}CN".toRegex(),      // 常见国际格式
            "[A-Z]{2}\\d{9}".toRegex(),         // 2字母+9数字
            "[A-Za-z]{1,3}\\d{10,15}".toRegex(),   // 通用格式 (1-3字母 + 10-15数字)
            "\\d{15,20}".toRegex()              // 纯数字格式
        )
        val pickupCodeLikePatterns = listOf(
            "[A-Za-z0-9\\-]{4,8}".toRegex(),
            "\\d{4,6}".toRegex()
        )
        
        for (pattern in patterns) {
            pattern.findAll(message).forEach { matchResult ->
                val number = matchResult.value
                
                // 排除在电话号码中的数字
                val isPartOfPhone = phones.any { phone -> 
                    phone == number || phone.contains(number) || number.contains(phone)
                }
                
                // Containment in either direction counts, so a candidate inside a mobile number,
                // or one that contains it, is dropped.
                if (isPartOfPhone) return@forEach
                
                // 排除明显不是单号的情况：
                // 1. 太短的字符串
                if (number.length < 8) return@forEach
                
                // 2. 如果紧跟在取件码关键字后面
                val isRelatedToPickupCode = "(?:取件码|提取码|密码|凭)[：: ]*${Regex.escape(number)}".toRegex()
                    .containsMatchIn(message)
                
                // Regex.escape makes the candidate a literal. The check looks for it right after
                // 取件码, 提取码, 密码 or 凭, with optional colons or spaces, anywhere in the message.
                if (isRelatedToPickupCode) return@forEach
                
                // 3. 如果紧跟在电话号码关键字后面
                val isRelatedToPhoneCode = "(?:电话|联系|咨询|询)[：: ]*${Regex.escape(number)}".toRegex()
                    .containsMatchIn(message)
                
                if (isRelatedToPhoneCode) return@forEach
                
                // This return leaves extractTrackingNumber itself, since forEach is inline.
                // Example: in "运单号SF123456789012", "SF\\d{12}" matches first and "SF123456789012"
                // is returned.
                return number
            }
        }
        
        return null
    }
    
    /**
     * 提取链接
     */
    fun extractLinks(message: String): List<String> {
        // Outer group 1 is the whole match. The first branch needs an http(s) scheme and a
        // non-empty path. The second takes any dotted host followed by a slash, with the path
        // optional, so "u.cainiao.com/AbC12" in "点击u.cainiao.com/AbC12查看" is found without a
        // scheme.
        val regex = "(https?://[a-zA-Z0-9\\.\\-]+/[a-zA-Z0-9\\-_/\\?=&%#\\.]+|[a-zA-Z0-9\\-]+(\\.[a-zA-Z0-9\\-]+)+/[a-zA-Z0-9\\-_/\\?=&%#\\.]*)".toRegex()
        val links = mutableListOf<String>()
        
        try { Log.d("SMSParser", "extractLinks 输入: $message") } catch (_: Exception) {}
        regex.findAll(message).forEach {
            val link = it.groupValues[1]
            try { Log.d("SMSParser", "extractLinks 命中: $link") } catch (_: Exception) {}
            // Duplicates are skipped while the first-seen order is kept.
            if (!links.contains(link)) {
                links.add(link)
            }
        }
        try { Log.d("SMSParser", "extractLinks 最终 links: $links") } catch (_: Exception) {}
        
        return links
    }
    
    /**
     * 确定短信类型
     */
    fun determineMessageType(message: String): String {
        // Branches are checked top to bottom, so a text containing 取件 is "pickup" even if it also
        // says 派送. "包裹" counts only together with "到", so "您的包裹已签收" falls through to "signed".
        return when {
            // 取件类
            message.contains("取件") || 
            message.contains("领取") ||
            (message.contains("到") && message.contains("包裹")) -> "pickup"
            
            // 派送类
            message.contains("派送") || 
            message.contains("派件") ||
            message.contains("配送") -> "delivery"
            
            // 签收类
            message.contains("已签收") ||
            message.contains("已送达") -> "signed"
            
            // 其他
            else -> "other"
        }
    }
    
    /**
     * 完整解析短信内容
     */
    fun parseCompleteSMS(message: String, sender: String? = null): Map<String, String> {
        // Unlike parseSMS, this runs without the isPickupSMS gate. A key is written only when its
        // value is non-empty, except type, message and originalSMS, which are always present.
        val result = mutableMapOf<String, String>()
        
        // 提取签名
        extractSignature(message)?.let { result["signature"] = it }
        
        // 确定类型
        result["type"] = determineMessageType(message)
        
        // 提取取件码
        extractPickupCode(preprocessMessage(message))?.let { result["code"] = it }
        
        // 提取多个取件码
        val codes = extractMultiplePickupCodes(message)
        // codes comes from extractMultiplePickupCodes while code comes from extractPickupCode, so
        // "code" is not necessarily the first entry of "codes".
        if (codes.isNotEmpty()) {
            result["codes"] = codes.joinToString(",")
        }
        
        // 提取快递公司
        val courier = extractCourier(message)
        if (courier.isNotEmpty()) {
            result["courier"] = courier
        }
        
        // 提取驿站名称
        val station = extractStationName(message)
        if (station.isNotEmpty()) {
            result["stationName"] = station
        }
        
        // 提取地址
        val address = extractLocation(message)
        // Location and phone are taken from the raw text here, whereas parseSMS uses the cleaned
        // text, so the two entry points can return different values for the same message.
        if (address.isNotEmpty()) {
            result["location"] = address
        }
        
        // 提取电话
        val phone = extractPhoneNumber(message)
        if (phone.isNotEmpty()) {
            result["phone"] = phone
        }
        
        // 提取快递单号
        extractTrackingNumber(message)?.let { result["trackingNumber"] = it }
        
        // 提取链接
        val links = extractLinks(message)
        // "links" holds all distinct links joined by commas, and "link" holds the first one.
        if (links.isNotEmpty()) {
            result["links"] = links.joinToString(",")
            result["link"] = links[0]
        }
        
        // 保存原始短信
        result["message"] = message
        // Both keys hold the same unmodified text.
        result["originalSMS"] = message

        return result
    }

    /**
     * The rule lists live here, so they are built once and shared by every instance. List order is
     * priority in PICKUP_CODE_RULES, LOCATION_PATTERNS, PHONE_PATTERNS and DEADLINE_PATTERNS,
     * because the single-value extractors stop at their first hit. The insertion order of
     * COURIER_DETECTION_RULES breaks position ties in extractCourier, and every pattern is read
     * through capture group 1.
     */
    companion object {
        /**
         * isPickupSMS matches these as substrings after lowercasing, so adding a word widens the
         * gate for both PickupCode entry points.
         */
        private val SMS_INDICATORS = listOf(
            "快递", "包裹", "取件"
        )

        /**
         * 取件码提取规则列表
         * 按优先级从高到低排列
         */
        private val PICKUP_CODE_RULES = listOf(
            // 最高优先级(0): 多个取件码（逗号分隔）
            Regex("取件码为\\s*([A-Za-z0-9\\-]+(?:[,，、\\s]+[A-Za-z0-9\\-]+)+)(?:[。，]|$)"),
            Regex("请凭\\s*([A-Za-z0-9\\-]+(?:[,，、\\s]+[A-Za-z0-9\\-]+)+)\\s*(?:到|前往|至|去|来|取件|领取|办理|使用|$)"),
            Regex("请凭提货号\\s*([A-Za-z0-9\\-]{4,15})\\s*(?:到|前往|至|去|来|取|领取|办理|使用|$)"),

            // 最高优先级(1): 明确标识"取件码为"
            Regex("取件码为\\s*([A-Za-z0-9\\-]{2,15})(?:[。，\\s]|$)"),

            // 最高优先级(1): "取件码为" 后面跟着冒号和编号
            Regex("取件码为[：:\\s]*([A-Za-z0-9\\-,，、 ]+)"),

            Regex("取件码([0-9A-Za-z\\-]+(?:[，、][0-9A-Za-z\\-]+)+)(?:[，。]|$)"),

            Regex("取件码(?:为|是|:|：)?\\s*([A-Za-z0-9\\-,，、 ]{6,100})"),

            // "尾号"格式
            // 例如: 尾号851包裹 -> 851
            Regex("(?:尾号|尾数)[：: ]*([0-9A-Za-z]{3,10})(?=(?:包裹|快递|取件|取货|驿站|站点|柜|自提|派件|配送|送达|领取|$|，|。|；|、))"),

            // 输入XXX取件
            Regex("输入\\s*([A-Za-z0-9\\-]{4,10})(?=(?:取件|取货|领取|核销|或|并|，|。|；|、|$))"),

            // 凭提货号格式
            Regex("凭提货号\\s*([A-Za-z0-9\\-]{4,10})(?:到|取)"),

            // 请凭 XXX 来取
            Regex("请凭\\s+([A-Za-z0-9\\-]{4,15})来取"),

            // 请报XXX取件
            Regex("请报([A-Za-z0-9\\-]{4,15})取件"),
            
            // 高优先级(2): 包含"报"取件码
            Regex("报([A-Za-z0-9\\-]{4,15})取件"),

            // 特殊格式：带1-4位字母数字前缀的连字符组合
            // 例如：凭C2-1-2326 → C2-1-2326；凭ZA-7-318 → ZA-7-318；凭K-1-0132 → K-1-0132
            // 不会误匹配普通英文单词，因为普通单词不含连字符
            Regex("凭\\s*([A-Za-z0-9]{1,4}(?:-[A-Za-z0-9]{1,6})+)"),

            // 其他常见中文格式
            Regex("[\"'*#\\(\\)\\[\\]]([A-Za-z0-9\\-]{4,10})[\"'*#)\\]]"),
            Regex("码[：: ]*([A-Za-z0-9\\-]{4,10})"),
            Regex("凭提货码[为是:： ]*([A-Za-z0-9\\-]{4,10})"),
            Regex("凭提货码[\"'*#\\(\\)\\[\\]【】]{0,1}([A-Za-z0-9\\-]{4,10})[\"'*#\\)\\]】]{0,1}"),
            Regex("凭(?:取件码)?([A-Za-z0-9\\-]{4,10})"),
            Regex("提货码[为是:： ]*([A-Za-z0-9\\-]{4,10})"),
            Regex("提货码[\"'*#\\(\\)\\[\\]【】]{0,1}([A-Za-z0-9\\-]{4,10})[\"'*#\\)\\]】]{0,1}"),

            // 英文格式
            Regex("Pick[- ]?up code[为是:： ]*([A-Za-z0-9\\-]{4,10})"),

            // 密码/开柜码
            Regex("(?:密码|开柜码|柜机密码)[：: ]*([A-Za-z0-9\\-]{4,10})"),
            Regex("(?:PIN|CODE)[：: ]*([A-Za-z0-9]{4,8})"),

            // 包含"-"的短信
            Regex("取件码(?:码|密码|提货码|取货码|凭码|凭)[：: ]*\\s*([0-9]{2,6}-[0-9]{2,6})"),

            // 通用"取件码"格式
            Regex("取件码[：: ]*([A-Za-z0-9\\-]{4,10})"),
            Regex("编号[：: ]*([A-Za-z0-9\\-]{4,10})"),
            Regex("提取码[：: ]*([A-Za-z0-9\\-]{4,10})"),

            // 通用优先级较低的格式
            Regex("\\[([A-Za-z0-9\\-]{4,10})\\]"),
            Regex("【([A-Za-z0-9\\-]{4,10})】"),
            Regex("\\(([A-Za-z0-9\\-]{4,10})\\)"),
            Regex("（([A-Za-z0-9\\-]{4,10})）"),

            // 基础匹配(较低优先级)
            Regex("([A-Za-z0-9]{4,8})(?=\\s|$|，|。|！|取件|到达|送达)")
        )
        
        /**
         * 地址/驿站提取规则列表
         */
        private val LOCATION_PATTERNS = listOf(
            Regex("至(.+?)取件"),
            Regex("已到(.+?)[,，。]"),
            Regex("到(.+?)取"),
            Regex("到(.*?)(领取|取件|取货|取包裹)"),
            // 在...店/站点/驿站
            Regex("在(.*?店|.*?站点|.*?驿站)"),
            // 取包裹相关
            Regex("代收点(.+?)，"),
            Regex("到(.+?)取.{0,2}包裹"),
            Regex("到(.+?)领取"),
            Regex("到(.+?)取件"),
            Regex("到(.+?)取货"),
            // 提取"取件地址："等后面的内容
            Regex("取件地址[:： ]*([\\u4e00-\\u9fa5A-Za-z0-9\\-—_·（）()【】\\[\\] ]+)"),
            Regex("取货地点[:： ]*([\\u4e00-\\u9fa5A-Za-z0-9\\-—_·（）()【】\\[\\] ]+)"),
            Regex("取件点[:： ]*([\\u4e00-\\u9fa5A-Za-z0-9\\-—_·（）()【】\\[\\] ]+)"),
            Regex("取货点[:： ]*([\\u4e00-\\u9fa5A-Za-z0-9\\-—_·（）()【】\\[\\] ]+)"),
            Regex("取件地[:： ]*([\\u4e00-\\u9fa5A-Za-z0-9\\-—_·（）()【】\\[\\] ]+)"),
            Regex("取货地[:： ]*([\\u4e00-\\u9fa5A-Za-z0-9\\-—_·（）()【】\\[\\] ]+)"),
            // 提取"已到达【...】"中的内容
            Regex("已到达?[【\\[](.*?)[】\\]]"),

            // 地址提取规则（支持括号内的内容）
            Regex(
                "在([\\u4e00-\\u9fa5A-Za-z0-9\\-—_·（）()【】\\[\\] ]+?)(?:店|站|点|柜)"
            ),
            Regex(
                "代收点([\\u4e00-\\u9fa5A-Za-z0-9\\-—_·（）()【】\\[\\] ]+?)[,，。]"
            ),
            Regex(
                "已暂存([\\u4e00-\\u9fa5A-Za-z0-9\\-—_·（）()【】\\[\\] ]+?)[,，。]"
            ),
            Regex(
                "暂存([\\u4e00-\\u9fa5A-Za-z0-9\\-—_·（）()【】\\[\\] ]+?)[,，。]"
            ),
            Regex(
                "您的包裹在([\\u4e00-\\u9fa5A-Za-z0-9\\-—_·（）()【】\\[\\] ]+?)[,，。]"
            ),

            Regex("请到([\\u4e00-\\u9fa5A-Za-z0-9\\-—_·（）()【】\\[\\] ]+?)自提"),
            Regex("送至([\\u4e00-\\u9fa5A-Za-z0-9\\-—_·（）()【】\\[\\] ]+?)[,，。]"),
            Regex("存放在([\\u4e00-\\u9fa5A-Za-z0-9\\-—_·（）()【】\\[\\] ]+?)[,，。]"),
            Regex("已存放([\\u4e00-\\u9fa5A-Za-z0-9\\-—_·（）()【】\\[\\] ]+?)[,，。]"),
            Regex("包裹已存放(.+?)[,，。]"),
            Regex("请至(.+?)(领取|自提|自提点)"),
            Regex("请到(.+?)自提点"),
            Regex("已放入(.+?)[,，。]"),
            Regex("可在(.+?)(领取|自提)"),
            // 请前往...取件
            Regex("请前往(.+?)取件"),
            Regex("快递柜([\\u4e00-\\u9fa5A-Za-z0-9\\-]+)"),
            Regex("驿站([\\u4e00-\\u9fa5A-Za-z0-9\\-]+)"),

            // 请凭码到...取件
            Regex("请凭码到(.+?)取件")
        )
        
        /**
         * 电话号码提取规则
         */
        private val PHONE_PATTERNS = listOf(
            // 明确标识的电话号码 (最高优先级)
            Regex("(?:联系|咨询|电话)[：: ]*(1[3-9]\\d{9})"),
            Regex("(1[3-9]\\d{9})"),
            Regex("(\\d{3}-\\d{8}|\\d{4}-\\d{7})")
        )
        
        /**
         * 截止时间提取规则
         */
        private val DEADLINE_PATTERNS = listOf(
            Regex("请在([^取件]*?)(?:内|前)取件"),
            Regex("(?:有效期|保存期)[：: ]*([^，。！]{3,15})"),
            Regex("(\\d+(?:小时|天|日))(?:内|前)")
        )
        
        /**
         * 物流公司识别规则
         * 支持多种命名变体的匹配
         */
        private val COURIER_DETECTION_RULES = mapOf(
            "菜鸟" to listOf("菜鸟快递", "菜鸟驿站", "cainiao", "淘宝"),
            "顺丰" to listOf("顺丰", "SF", "丰巢", "智能柜", "顺丰速运"),
            "中通" to listOf("中通", "ZTO", "中通快递", "中通速递"),
            "圆通" to listOf("圆通", "YTO", "圆通速递", "圆通快递"),
            "韵达" to listOf("韵达", "YUNDA", "韵达速递", "韵达快递"),
            "申通" to listOf("申通", "STO", "申通快递", "申通速递"),
            "百世" to listOf("百世", "BEST", "百世快递", "百世快运", "百世汇通"),
            "德邦" to listOf("德邦", "DEPPON", "德邦快递", "德邦物流"),
            "京东" to listOf("京东", "JD", "京东快递", "京东物流"),
            "邮政" to listOf("邮政", "EMS", "中国邮政", "邮政快递", "邮政速递"),
            "极兔" to listOf("极兔", "J&T", "极兔速递", "极兔快递"),
            "天天" to listOf("天天快递", "天天速递"),
            "宅急送" to listOf("宅急送"),
            "国通" to listOf("国通", "国通快递"),
            "优速" to listOf("优速", "优速快递", "优速物流"),
            "速尔" to listOf("速尔", "速尔快递"),
            "安能" to listOf("安能", "安能物流"),
            "跨越" to listOf("跨越", "跨越速运"),
            "联邦" to listOf("联邦", "FedEx", "联邦快递"),
            "UPS" to listOf("UPS", "UPS快递"),
            "DHL" to listOf("DHL", "DHL快递"),
            "TNT" to listOf("TNT", "TNT快递"),
            "全峰" to listOf("全峰", "全峰快递"),
            "如风达" to listOf("如风达"),
            "快捷" to listOf("快捷", "快捷快递"),
            "中铁" to listOf("中铁", "中铁快运"),
            "佳吉" to listOf("佳吉", "佳吉快运"),
            "龙邦" to listOf("龙邦", "龙邦快递"),
            "民航" to listOf("民航", "民航快递"),
            "远成" to listOf("远成", "远成快运"),
            "信丰" to listOf("信丰", "信丰物流"),
            "城际" to listOf("城际", "城际快递"),
            "一邦" to listOf("一邦", "一邦速递"),
            "新邦" to listOf("新邦", "新邦物流"),
            "亚风" to listOf("亚风", "亚风快递"),
            "星晨" to listOf("星晨", "星晨急便"),
            "穗佳" to listOf("穗佳", "穗佳物流"),
            "快行线" to listOf("快行线"),
            "飞康达" to listOf("飞康达"),
            "越丰" to listOf("越丰", "越丰物流"),
            "芝麻开门" to listOf("芝麻开门"),
            "门对门" to listOf("门对门"),
            "红马" to listOf("红马", "红马甲"),
            "黑猫" to listOf("黑猫", "黑猫宅急便"),
            "晟邦" to listOf("晟邦"),
            "万象" to listOf("万象", "万象物流"),
            "华强" to listOf("华强", "华强物流"),
            "飞豹" to listOf("飞豹", "飞豹快递"),
            "增益" to listOf("增益", "增益快递"),
            "能达" to listOf("能达", "能达速递"),
            "品骏" to listOf("品骏", "品骏快递")
        )
    }
}
