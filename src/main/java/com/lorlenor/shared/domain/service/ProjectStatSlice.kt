/*
 * Holds a label and its count as one slice of project statistics.
 */
package com.lorlenor.shared.domain.service

data class ProjectStatSlice(val label: String, val count: Int)
