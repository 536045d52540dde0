package com.jetbrains.jbr.reports.dsl.expression

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.LocalDate

/**
 * Class to operate Date type of fields
 * The field is assumed to store values in UNIX Timestamp (Long) format
 * The class has limitation: equality operations are allowed only for a single day
 *
 */

class DateExpression(name: String, action: SearchAction = SearchAction.NO_ACTION) : SearchExpression(name, action) {

    /**
     * Defaults to the moment of construction, so a comparison without setValue uses that instant.
     */
    private var value: LocalDateTime = LocalDateTime.now()
    // if the value is not specified, then this attribute is assumed to be false.
    private var allDay = false

    private var rangeStart: LocalDateTime = LocalDateTime.now()
    private var rangeFinish: LocalDateTime = LocalDateTime.now()
    // if true, then range is defined
    private var rangeDefined = false

    /**
     * Assign a value to the attribute
     */
    fun setValue(date: String): DateExpression {
        val parsedDate = getLocalDateTime(date)
        value = parsedDate.first
        allDay = parsedDate.second
        return this
    }

    /**
     * Define an interval by a pair of dates
     */
    fun setInterval(values: List<String>): DateExpression {
        // Exactly two entries are required; lists of any other size, including empty, are
        // rejected.
        if (values.size != 2)
            throw IllegalArgumentException("$name with range action must have start and finish values")

        val dateStart = getLocalDateTime(values[0])
        val dateFinish = getLocalDateTime(values[1])
        // For consistency, the left side is supposed to be inclusive and the right side is exclusive
        rangeStart = dateStart.first
        // The right bound is exclusive. A date-only finish D becomes midnight of D+1, so all of
        // day D is covered; a date-time finish T becomes T plus one second, so that second is
        // included.
        rangeFinish = if (dateFinish.second) dateFinish.first.plusDays(1) else dateFinish.first.plusSeconds(1)
        rangeDefined = true
        return this
    }

    private fun getTimestamp(date: LocalDateTime): Long {
        // Uses the JVM default time zone, so the same input yields different milliseconds on hosts
        // with different zones.
        val zdt = date.atZone(ZoneId.systemDefault())
        return zdt.toInstant().toEpochMilli()
    }

    private fun getLocalDateTime(value: String): Pair<LocalDateTime, Boolean> {
        return try {
            // A date-only string is tried first; ISO_LOCAL_DATE rejects a time part, which falls
            // through to the date-time parse. The Boolean is true for a whole-day value.
            val result = LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE).atTime(0, 0, 0)
            // The date is relative
            Pair(result, true)
        } catch (e: DateTimeParseException) {
            try {
                // The date is absolute
                val result = LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                Pair(result, false)
            } catch (e: DateTimeParseException) {
                // Only input matching neither ISO form reaches here; the cause is dropped.
                throw IllegalArgumentException("Unknown date format for ${name}")
            }
        }
    }

    override fun getValueAsString(): String {
        return getTimestamp(value).toString()
    }

    private fun getNextDayAsString(): String {
        // For a whole-day value this is the next midnight, normally 86,400,000 ms after value
        // unless a daylight-saving change alters the day length.
        val nextDay = value.withHour(0).withMinute(0).withSecond(0).plusDays(1)
        val time = getTimestamp(nextDay)
        return time.toString()
    }

    /**
     * Whole-day values become half-open day windows for EQUALS and NOT_EQUAL. OF uses the interval
     * bounds, and INCLUDES and STARTS_WITH are rejected.
     */
    override fun getCondition(prefix: String): String {
        val fullName = if (prefix.length > 0) prefix + name else name
        return when (action) {
            SearchAction.NO_ACTION -> {
                ""
            }
            SearchAction.EQUALS -> {
                /**
                 * The field stores value as milliseconds count since some time (UNIX Timestamp)
                 * For both relative and absolute dates the left and the right ranges are used
                 * For relative date the right border is the start of the next day
                 */
                if (allDay)
                    "(f['" + fullName + "'] >= " + getValueAsString() + " AND f['" + fullName + "'] < " + getNextDayAsString() + ")"
                else
                    "f['" + fullName + "'] == " + getValueAsString()
            }
            SearchAction.GREATER -> {
                "f['" + fullName + "'] > " + getValueAsString()
            }
            SearchAction.GREATER_OR_EQUAL -> {
                "f['" + fullName + "'] >= " + getValueAsString()
            }
            SearchAction.LESS -> {
                "f['" + fullName + "'] < " + getValueAsString()
            }
            SearchAction.LESS_OR_EQUAL -> {
                "f['" + fullName + "'] <= " + getValueAsString()
            }
            // This is the exact complement of the EQUALS day window.
            SearchAction.NOT_EQUAL -> {
                // Attributes of the date type are internally stored as a milliseconds counter since some moment.
                // That's why the negation for the relative date is a condition outside of the day range
                if (allDay)
                    "(f['" + fullName + "'] < " + getValueAsString() + " OR f['" + fullName + "'] >= " + getNextDayAsString() + ")"
                else
                    "f['" + fullName + "'] != " + getValueAsString()
            }
            SearchAction.OF -> {
                "(f['" + fullName + "'] >= " + getTimestamp(rangeStart) +
                        " and f['" + fullName + "'] < " + getTimestamp(rangeFinish) + ")"
            }
            else -> {
                // The operation is not supported
                throw IllegalArgumentException("An action $action is not defined for the attribute $name")
            }
        }
    }

    override fun toString(): String {
        return "DateExpression(name='$name', value='$value', action='$action')"
    }
}
