package com.valmevia.dgost.android

fun bestMrzCandidate(rawLines: List<String>): MrzResult? =
    MrzLineFinder.findCandidateBlocks(rawLines)
        .asSequence()
        .mapNotNull(MrzParser::parse)
        .maxWithOrNull(
            compareBy<MrzResult>(
                { it.allChecksValid },
                {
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
