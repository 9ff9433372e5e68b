/*
 * Turns raw OCR lines into fixed-width MRZ candidate blocks. Every line is normalized to A-Z, 0-9
 * and '<'. Lines that look like header or data rows are then paired at 44 or 36 columns, or
 * grouped in threes at 30. Each chosen line is cropped, padded or given re-inserted fillers to
 * reach the exact width. All variant combinations are emitted in 44, 36, then 30 order, with
 * duplicates removed, for the parser to try.
 */
package com.valmevia.dgost.android

object MrzLineFinder {
    private val disallowed = Regex("[^A-Z0-9<]")

    /**
     * Guillemets become two fillers so a '<<' read as one glyph keeps its width. Uppercasing runs
     * before the filter so lowercase letters survive, e.g. "p<utoe" gives "P<UTOE".
     */
    fun normalize(line: String): String {
        return line
            .replace("«", "<<")
            .replace("»", "<<")
            .replace('‹', '<')
            .replace('›', '<')
            .replace('>', '<')
            .uppercase()
            .replace(" ", "")
            .replace(disallowed, "")
    }

    /**
     * Generation order makes a 44-column pair win over 36- and 30-column blocks; returns null when
     * nothing matches.
     */
    fun findCandidateBlock(rawLines: List<String>): List<String>? =
        findCandidateBlocks(rawLines).firstOrNull()

    fun findCandidateBlocks(rawLines: List<String>): List<List<String>> {
        val lines = rawLines.map(::normalize)
        // distinct() keeps first occurrences, so the width priority survives deduplication.
        return buildList {
            addTwoLineCandidates(lines, 44, this)
            addTwoLineCandidates(lines, 36, this)
            addTd1Candidates(lines, this)
        }.distinct()
    }

    private fun addTwoLineCandidates(
        lines: List<String>,
        targetLength: Int,
        candidates: MutableList<List<String>>,
    ) {
        val headers = lines.withIndex().filter { (_, line) ->
            isPlausibleHeader(line, targetLength)
        }
        val dataLines = lines.withIndex().filter { (_, line) ->
            isPlausibleData(line, targetLength)
        }

        for (header in headers) {
            for (data in dataLines) {
                // The header and data filters may accept the same line, so a line is not paired
                // with itself, but two different lines are tried in both roles.
                if (header.index == data.index) continue
                val headerVariants = fitHeaderVariants(header.value, targetLength)
                // Column 28 is where filler re-insertion may start in both the 44- and 36-column
                // data line.
                val dataVariants = fitDataVariants(data.value, targetLength, 28)
                for (headerVariant in headerVariants) {
                    for (dataVariant in dataVariants) {
                        // Counts multiply, e.g. a 46-character header (3 crops) with a
                        // 43-character data line gives up to 3 x 16 pairs.
                        candidates.add(listOf(headerVariant, dataVariant))
                    }
                }
            }
        }
    }

    private fun addTd1Candidates(lines: List<String>, candidates: MutableList<List<String>>) {
        val firstLines = lines.withIndex().filter { (_, line) ->
            line.length in 15..34 &&
                line.firstOrNull()?.let { it in "IAC" } == true &&
                line.count(Char::isDigit) >= 4
        }
        val dataLines = lines.withIndex().filter { (_, line) ->
            isPlausibleData(line, 30)
        }
        val names = lines.withIndex().filter { (_, line) ->
            line.length in 5..34 &&
                line.count(Char::isLetter) >= 3 &&
                line.contains('<')
        }

        for (first in firstLines) {
            for (data in dataLines) {
                if (first.index == data.index) continue
                for (name in names) {
                    if (name.index == first.index || name.index == data.index) continue
                    // 15 and 18 bound where fillers may be re-inserted in the first two lines; the
                    // name line is only cropped or padded.
                    val firstVariants = fitDataVariants(first.value, 30, 15)
                    val dataVariants = fitDataVariants(data.value, 30, 18)
                    val nameVariants = fitHeaderVariants(name.value, 30)
                    for (firstVariant in firstVariants) {
                        for (dataVariant in dataVariants) {
                            for (nameVariant in nameVariants) {
                                candidates.add(listOf(firstVariant, dataVariant, nameVariant))
                            }
                        }
                    }
                }
            }
        }
    }

    private fun isPlausibleHeader(line: String, targetLength: Int): Boolean {
        // Lengths from 12 up to four over the width are kept for later padding or cropping. The
        // type letter may sit anywhere in the first five characters, so leading junk is tolerated.
        if (line.length !in 12..(targetLength + 4)) return false
        val letters = line.count(Char::isLetter)
        val angles = line.count { it == '<' }
        if (letters < 5 || angles == 0) return false
        val prefix = line.take(5)
        return when (targetLength) {
            44 -> prefix.contains('P')
            36 -> prefix.any { it in "IACV" }
            else -> false
        }
    }

    private fun isPlausibleData(line: String, targetLength: Int): Boolean {
        // At least ten digits and two letters separate a data row from a name row, which is mostly
        // letters and fillers.
        if (line.length !in (targetLength - 4)..(targetLength + 4)) return false
        return line.count(Char::isDigit) >= 10 && line.count(Char::isLetter) >= 2
    }

    private fun fitHeaderVariants(line: String, targetLength: Int): List<String> {
        return when {
            line.length == targetLength -> listOf(line)
            // Every window is produced, e.g. offsets 0, 1 and 2 for a 46-character line, since the
            // extra characters may be at either end.
            line.length > targetLength -> (0..line.length - targetLength).map { offset ->
                line.substring(offset, offset + targetLength)
            }
            else -> listOf(line.padEnd(targetLength, '<'))
        }
    }

    private fun fitDataVariants(
        line: String,
        targetLength: Int,
        optionalStart: Int,
    ): List<String> {
        return when {
            line.length == targetLength -> listOf(line)
            line.length > targetLength -> (0..line.length - targetLength).map { offset ->
                line.substring(offset, offset + targetLength)
            }
            // One or two missing characters: try re-inserting filler '<' in the optional-data area.
            targetLength - line.length in 1..2 -> {
                // Insertions start at the first filler at or after optionalStart, else at
                // optionalStart itself, so columns before that point never shift.
                val angleAnchor = line.indexOf('<', startIndex = optionalStart).takeIf { it >= 0 }
                    ?: optionalStart
                // Excluding the last column keeps the final input character in the final column.
                // For example, a 43-character line with no filler from 28 onward tries insertions
                // at 28..42.
                val positions = (angleAnchor until targetLength - 1).toList()
                val insertionSets = insertionCombinations(positions, targetLength - line.length)
                buildList {
                    add(line.padEnd(targetLength, '<'))
                    for (insertions in insertionSets) {
                        val result = StringBuilder(targetLength)
                        var inputIndex = 0
                        // The number of insertions equals the shortfall, so the input is consumed
                        // exactly.
                        for (outputIndex in 0 until targetLength) {
                            if (outputIndex in insertions) {
                                result.append('<')
                            } else {
                                result.append(line[inputIndex++])
                            }
                        }
                        add(result.toString())
                    }
                }.distinct()
            }
            else -> listOf(line.padEnd(targetLength, '<'))
        }
    }

    // Single positions for count 1, otherwise all unordered pairs of positions.
    private fun insertionCombinations(values: List<Int>, count: Int): List<Set<Int>> {
        // For count 2, n positions give n(n-1)/2 pairs, e.g. 15 positions yield 105.
        if (count == 1) return values.map(::setOf)
        return buildList {
            for (i in values.indices) {
                for (j in i + 1 until values.size) {
                    add(setOf(values[i], values[j]))
                }
            }
        }
    }
}
