/*
 * Four sort keys a caller can choose from: update time, progress, satisfaction and time spent.
 */
package com.lorlenor.app.ui.project

enum class ProjectSortMode {
    UpdatedAt,
    Progress,
    Satisfaction,
    TimeSpent,
}
