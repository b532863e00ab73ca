/*
 * Maps one product, environment and condition set onto storage: paths for database, file, plugin
 * and temp copies, per-config versions and flags in a SharedPreferences file, and cleanup of
 * stored copies. Condition sets are told apart by a hex hash of the conditions string, which goes
 * into both the file-name prefix and the folder name. validateLocalConfigs keeps only the newest
 * stored version of each config, and clearOtherConditionsConfig deletes what the same product
 * stored under other condition sets.
 */
package com.heytap.nearx.cloudconfig.datasource

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.Env
import com.heytap.nearx.cloudconfig.api.IFilePath
import com.heytap.nearx.cloudconfig.bean.ConfigData
import java.io.File

/**
 * Everything one product, environment and set of conditions stores. Database configs live under
 * [Context.getDatabasePath] (the provider opens them by file name), files and plugin folders under
 * the root dir, all named "<prefix><configId>@<version>"; versions and marks live in
 * SharedPreferences.
 */
class DirConfig(
    private val context: Context,
    env: Env,
    productId: String,
    rootDir: String,
    conditions: String,
    private val logger: Logger,
    private val networkChangeSwitch: Boolean,
    processName: String
) : IFilePath {
    /**
     * String.hashCode depends only on the characters, so the same conditions string gives the same
     * key in every run and process.
     */
    private val conditionsKey = Integer.toHexString(conditions.hashCode())
    /**
     * Shared by all condition sets of this product and environment, e.g.
     * "CloudConfig_example_TEST_"; clearOtherConditionsConfig finds sibling copies by it.
     */
    private val productPrefix = "CloudConfig_${productId}_${env.name}_"
    /**
     * Ends in '#', so a stored name reads prefix + configId + '@' + version; the scan strips this
     * prefix and splits at the last '@'.
     */
    private val prefix = "$productPrefix$conditionsKey#"
    /**
     * An empty rootDir falls back to filesDir/CloudConfig, and the product prefix becomes the
     * folder's name.
     */
    private val productDir = File(rootDir.ifEmpty { File(context.filesDir, "CloudConfig").path }, productPrefix)
    /**
     * Holds the files, plugins and temp subfolders for this condition set only.
     */
    private val conditionsDir = File(productDir, conditionsKey)
    /**
     * The process name is appended, so each process keeps its own versions and flags.
     */
    private val prefs = context.getSharedPreferences("$prefix$processName", Context.MODE_PRIVATE)

    /**
     * -1 until a state has been stored.
     */
    val netWorkChangeState: Int
        get() = prefs.getInt(NETWORK_CHANGE_STATE, -1)

    /**
     * Whether the app asked for updates on network changes ([setNetWorkChangeState] 1 then waits for WIFI).
     */
    val netWorkChangeSettingState: Boolean
        get() = networkChangeSwitch

    /**
     * apply writes to disk asynchronously; the new value is readable at once in this process.
     */
    fun setNetWorkChangeState(state: Int) = prefs.edit().putInt(NETWORK_CHANGE_STATE, state).apply()

    fun productVersion(): Int = prefs.getInt(PRODUCT_VERSION, 0)

    fun updateProductVersion(version: Int) = prefs.edit().putInt(PRODUCT_VERSION, version).apply()

    fun dimen(): Int = prefs.getInt(DIMEN, 0)

    fun updateDimen(dimen: Int) = prefs.edit().putInt(DIMEN, dimen).apply()

    /**
     * -1 means no version is stored for that id.
     */
    fun configVersion(configId: String): Int = prefs.getInt(VERSION + configId, -1)

    fun updateConfigVersion(configId: String, version: Int) = prefs.edit().putInt(VERSION + configId, version).apply()

    /**
     * Keyed by id and version, so a newer bundled version of the same config counts as not yet
     * handled.
     */
    fun isAssetsHandled(configId: String, version: Int) = prefs.getBoolean("$ASSET$configId@$version", false)

    fun markAssetsHandled(configId: String, version: Int) = prefs.edit().putBoolean("$ASSET$configId@$version", true).apply()

    /**
     * With the defaults, version -1 and type 0, the result is a temp file. Example: id "fruits",
     * version 3, type 2 gives conditionsDir/files/<prefix>fruits@3.
     */
    override fun filePath(configId: String, version: Int, type: Int, suffix: String): String {
        val name = "$prefix$configId@$version"
        val file = when (type) {
            // Databases sit in the app's database folder rather than the condition folder, so only
            // the name carries the condition key.
            1 -> context.getDatabasePath(name)
            2 -> File(conditionsDir, "$FILES/$name")
            3 -> File(conditionsDir, "$PLUGINS/$name")
            else -> File(conditionsDir, "$TEMP/$name.$suffix")
        }
        // Missing parent folders are created on every call, so callers can write to the path at
        // once.
        file.parentFile?.mkdirs()
        return file.absolutePath
    }

    /**
     * Deletes a stored config: a database with its journal files, a file, or a plugin folder.
     */
    fun clearConfig(configId: String, type: Int, file: File) {
        logger.d(TAG, "clear config[$configId] type $type: $file")
        // deleteRecursively removes a single file as well as a whole plugin folder.
        file.deleteRecursively()
        // SQLite keeps its rollback journal beside the database as "<name>-journal".
        if (type == 1) File(file.path + "-journal").delete()
    }

    /**
     * Scans what is stored, keeps the newest version of each config, deletes older copies and
     * returns what is kept.
     */
    fun validateLocalConfigs(): List<ConfigData> {
        // Maps configId to the newest copy found so far across all three folders.
        val kept = HashMap<String, ConfigData>()
        // The database folder is found through getDatabasePath(prefix).parentFile; it also holds
        // other databases, which the prefix check below skips. Empty plugin folders are skipped as
        // well.
        for ((type, dir) in listOf(1 to context.getDatabasePath(prefix).parentFile, 2 to File(conditionsDir, FILES), 3 to File(conditionsDir, PLUGINS))) {
            dir?.listFiles()?.forEach { file ->
                if (!file.name.startsWith(prefix) || (type == 3 && file.list().isNullOrEmpty())) return@forEach
                // Only the last '@' separates the version, so a config id may itself contain '@'.
                val configId = file.name.substring(prefix.length).substringBeforeLast('@')
                // Names whose version part is not a number are left untouched.
                val version = file.name.substringAfterLast('@').toIntOrNull() ?: return@forEach
                val old = kept[configId]
                // Example: fruits@1 then fruits@3 deletes @1 and keeps @3; a later fruits@2 is
                // deleted itself. With equal versions the copy found first is kept, scanning
                // databases, then files, then plugins.
                if (old == null || old.configVersion < version) {
                    // The older copy's path is rebuilt from its own type and version, which gives
                    // back the same file that was scanned.
                    old?.let { clearConfig(configId, it.configType, File(filePath(configId, it.configVersion, it.configType))) }
                    kept[configId] = ConfigData(configId, type, version)
                } else {
                    clearConfig(configId, type, file)
                }
            }
        }
        // HashMap order, so the list's order is unspecified.
        return kept.values.toList()
    }

    /**
     * Removes what this product stored under other conditions.
     */
    fun clearOtherConditionsConfig() {
        // Everything in the product folder except the current condition folder is deleted.
        productDir.listFiles()?.filter { it != conditionsDir }?.forEach { it.deleteRecursively() }
        // Database names carry the condition key, so those with this product's prefix but another
        // key are deleted; their journal files match the same way.
        context.getDatabasePath(prefix).parentFile?.listFiles()
            ?.filter { it.name.startsWith(productPrefix) && !it.name.startsWith(prefix) }
            ?.forEach { it.delete() }
    }

    /**
     * Stored names and preference keys are built from these; changing one leaves data saved under
     * the old name unfound.
     */
    companion object {
        private const val TAG = "DirConfig"
        private const val FILES = "files"
        private const val PLUGINS = "plugins"
        private const val TEMP = "temp"
        private const val PRODUCT_VERSION = "product_version"
        private const val DIMEN = "dimen"
        private const val VERSION = "version_"
        private const val ASSET = "asset_"
        private const val NETWORK_CHANGE_STATE = "network_change_state"
    }
}
