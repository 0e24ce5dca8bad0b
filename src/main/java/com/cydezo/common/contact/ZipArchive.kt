/*
 * Packs the entries of a directory into a zip archive with zip4j, using normal deflate
 * compression. A non-empty password switches on encryption for every entry added. A target that is
 * not a directory adds nothing. Any error is logged and swallowed, so callers get no signal of
 * failure.
 */
package com.cydezo.common.contact

import java.io.File

import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.util.Zip4jConstants

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ZipArchive {

    private val TAG = "ZipArchive"

    private val log: Logger = LoggerFactory.getLogger(ZipArchive::class.java)

    fun zip(targetPath: String?, destinationFilePath: String?, password: String) {

        try {

            val parameters = ZipParameters()
            parameters.compressionMethod = Zip4jConstants.COMP_DEFLATE // set compression method to deflate compression
            parameters.compressionLevel = Zip4jConstants.DEFLATE_LEVEL_NORMAL

            // An empty password leaves the entries unencrypted.
            if (password.isNotEmpty()) {
                parameters.isEncryptFiles = true
                parameters.encryptionMethod = Zip4jConstants.ENC_METHOD_STANDARD
                parameters.aesKeyStrength = Zip4jConstants.AES_STRENGTH_256
                parameters.setPassword(password)
            }

            val zipFile = ZipFile(destinationFilePath)
            // A null targetPath makes this constructor throw, which the catch below logs.
            val fileToCompress = File(targetPath)
            if (fileToCompress.isDirectory) {
                // listFiles returns null when the directory cannot be read; then files.indices
                // throws and the catch logs it.
                val files = fileToCompress.listFiles()
                 for (i in files.indices) {
                    // Each entry is added by a separate call using the same parameters, so all
                    // entries share one compression and encryption setting.
                    zipFile.addFile(files[i], parameters)
                }
            }
        } catch (e: Exception) {
            log.error("$TAG" + "Error creating zip file", e)
        }
    }


}
