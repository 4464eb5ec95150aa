package com.lorlenor.shared.platform
