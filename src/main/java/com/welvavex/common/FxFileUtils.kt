/*
 * Reports a directory's free and total space, or 0 for a null directory, and moves a file over its
 * target, returning the outcome as a FileMoveStatus instead of throwing.
 */
package com.welvavex.common

import com.welvavex.common.util.FileUtils
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.FileSystemException

class FxFileUtils : FileUtils() {

    override fun getRemainingSpaceBytes(dir: File?): Long {
        return dir?.usableSpace ?: 0
    }

    override fun getTotalSpaceBytes(dir: File?): Long {
        return dir?.totalSpace ?: 0
    }

    override fun moveFileWithStatus(
        localTmpFile: File,
        localFile: File
    ):FileMoveStatus {
        try {
            Files.move(
                localTmpFile.toPath(),
                localFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        }catch (e: FileSystemException){
            return FileMoveStatus.FILE_LOCKED
        } catch (e: IOException){
            // catch any IOException.. future issues added in the child class of the IOException
            // can be separately handled here
            return FileMoveStatus.ERROR
        }
        return FileMoveStatus.MOVED
    }
}
