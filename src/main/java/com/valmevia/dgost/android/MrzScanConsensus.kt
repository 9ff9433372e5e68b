/*
 * Accepts a stream of parsed readings and returns one only after the same identity has been seen
 * enough times. Each reading is keyed by format, document number, raw birth and expiry dates, and
 * nationality. For each key it counts sightings and keeps the reading with the most letters in its
 * name fields. At most 12 keys are kept, in insertion order.
 */
package com.valmevia.dgost.android

class MrzScanConsensus(
    private val requiredMatches: Int = 2
) {
    private data class Match(var bestResult: MrzResult, var count: Int)

    private val matches = linkedMapOf<String, Match>()
    var bestMatchCount = 0
        private set

    fun offer(result: MrzResult): MrzResult? {
        // Readings that fail any check or have a blank surname are ignored and are not counted.
        if (!result.allChecksValid || result.surname.isBlank()) return null

        val key = listOf(
            result.format.name,
            result.documentNumber,
            result.dateOfBirth.raw,
            result.dateOfExpiry.raw,
            result.nationality
        ).joinToString("|")

        val match = matches[key]
        val count = (match?.count ?: 0) + 1
        // On a tie the stored reading wins, because maxBy returns the first maximum.
        val best = listOfNotNull(match?.bestResult, result).maxBy(::readableIdentityScore)
        matches[key] = Match(best, count)
        // This is the highest count any key has reached, and it is not lowered when that key is
        // evicted.
        bestMatchCount = maxOf(bestMatchCount, count)
        // Keep only the most recent candidate identities; drop the oldest one.
        if (matches.size > 12) {
            // Re-putting an existing key keeps its first insertion position, so the key evicted is
            // the earliest first seen, not the least recently seen.
            matches.remove(matches.keys.first())
        }

        // With the default of 2, the first sighting returns null, the second returns the best
        // reading, and later sightings keep returning it.
        return best.takeIf { count >= requiredMatches }
    }

    /**
     * Example: surname NOVAK, given names ANA and country SVN score 15+6+3=24.
     */
    private fun readableIdentityScore(result: MrzResult): Int =
        3 * result.surname.count(Char::isLetter) +
            2 * result.givenNames.count(Char::isLetter) +
            result.issuingCountry.count(Char::isLetter)
}
