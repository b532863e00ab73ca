/*
 * Top-level helpers for the rest of the library. They resolve reflected service types, build error
 * messages that point at a service method and parameter, hash and unzip downloaded files, and read
 * the thread and network state. None of them keeps state, so they can be called in any order.
 */
package com.heytap.nearx.cloudconfig.util

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Looper
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.Env
import com.heytap.nearx.cloudconfig.stat.TaskStat
import java.io.File
import java.lang.reflect.GenericArrayType
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/**
 * The config server's check-update path, appended to a host's base URL.
 */
fun checkUpdateUrl() = "/v2/checkUpdate"

/**
 * The device-protected storage context on devices with file-based encryption, else null.
 */
fun Context.getStorageContext(): Context? =
    if (AppInfoUtil.isFBEVersion() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) createDeviceProtectedStorageContext() else null

/**
 * This compares Looper identity. A thread without a Looper gets a null looper and so returns
 * false.
 */
fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()

/**
 * activeNetworkInfo is deprecated, hence the suppression. A missing service or no active network
 * returns false.
 */
@Suppress("DEPRECATION")
fun isConnectNet(context: Context): Boolean =
    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true

/**
 * The whole file is read into memory. Each byte becomes two lowercase hex digits, so the result is
 * 32 characters, and byte 10 becomes "0a".
 */
fun File.md5(): String =
    MessageDigest.getInstance("MD5").digest(readBytes()).joinToString("") { "%02x".format(it) }

/**
 * Unzips into [dir]; false (with the error on [stat]) when an entry fails or would leave [dir].
 */
fun File.unzip(dir: File, stat: TaskStat?): Boolean = try {
    // generateSequence stops at the first null nextEntry. use closes the zip stream on success and
    // on failure.
    ZipInputStream(inputStream()).use { zip ->
        generateSequence { zip.nextEntry }.forEach { entry ->
            val target = File(dir, entry.name)
            // An entry such as "../x" resolves outside dir and throws, and the catch turns that
            // into false. The trailing separator stops dir "/a/b" from accepting "/a/bc/x". An
            // entry that resolves to dir itself is also refused.
            if (!target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) throw SecurityException("bad zip entry ${entry.name}")
            // The parent is created first because file entries may arrive without their directory
            // entries.
            if (entry.isDirectory) target.mkdirs() else {
                target.parentFile?.mkdirs()
                // copyTo reads only the current entry's bytes. use closes the output file, not the
                // zip stream.
                target.outputStream().use { zip.copyTo(it) }
            }
        }
    }
    // Entries written before a failure stay on disk when false is returned.
    true
} catch (e: Exception) {
    // Only Exception is caught. Errors still propagate.
    stat?.onException(e)
    false
}

/**
 * Examples: List<String> gives List, a generic T[] gives an Object array class, T gives Object,
 * and "? extends Number" gives Number.
 */
fun getRawType(type: Type): Class<*> = when (type) {
    is Class<*> -> type
    is ParameterizedType -> type.rawType as Class<*>
    is GenericArrayType -> java.lang.reflect.Array.newInstance(getRawType(type.genericComponentType), 0).javaClass
    is TypeVariable<*> -> Any::class.java
    is WildcardType -> getRawType(type.upperBounds[0])
    else -> throw IllegalArgumentException("Unexpected type: $type")
}

/**
 * For Observable<? extends Foo> with index 0, this gives Foo. An index past the type arguments
 * throws.
 */
fun getParameterUpperBound(index: Int, type: ParameterizedType): Type {
    val paramType = type.actualTypeArguments[index]
    return if (paramType is WildcardType) paramType.upperBounds[0] else paramType
}

/**
 * True when [type] contains a type variable or wildcard anywhere.
 */
fun hasUnresolvableType(type: Type?): Boolean = when (type) {
    is Class<*> -> false
    is ParameterizedType -> type.actualTypeArguments.any { hasUnresolvableType(it) }
    is GenericArrayType -> hasUnresolvableType(type.genericComponentType)
    else -> true
}

fun methodError(method: Method, message: String, vararg args: Any?): Nothing = methodError(method, null, message, *args)

/**
 * message goes through String.format with args, so a literal % in it needs escaping. The method's
 * simple class name and method name are appended on a new line.
 */
fun methodError(method: Method, cause: Throwable?, message: String, vararg args: Any?): Nothing =
    throw IllegalArgumentException(
        String.format(message, *args) + "\n    for method " + method.declaringClass.simpleName + "." + method.name, cause
    )

/**
 * p is zero-based and is shown one-based, so p 0 reads "(parameter #1)".
 */
fun parameterError(method: Method, p: Int, message: String, vararg args: Any?): Nothing =
    methodError(method, "$message (parameter #${p + 1})", *args)

/**
 * A wrong setting: thrown in a debug env, only logged otherwise.
 */
fun configError(message: String, env: Env, logger: Logger) {
    // In a debug env the throw means nothing is logged.
    if (env.isDebug()) throw IllegalArgumentException(message)
    logger.e("CloudConfig", message)
}

/**
 * Both checks throw IllegalArgumentException through require.
 */
fun <T> validateServiceInterface(service: Class<T>) {
    require(service.isInterface) { "API declarations must be interfaces." }
    require(service.typeParameters.isEmpty()) { "Type parameters are unsupported on ${service.name}" }
}
