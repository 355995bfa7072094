/*
 * Replaceable factory for SchoolApi; reassigning it changes what later calls create.
 */
package com.belvirel.schools.data

internal object AppDependencies {
    var apiFactory: () -> SchoolApi = { SchoolApi() }
}
