package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.observable.Observable
import java.io.File

/**
 * File configs (type 2 and 3) by config id.
 */
interface FileService {
    fun observeFile(configId: String): Observable<File>

    fun file(configId: String): File?

    fun listFiles(): List<File>
}
