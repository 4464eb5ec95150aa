package com.lorlenor.shared.domain.model

/** A draft pattern counts as still pending upload (see Pattern.uploadStatus). */
enum class PatternUploadStatus { Uploaded, PendingUpload }
