/*
 * Lowercases a word and title-cases its first character, so "hELLO" becomes "Hello"; an empty word
 * comes back empty.
 */
package com.example.epayslip

object FieldNameWordFormatter : (String) -> CharSequence {
    override fun invoke(word: String): CharSequence {
        val lower = word.lowercase()
        if (lower.isEmpty()) return lower
        val first = lower[0]
        val upperFirst = if (first.isLowerCase()) first.titlecase() else first.toString()
        val rest = lower.substring(1)
        return upperFirst + rest
    }
}
