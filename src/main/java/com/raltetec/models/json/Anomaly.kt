/*
 * Holds one fault entry that Gson decodes from JSON, with each property bound to a hyphenated key
 * through SerializedName, and returns its two text fields in a requested language. The two lookup
 * methods take a two-letter language code and pick the matching text1 or text2 field. Any code
 * they do not list falls back to the English field.
 */
package com.raltetec.models.json

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these properties by reflection, so a key that is missing from the JSON can leave its
 * property null even though the Kotlin type is non-null. Adding a language means adding both a
 * text1-xx and a text2-xx property, plus a branch in each lookup method.
 */
data class Anomaly(
    @SerializedName("color1")
    val color1: String,
    @SerializedName("color2")
    val color2: String,
    @SerializedName("fault-code")
    val faultCode: Int,
    @SerializedName("text1-bg")
    val text1Bg: String,
    @SerializedName("text1-cs")
    val text1Cs: String,
    @SerializedName("text1-de")
    val text1De: String,
    @SerializedName("text1-el")
    val text1El: String,
    @SerializedName("text1-en")
    val text1En: String,
    @SerializedName("text1-es")
    val text1Es: String,
    @SerializedName("text1-fr")
    val text1Fr: String,
    @SerializedName("text1-hu")
    val text1Hu: String,
    @SerializedName("text1-it")
    val text1It: String,
    @SerializedName("text1-nl")
    val text1Nl: String,
    @SerializedName("text1-pl")
    val text1Pl: String,
    @SerializedName("text1-pt")
    val text1Pt: String,
    @SerializedName("text1-ro")
    val text1Ro: String,
    @SerializedName("text1-ru")
    val text1Ru: String,
    @SerializedName("text1-sk")
    val text1Sk: String,
    @SerializedName("text1-sl")
    val text1Sl: String,
    @SerializedName("text1-tr")
    val text1Tr: String,
    @SerializedName("text1-zh")
    val text1Zh: String,
    @SerializedName("text2-bg")
    val text2Bg: String,
    @SerializedName("text2-cs")
    val text2Cs: String,
    @SerializedName("text2-de")
    val text2De: String,
    @SerializedName("text2-el")
    val text2El: String,
    @SerializedName("text2-en")
    val text2En: String,
    @SerializedName("text2-es")
    val text2Es: String,
    @SerializedName("text2-fr")
    val text2Fr: String,
    @SerializedName("text2-hu")
    val text2Hu: String,
    @SerializedName("text2-it")
    val text2It: String,
    @SerializedName("text2-nl")
    val text2Nl: String,
    @SerializedName("text2-pl")
    val text2Pl: String,
    @SerializedName("text2-pt")
    val text2Pt: String,
    @SerializedName("text2-ro")
    val text2Ro: String,
    @SerializedName("text2-ru")
    val text2Ru: String,
    @SerializedName("text2-sk")
    val text2Sk: String,
    @SerializedName("text2-sl")
    val text2Sl: String,
    @SerializedName("text2-tr")
    val text2Tr: String,
    @SerializedName("text2-zh")
    val text2Zh: String
) {
    // Matching is exact and case-sensitive, and the code is not parsed. For example, "de" returns
    // text1De, but "DE" or "de-AT" falls through to else and returns text1En. An explicit "en"
    // returns the same value as any unknown code.
    fun getTitleLocalizedMessage(language: String): String {
        return when (language) {
            "bg" -> text1Bg
            "cs" -> text1Cs
            "de" -> text1De
            "el" -> text1El
            "en" -> text1En
            "es" -> text1Es
            "fr" -> text1Fr
            "hu" -> text1Hu
            "it" -> text1It
            "nl" -> text1Nl
            "pl" -> text1Pl
            "pt" -> text1Pt
            "ro" -> text1Ro
            "ru" -> text1Ru
            "sk" -> text1Sk
            "sl" -> text1Sl
            "tr" -> text1Tr
            "zh" -> text1Zh
            else -> text1En
        }
    }

    // Uses the same code list and English fallback as getTitleLocalizedMessage, but reads the
    // text2 properties. Keep both lists in step so a language never resolves to its own title
    // alongside an English description.
    fun getDescriptionLocalizedMessage(language: String): String {
        return when (language) {
            "bg" -> text2Bg
            "cs" -> text2Cs
            "de" -> text2De
            "el" -> text2El
            "en" -> text2En
            "es" -> text2Es
            "fr" -> text2Fr
            "hu" -> text2Hu
            "it" -> text2It
            "nl" -> text2Nl
            "pl" -> text2Pl
            "pt" -> text2Pt
            "ro" -> text2Ro
            "ru" -> text2Ru
            "sk" -> text2Sk
            "sl" -> text2Sl
            "tr" -> text2Tr
            "zh" -> text2Zh
            else -> text2En
        }
    }
}
