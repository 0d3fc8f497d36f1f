/*
 * Lets Gson read loosely typed JSON into Booleans and write them back as JSON booleans; reading
 * checks boolean, then number, then string forms, and anything unrecognised becomes false instead
 * of failing.
 */
package com.obmetia.pickupcode.android.data.remote.adapter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

/**
 * 自定义 Boolean 类型适配器
 * 
 * 功能：
 * - 反序列化：支持将 0/1 或 "true"/"false" 转换为 Boolean
 * - 序列化：将 Boolean 转换为 JSON 布尔值
 * 
 */
class BooleanTypeAdapter : JsonSerializer<Boolean>, JsonDeserializer<Boolean> {
    
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Boolean {
        // A missing value or JSON null reads as false.
        if (json == null || json.isJsonNull) {
            return false
        }
        
        // An object or array makes asJsonPrimitive throw.
        val primitive = json.asJsonPrimitive
        
        // Any nonzero number, such as 2, is true.
        return when {
            // 处理布尔值
            primitive.isBoolean -> primitive.asBoolean
            
            // 处理数字（0/1）
            primitive.isNumber -> primitive.asInt != 0
            
            // 处理字符串
            primitive.isString -> {
                val str = primitive.asString.trim()
                // After trimming and the case-insensitive true/false checks, empty text is false
                // and other text is parsed as an integer: "1" is true, while "yes" or "1.5" give
                // false.
                when {
                    str.equals("true", ignoreCase = true) -> true
                    str.equals("false", ignoreCase = true) -> false
                    str.isEmpty() -> false
                    else -> {
                        // 尝试解析为数字
                        str.toIntOrNull()?.let { it != 0 } ?: false
                    }
                }
            }
            
            else -> false
        }
    }
    
    override fun serialize(
        src: Boolean?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        // A null input is written as false, not as JSON null.
        return JsonPrimitive(src ?: false)
    }
}
