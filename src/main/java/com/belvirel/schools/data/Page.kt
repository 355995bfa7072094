/*
 * Fixed set of page identifiers; declaration order sets each constant's ordinal.
 */
package com.belvirel.schools.data

internal enum class Page { WELCOME, LOGIN, MAGIC, ACTIVATE, LOCKED, SCHOOLS, HOME, STUDENTS, STUDENT, ACTIVITY, CALENDAR, PUNCTUALITY, EVENT, COMMUNICATIONS, COMMUNICATION, SCHOOL, GROUPS, GROUP, ATTENDANCE, MOVEMENTS, TUITION, STAFF, USERS, CHANGES, SETTINGS, PROFILE, ACADEMY }
