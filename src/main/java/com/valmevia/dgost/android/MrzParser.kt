/*
 * Parses fixed-width MRZ candidate blocks into MrzResult values and picks the best one.
 * bestMrzCandidate gets candidates from MrzLineFinder, and MrzParser.parse chooses a TD3, TD2 or
 * TD1 layout by line count and width. Each layout parser first forces look-alike letters to digits
 * in numeric columns. It then tries swapping up to two ambiguous characters in the document number
 * until its own check and the composite check agree. Only after that does it slice dates, names
 * and codes. Any exception during a layout parse becomes null.
 */
package com.valmevia.dgost.android

import java.time.LocalDate

/**
 * Keys compare in order. Results with allChecksValid true rank above the rest, then more passing
 * checks win, then three-letter codes and non-blank names break ties. maxWithOrNull returns null
 * when nothing parses, and on equal keys it keeps the first maximum, so generation order decides
 * ties.
 */
fun bestMrzCandidate(rawLines: List<String>): MrzResult? =
    MrzLineFinder.findCandidateBlocks(rawLines)
        .asSequence()
        .mapNotNull(MrzParser::parse)
        .maxWithOrNull(
            compareBy<MrzResult>(
                { it.allChecksValid },
                {
                    // Each passing check adds one, so four of five outranks three; only the
                    // 44-column parser passes optionalDataValid explicitly.
                    listOf(
                        it.documentNumberValid,
                        it.dateOfBirth.checkDigitValid,
                        it.dateOfExpiry.checkDigitValid,
                        it.optionalDataValid,
                        it.compositeCheckValid,
                    ).count { valid -> valid }
                },
                { it.issuingCountry.matches(Regex("[A-Z]{3}")) },
                { it.nationality.matches(Regex("[A-Z]{3}")) },
                { it.surname.isNotBlank() },
                { it.givenNames.isNotBlank() },
            ),
        )

object MrzParser {
    private val checkDigitWeights = intArrayOf(7, 3, 1)

    // Dispatch uses only the line count and exact widths. Slicing or parsing exceptions inside a
    // layout parser are swallowed by runCatching and give null, as does any other shape.
    fun parse(lines: List<String>): MrzResult? = when {
        lines.size == 2 && lines[0].length == 44 && lines[1].length == 44 ->
            runCatching {
                parseTd3(
                    lines[0],
                    lines[1],
                )
            }.getOrNull()
        lines.size == 2 && lines[0].length == 36 && lines[1].length == 36 ->
            runCatching {
                parseTd2(
                    lines[0],
                    lines[1],
                )
            }.getOrNull()
        lines.size == 3 && lines.all { it.length == 30 } ->
            runCatching {
                parseTd1(
                    lines[0],
                    lines[1],
                    lines[2],
                )
            }.getOrNull()
        else -> null
    }

    private fun parseTd3(line1: String, line2: String): MrzResult {
        // Columns 13-19 and 21-27 are the birth and expiry dates with their checks, and 9 and 43
        // are check digits. The document number at 0-8 is left untouched for the repair step.
        val normalizedLine2 = normalizeNumericPositions(
            line2,
            (13..19) + (21..27) + listOf(9, 43),
        )
        val documentChecksum = normalizedLine2[9]
        val compositeChecksum = normalizedLine2[43]

        // The lambda rebuilds the composite field around each candidate number, so a swap that
        // satisfies both the document check and the composite check is preferred.
        val normalizedDocumentNumberField =
            repairCheckedField(
                normalizedLine2.substring(0, 9),
                documentChecksum,
            ) {
                verifyCheckDigit(
                    it +
                        normalizedLine2.substring(9, 10) +
                        normalizedLine2.substring(13, 20) +
                        normalizedLine2.substring(21, 28) +
                        normalizedLine2.substring(28, 43),
                    compositeChecksum,
                )
            }
        // Later slices read from the repaired line, so the composite field and rawLines reflect
        // the chosen document number.
        val normalizedLine2Repaired =
            normalizedLine2.replaceRange(0, 9, normalizedDocumentNumberField)
        // Nationality goes through normalizeAlpha, so a digit misread there becomes a letter
        // instead.
        val nationalityRaw = normalizeAlpha(line2.substring(10, 13))
        val birthDateRaw = normalizedLine2Repaired.substring(13, 19)
        val birthChecksum = normalizedLine2Repaired[19]
        val sexRaw = line2.substring(20, 21)
        val expiryDateRaw = normalizedLine2Repaired.substring(21, 27)
        val expiryChecksum = normalizedLine2Repaired[27]
        // Columns 28-41 are the personal number and 42 is its check; column 43 closes the
        // composite.
        val personalNumberRaw = normalizedLine2Repaired.substring(28, 42)
        val personalChecksum = normalizedLine2Repaired[42]

        // The composite skips nationality (10-12) and sex (20), and includes every other field
        // with its check digit.
        val compositeField =
            normalizedLine2Repaired.substring(0, 10) +
                normalizedLine2Repaired.substring(13, 20) +
                normalizedLine2Repaired.substring(21, 28) +
                normalizedLine2Repaired.substring(28, 43)

        val (primaryIdentifier, secondaryIdentifier) = parseName(normalizeAlpha(line1.substring(5, 44)))

        return MrzResult(
            format = MrzDocumentFormat.TD3,
            documentType = line1.substring(0, 2).trim('<'),
            issuingCountry = normalizeAlpha(line1.substring(2, 5)),
            documentNumber = normalizedDocumentNumberField.trim('<'),
            documentNumberValid = verifyCheckDigit(
                normalizedDocumentNumberField,
                documentChecksum,
            ),
            nationality = nationalityRaw,
            surname = primaryIdentifier,
            givenNames = secondaryIdentifier,
            sex = mapSex(sexRaw),
            dateOfBirth = parseDateField(birthDateRaw, birthChecksum, assumeFuture = false),
            dateOfExpiry = parseDateField(expiryDateRaw, expiryChecksum, assumeFuture = true),
            compositeCheckValid = verifyCheckDigit(compositeField, compositeChecksum),
            optionalDataValid = verifyCheckDigit(personalNumberRaw, personalChecksum),
            rawLines = listOf(line1, normalizedLine2Repaired),
        )
    }

    private fun parseTd2(line1: String, line2: String): MrzResult {
        // Same column layout as the 44-column parser up to 27. Here 28-34 have no own check, enter
        // the composite as they are, and column 35 is the composite check.
        val normalizedLine2 = normalizeNumericPositions(
            line2,
            (13..19) + (21..27) + listOf(9, 35),
        )
        val documentChecksum = normalizedLine2[9]
        val compositeChecksum = normalizedLine2[35]

        val normalizedDocumentNumberField =
            repairCheckedField(
                normalizedLine2.substring(0, 9),
                documentChecksum,
            ) {
                verifyCheckDigit(
                    it +
                        normalizedLine2.substring(9, 10) +
                        normalizedLine2.substring(13, 20) +
                        normalizedLine2.substring(21, 28) +
                        normalizedLine2.substring(28, 35),
                    compositeChecksum,
                )
            }
        val normalizedLine2Repaired =
            normalizedLine2.replaceRange(0, 9, normalizedDocumentNumberField)
        val nationalityRaw = normalizeAlpha(line2.substring(10, 13))
        val birthDateRaw = normalizedLine2Repaired.substring(13, 19)
        val birthChecksum = normalizedLine2Repaired[19]
        val sexRaw = line2.substring(20, 21)
        val expiryDateRaw = normalizedLine2Repaired.substring(21, 27)
        val expiryChecksum = normalizedLine2Repaired[27]

        val compositeField =
            normalizedLine2Repaired.substring(0, 10) +
                normalizedLine2Repaired.substring(13, 20) +
                normalizedLine2Repaired.substring(21, 28) +
                normalizedLine2Repaired.substring(28, 35)

        val (primaryIdentifier, secondaryIdentifier) = parseName(normalizeAlpha(line1.substring(5, 36)))

        // optionalDataValid is not passed here, so its value comes from MrzResult.
        return MrzResult(
            format = MrzDocumentFormat.TD2,
            documentType = line1.substring(0, 2).trim('<'),
            issuingCountry = normalizeAlpha(line1.substring(2, 5)),
            documentNumber = normalizedDocumentNumberField.trim('<'),
            documentNumberValid = verifyCheckDigit(
                normalizedDocumentNumberField,
                documentChecksum,
            ),
            nationality = nationalityRaw,
            surname = primaryIdentifier,
            givenNames = secondaryIdentifier,
            sex = mapSex(sexRaw),
            dateOfBirth = parseDateField(birthDateRaw, birthChecksum, assumeFuture = false),
            dateOfExpiry = parseDateField(expiryDateRaw, expiryChecksum, assumeFuture = true),
            compositeCheckValid = verifyCheckDigit(compositeField, compositeChecksum),
            rawLines = listOf(line1, normalizedLine2Repaired),
        )
    }

    private fun parseTd1(line1: String, line2: String, line3: String): MrzResult {
        val normalizedLine1 = normalizeNumericPositions(line1, listOf(14))
        val normalizedLine2 = normalizeNumericPositions(
            line2,
            (0..6) + (8..14) + listOf(29),
        )
        val documentChecksum = normalizedLine1[14]
        val compositeChecksum = normalizedLine2[29]

        val normalizedDocumentNumberField =
            repairCheckedField(
                normalizedLine1.substring(5, 14),
                documentChecksum,
            ) {
                val repairedLine1 = normalizedLine1.replaceRange(5, 14, it)
                verifyCheckDigit(
                    repairedLine1.substring(5, 30) +
                        normalizedLine2.substring(0, 7) +
                        normalizedLine2.substring(8, 15) +
                        normalizedLine2.substring(18, 29),
                    compositeChecksum,
                )
            }
        val normalizedLine1Repaired =
            normalizedLine1.replaceRange(5, 14, normalizedDocumentNumberField)
        val birthDateRaw = normalizedLine2.substring(0, 6)
        val birthChecksum = normalizedLine2[6]
        val sexRaw = line2.substring(7, 8)
        val expiryDateRaw = normalizedLine2.substring(8, 14)
        val expiryChecksum = normalizedLine2[14]
        val nationalityRaw = line2.substring(15, 18)

        val compositeField =
            normalizedLine1Repaired.substring(5, 30) +
                normalizedLine2.substring(0, 7) +
                normalizedLine2.substring(8, 15) +
                normalizedLine2.substring(18, 29)

        // The whole third line is the name field.
        val (primaryIdentifier, secondaryIdentifier) = parseName(normalizeAlpha(line3))

        return MrzResult(
            format = MrzDocumentFormat.TD1,
            documentType = line1.substring(0, 2).trim('<'),
            issuingCountry = normalizeAlpha(line1.substring(2, 5)),
            documentNumber = normalizedDocumentNumberField.trim('<'),
            documentNumberValid = verifyCheckDigit(
                normalizedDocumentNumberField,
                documentChecksum,
            ),
            nationality = normalizeAlpha(nationalityRaw),
            surname = primaryIdentifier,
            givenNames = secondaryIdentifier,
            sex = mapSex(sexRaw),
            dateOfBirth = parseDateField(birthDateRaw, birthChecksum, assumeFuture = false),
            dateOfExpiry = parseDateField(expiryDateRaw, expiryChecksum, assumeFuture = true),
            compositeCheckValid = verifyCheckDigit(compositeField, compositeChecksum),
            rawLines = listOf(normalizedLine1Repaired, normalizedLine2, line3),
        )
    }

    // Splits at the first '<<', else at the first single '<', else keeps the whole field as the
    // surname. For example, "DOE<<JOHN<PAUL<<<" gives ("DOE", "JOHN PAUL") and "DOE<JOHN" gives
    // ("DOE", "JOHN").
    private fun parseName(field: String): Pair<String, String> {
        val separatorIndex = Regex("<<").find(field)?.range?.first
            ?: field.indexOf('<').takeIf { it >= 0 }

        val rawPrimary: String
        val rawSecondary: String
        when {
            separatorIndex == null -> {
                rawPrimary = field
                rawSecondary = ""
            }
            else -> {
                rawPrimary = field.substring(0, separatorIndex)
                rawSecondary = field.substring(separatorIndex).trimStart('<')
            }
        }

        fun clean(value: String): String =
            value.replace('<', ' ').trim().replace(Regex(" +"), " ")

        return clean(rawPrimary) to clean(rawSecondary)
    }

    // Any other code, including '<', maps to Unspecified.
    private fun mapSex(code: String): String = when (code) {
        "M" -> "Male"
        "F" -> "Female"
        else -> "Unspecified"
    }

    // Replaces letters that OCR commonly confuses with digits at positions that must be numeric.
    private fun normalizeNumericPositions(value: String, positions: Iterable<Int>): String {
        // Works on a copy, and positions past the end are skipped by getOrNull, so short input
        // does not throw here.
        val chars = value.toCharArray()
        positions.forEach { index ->
            val current = chars.getOrNull(index) ?: return@forEach
            val replacement = when (current) {
                'O', 'Q', 'D' -> '0'
                'I', 'L' -> '1'
                'Z' -> '2'
                'S' -> '5'
                'G' -> '6'
                'B' -> '8'
                else -> current
            }
            chars[index] = replacement
        }
        return chars.concatToString()
    }

    // The reverse mapping is applied to every character, e.g. "D0E" becomes "DOE"; digits without
    // a letter partner pass through.
    private fun normalizeAlpha(value: String): String = buildString {
        value.forEach { char ->
            append(
                when (char) {
                    '0' -> 'O'
                    '1' -> 'I'
                    '2' -> 'Z'
                    '5' -> 'S'
                    '6' -> 'G'
                    '8' -> 'B'
                    else -> char
                },
            )
        }
    }

    // Prefers a candidate passing both its own and the composite check, then one passing its own check only.
    private fun repairCheckedField(
        raw: String,
        checkDigit: Char,
        compositeValid: (String) -> Boolean,
    ): String {
        // Raw comes first among the candidates, so an already consistent number is returned
        // unchanged. If no candidate passes its own check, raw is returned and documentNumberValid
        // ends up false.
        val candidates = checkedFieldCandidates(raw)
        return candidates.firstOrNull {
            verifyCheckDigit(it, checkDigit) && compositeValid(it)
        } ?: candidates.firstOrNull {
            verifyCheckDigit(it, checkDigit)
        } ?: raw
    }

    // Builds variants of the field with up to two ambiguous characters swapped.
    private fun checkedFieldCandidates(raw: String): List<String> {
        // Insertion order is raw, then single swaps, then double swaps, so repairs with fewer
        // changes are tried first and repeats are dropped.
        val candidates = linkedSetOf(raw)
        val ambiguousPositions = raw.mapIndexedNotNull { index, char ->
            val alternatives = ambiguousAlternatives(char)
            if (alternatives.isEmpty()) {
                null
            } else {
                index to alternatives
            }
        }

        ambiguousPositions.forEach { (index, alternatives) ->
            alternatives.forEach { alternative ->
                candidates += raw.replaceRange(index, index + 1, alternative.toString())
            }
        }

        // Each pair of ambiguous positions adds the product of their alternative counts, e.g. a
        // '0' and a '1' give 3 x 2 = 6 variants.
        for (firstIndex in ambiguousPositions.indices) {
            for (secondIndex in (firstIndex + 1) until ambiguousPositions.size) {
                val (firstPosition, firstAlternatives) = ambiguousPositions[firstIndex]
                val (secondPosition, secondAlternatives) = ambiguousPositions[secondIndex]
                firstAlternatives.forEach { firstAlternative ->
                    secondAlternatives.forEach { secondAlternative ->
                        val chars = raw.toCharArray()
                        chars[firstPosition] = firstAlternative
                        chars[secondPosition] = secondAlternative
                        candidates += chars.concatToString()
                    }
                }
            }
        }

        return candidates.toList()
    }

    // Each letter maps back to one digit, while '0' and '1' have several letter partners.
    private fun ambiguousAlternatives(value: Char): List<Char> = when (value) {
        '0' -> listOf('O', 'Q', 'D')
        'O', 'Q', 'D' -> listOf('0')
        '1' -> listOf('I', 'L')
        'I', 'L' -> listOf('1')
        '2' -> listOf('Z')
        'Z' -> listOf('2')
        '5' -> listOf('S')
        'S' -> listOf('5')
        '6' -> listOf('G')
        'G' -> listOf('6')
        '8' -> listOf('B')
        'B' -> listOf('8')
        else -> emptyList()
    }

    // Date parsing and check validity are independent. A field can fail its check yet yield a
    // date, or pass its check while the date is null.
    private fun parseDateField(raw: String, checkChar: Char, assumeFuture: Boolean): MrzDateField =
        MrzDateField(
            raw = raw,
            date = parseMrzDate(raw, assumeFuture),
            checkDigitValid = verifyCheckDigit(raw, checkChar),
        )

    private fun parseMrzDate(raw: String, assumeFuture: Boolean): LocalDate? {
        // Any non-digit, including a leftover '<', gives null.
        if (raw.length != 6 || raw.any { it !in '0'..'9' }) {
            return null
        }
        val twoDigitYear = raw.substring(0, 2).toInt()
        val month = raw.substring(2, 4).toInt()
        val day = raw.substring(4, 6).toInt()
        if (month !in 1..12 || day !in 1..31) {
            return null
        }
        // Only the last two digits of the clock's year are used. With currentYear 20, a birth
        // field starting 25 gives 2000 + 25 and one starting 26 gives 1900 + 26.
        val currentYear = LocalDate.now().year % 100
        // Past dates pivot on the current year plus five; future dates are always in the 2000s.
        val year = if (assumeFuture) {
            2000 + twoDigitYear
        } else {
            if (twoDigitYear > (currentYear + 5)) {
                1900 + twoDigitYear
            } else {
                2000 + twoDigitYear
            }
        }
        // LocalDate.of rejects days past the month's length, such as 310230, and runCatching turns
        // that into null.
        return runCatching { LocalDate.of(year, month, day) }.getOrNull()
    }

    // Weighted sum mod 10, e.g. "AB12" gives 10x7 + 11x3 + 1x1 + 2x7 = 118, so the check digit is
    // 8.
    private fun computeCheckDigit(field: String): Int {
        var total = 0
        field.forEachIndexed { index, character ->
            total += charValue(character) * checkDigitWeights[index % checkDigitWeights.size]
        }
        return total % 10
    }

    // A '<' check character passes only when the whole field is filler, as with an empty optional
    // field; any other non-digit check character fails.
    private fun verifyCheckDigit(field: String, checkChar: Char): Boolean {
        val expected = computeCheckDigit(field)
        return when {
            checkChar.isDigit() -> checkChar.digitToInt() == expected
            checkChar == '<' -> field.all { it == '<' }
            else -> false
        }
    }

    // Digits keep their value, A-Z map to 10-35, and '<' or any other character counts as 0.
    private fun charValue(character: Char): Int = when (character) {
        in '0'..'9' -> character - '0'
        in 'A'..'Z' -> character.code - 'A'.code + 10
        else -> 0
    }

}
