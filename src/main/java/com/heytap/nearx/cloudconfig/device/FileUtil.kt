/*
 * Small text file helpers: readFile loads a whole file line by line, and writeFile writes or
 * appends text after makeDirs and getFolderName create any missing parent folders.
 */
package com.heytap.nearx.cloudconfig.device

import java.io.File
import java.io.IOException
import java.nio.charset.Charset

fun readFile(filePath: String, charsetName: String): StringBuilder? {
    val file = File(filePath)
    val fileContent = StringBuilder("")
    // Directories and missing paths give null rather than an empty builder.
    if (!file.isFile) {
        return null
    }
    val charset = Charset.forName(charsetName)
    file.readLines(charset).forEach { line ->
        fileContent.append(line)
        // Every line, the last one included, ends with CRLF, whatever line endings the file had.
        fileContent.append("\r\n")
    }
    return fileContent
}

fun writeFile(filePath: String, content: String, append: Boolean): Boolean {
    // Empty content is refused and reported as false without touching the file.
    if (content.isEmpty()) {
        return false
    }
    try {
        makeDirs(filePath)
        val f = File(filePath)
        if (!f.exists()) {
            f.createNewFile()
        }
        // appendText and writeText encode with UTF-8 by default, unlike readFile's chosen charset.
        if (append) f.appendText(content) else f.writeText(content)
        return true
    } catch (e: IOException) {
    }
    return false
}

private fun makeDirs(filePath: String): Boolean {
    val folderName = getFolderName(filePath)
    if (folderName.isNullOrEmpty()) {
        return false
    }
    val folder = File(folderName)
    // writeFile ignores this result; if mkdirs fails, createNewFile then throws an IOException,
    // which is caught.
    return folder.exists() || folder.mkdirs()
}

private fun getFolderName(filePath: String): String {
    if (filePath.isEmpty()) {
        return filePath
    }
    val separatorIndex = filePath.lastIndexOf(File.separator)
    // Example with "/" as separator: "a/b/c.txt" gives "a/b", while a bare "c.txt" gives "", so
    // makeDirs creates nothing.
    return if (separatorIndex == -1) "" else filePath.substring(0, separatorIndex)
}
