package com.welnovo.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.core.content.FileProvider
import com.welnovo.app.data.VisualBlock
import java.io.File
import java.io.FileOutputStream

/** Суффикс authority FileProvider — должен совпадать с манифестом. */
const val FILE_PROVIDER_AUTHORITY_SUFFIX = ".fileprovider"

/**
 * Missing or blank names all become "file", so such blocks share one cache file.
 */
fun VisualBlock.fileName(): String = name?.takeIf { it.isNotBlank() } ?: "file"
fun VisualBlock.mimeType(): String = mime?.takeIf { it.isNotBlank() } ?: "application/octet-stream"

/** Декодирует Base64-содержимое файла. null — если data пусто или не Base64. */
fun VisualBlock.decodeBytes(): ByteArray? {
    if (data.isNullOrBlank()) return null
    return try {
        // Bad characters or padding throw IllegalArgumentException, which is returned as null.
        Base64.decode(data, Base64.DEFAULT)
    } catch (e: IllegalArgumentException) {
        null
    }
}

/** Пишет содержимое файла во внутренний кеш и возвращает публичный content:// Uri (FileProvider). */
fun writeCacheFile(context: Context, block: VisualBlock, bytes: ByteArray): Uri {
    val cacheDir = File(context.cacheDir, "shared").apply { mkdirs() }
    // безопасное имя файла — заменяем разделители пути и запрещённые символы
    val safeName = block.fileName().replace(Regex("[\\\\/:*?\"<>|]"), "_")
    // An existing file with the same name is overwritten, so the last written block wins.
    val file = File(cacheDir, safeName)
    FileOutputStream(file).use { it.write(bytes) }
    // Throws IllegalArgumentException unless the authority and the "shared" cache directory are
    // configured for the provider.
    return FileProvider.getUriForFile(
        context,
        context.packageName + FILE_PROVIDER_AUTHORITY_SUFFIX,
        file,
    )
}

/**
 * Открывает файл во внешнем приложении через ACTION_VIEW.
 * Получателю выдаётся право чтения content:// Uri (FLAG_GRANT_READ_URI_PERMISSION).
 */
fun openFile(context: Context, block: VisualBlock) {
    val bytes = block.decodeBytes()
    if (bytes == null) {
        Toast.makeText(context, "Файл пуст или повреждён", Toast.LENGTH_SHORT).show()
        return
    }
    val uri = writeCacheFile(context, block, bytes)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, block.mimeType())
        // даём открывающему приложению право чтения Uri
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        // Only a missing handler is caught; other start failures reach the caller.
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "Нет приложения для открытия", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Записывает содержимое файла по заданному Uri.
 * Возвращает true при успехе.
 */
fun saveFileToUri(context: Context, block: VisualBlock, uri: Uri): Boolean {
    val bytes = block.decodeBytes() ?: return false
    return try {
        // A null stream and any write exception both yield false, as does undecodable data above.
        val out = context.contentResolver.openOutputStream(uri) ?: return false
        out.use { it.write(bytes) }
        true
    } catch (e: Exception) {
        false
    }
}
