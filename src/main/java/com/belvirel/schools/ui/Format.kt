package com.belvirel.schools.ui

import java.math.BigDecimal
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Spanish (Mexico): month and day names, and the peso format. */
val mx: Locale = Locale.forLanguageTag("es-MX")

// An instant with an offset is shown in the device zone; one without is taken as written.
private fun moment(value: String): ZonedDateTime? =
    runCatching { OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()) }.getOrNull()
        ?: runCatching { LocalDateTime.parse(value).atZone(ZoneId.systemDefault()) }.getOrNull()

/** "2026-03-09" (or a timestamp) → "9 mar 2026"; text that is no date is shown as it is. */
fun day(date: String): String =
    runCatching { LocalDate.parse(date.take(10)).format(DateTimeFormatter.ofPattern("d MMM yyyy", mx)) }.getOrDefault(date)

/** A timestamp → "9 mar 2026, 08:05". */
fun stamp(instant: String): String = moment(instant)?.format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", mx)) ?: day(instant)

/** A timestamp or a time of day → "08:05"; blank → "—". */
fun hour(instant: String): String = when {
    instant.isBlank() -> "—"
    else -> moment(instant)?.format(DateTimeFormatter.ofPattern("HH:mm", mx))
        ?: runCatching { LocalTime.parse(instant).format(DateTimeFormatter.ofPattern("HH:mm", mx)) }.getOrDefault(instant)
}

/** Cents → "$1,250.50". */
fun money(cents: Long): String = NumberFormat.getCurrencyInstance(mx).format(BigDecimal.valueOf(cents, 2))

/** "2026-03" → "Marzo 2026". */
fun monthName(month: String): String =
    runCatching { YearMonth.parse(month.take(7)).format(DateTimeFormatter.ofPattern("MMMM yyyy", mx)).replaceFirstChar { it.uppercase(mx) } }.getOrDefault(month)
