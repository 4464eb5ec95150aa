/*
 * Declares SyncPort, an empty interface that requires no members.
 */
package com.lorlenor.shared.platform

interface SyncPort
