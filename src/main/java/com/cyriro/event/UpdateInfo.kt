/*
 * Pairs a VersionManifest with a Version as two read-only properties.
 */
package com.cyriro.event

import com.cyriro.update.Version
import com.cyriro.update.VersionManifest

class UpdateInfo(val manifest: VersionManifest, val version: Version)
