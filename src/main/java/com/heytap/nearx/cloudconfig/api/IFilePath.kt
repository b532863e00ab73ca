package com.heytap.nearx.cloudconfig.api

/**
 * Where a config's file lives: type 1 database, 2 file, 3 plugin folder, 0 temp file with a suffix.
 */
interface IFilePath {
    fun filePath(configId: String, version: Int = -1, type: Int = 0, suffix: String = ""): String
}
