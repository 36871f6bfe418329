/*
 * Draws one VisualBlock chosen by its type string. A chart is drawn as bars or lines on a Canvas
 * from a ChartSpec, with a label row and a legend. A table is drawn as equal-weight columns, with
 * a page count and a load-more button that calls onLoadMore. A file row can open the file, or save
 * it through the system's create-document picker.
 */
package com.welnovo.app.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welnovo.app.data.ChartSpec
import com.welnovo.app.data.TableColumn
import com.welnovo.app.data.VisualBlock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/** Визуальный блок ответа: markdown, график, таблица или файл. */
@Composable
fun VisualBlockView(block: VisualBlock, onLoadMore: () -> Unit) {
    // A type not matched here, or a chart without a spec, draws nothing.
    when (block.type) {
        "markdown" -> Text(block.markdown.orEmpty())
        "chart" -> block.spec?.let { ChartView(it) }
        "table" -> TableView(block, onLoadMore)
        "file" -> FileView(block)
    }
}

/**
 * Series take their colours by index modulo four, so a fifth series reuses the first colour.
 */
private val seriesColors = listOf(Color(0xFF1E5AA8), Color(0xFFD9822B), Color(0xFF2E8B57), Color(0xFFB03A48))

/**
 * JSON null becomes "", and a primitive becomes its content, so strings show without quotes. An
 * object or array shows as its JSON text.
 */
private fun JsonElement.text(): String = when (this) {
    is JsonNull -> ""
    is JsonPrimitive -> content
    else -> toString()
}

@Composable
private fun ChartView(spec: ChartSpec) {
    // Any value that is not numeric becomes 0.0.
    val series = spec.series.map { s -> s.values.map { (it as? JsonPrimitive)?.doubleOrNull ?: 0.0 } }
    Column(Modifier.fillMaxWidth()) {
        spec.title?.let { Text(it, fontWeight = FontWeight.Bold) }
        Canvas(Modifier.fillMaxWidth().height(160.dp)) {
            // If the largest value is zero or below, or there are no values, the scale is 1.0, so
            // y() never divides by zero.
            val max = series.flatten().maxOrNull()?.takeIf { it > 0 } ?: 1.0
            // The slot count is the larger of the label count and the longest series, but at least
            // 1. For example, a width of 400 with 5 labels gives slots of 80.
            val slot = size.width / maxOf(spec.labels.size, series.maxOfOrNull { it.size } ?: 0, 1)
            // Values map from the bottom, where v is 0, to the top, where v is max. A negative
            // value lands below the canvas.
            fun y(v: Double) = size.height * (1 - (v / max).toFloat())
            series.forEachIndexed { si, values ->
                val color = seriesColors[si % seriesColors.size]
                if (spec.type == "line") {
                    // Each segment joins the centres of two neighbouring slots, so a series with
                    // one value draws no line.
                    values.zipWithNext().forEachIndexed { i, (a, b) ->
                        drawLine(color, Offset(slot * (i + 0.5f), y(a)), Offset(slot * (i + 1.5f), y(b)), strokeWidth = 4f)
                    }
                } else {
                    // Bars share 80% of the slot. For a slot of 80 with 2 series, each bar is 32
                    // wide, and the bars start 8 and 40 into the slot.
                    val width = slot * 0.8f / series.size
                    values.forEachIndexed { i, v ->
                        drawRect(color, Offset(slot * (i + 0.1f) + width * si, y(v)), Size(width, size.height - y(v)))
                    }
                }
            }
        }
        // The labels are equally weighted across the full width, so they line up with the slots
        // only when the label count equals the slot count.
        Row { spec.labels.forEach { Text(it.text(), Modifier.weight(1f), textAlign = TextAlign.Center) } }
        spec.series.forEachIndexed { si, s -> Text("■ ${s.name}", color = seriesColors[si % seriesColors.size]) }
    }
}

private fun TableColumn.textAlign() = when (align) {
    "center" -> TextAlign.Center
    "right" -> TextAlign.End
    else -> TextAlign.Start
}

@Composable
private fun TableView(block: VisualBlock, onLoadMore: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        block.title?.let { Text(it, fontWeight = FontWeight.Bold) }
        // A column without a title is headed by its key.
        Row { block.columns.forEach { Text(it.title ?: it.key, Modifier.weight(1f), textAlign = it.textAlign(), fontWeight = FontWeight.Bold) } }
        block.rows.forEach { row ->
            Row {
                block.columns.forEach { c ->
                    Text((row as? JsonObject)?.get(c.key)?.text().orEmpty(), Modifier.weight(1f), textAlign = c.textAlign())
                }
            }
        }
        // When returned is missing, the rows on hand are counted, and a missing total shows "?".
        // For example, 5 rows of 7 gives "Показано 5 из 7".
        block.pageInfo?.let { Text("Показано ${it.returned ?: block.rows.size} из ${it.total ?: "?"}") }
        // The button shows only while the continuation carries an id.
        if (block.continuation?.id != null) TextButton(onClick = onLoadMore) { Text("Загрузить ещё") }
    }
}

@Composable
private fun FileView(block: VisualBlock) {
    val context = LocalContext.current
    // The picker is set up for the block's mime type. A null uri means the picker was dismissed,
    // and then nothing is written and no toast appears.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(block.mimeType())) { uri ->
        if (uri != null) {
            val saved = saveFileToUri(context, block, uri)
            Toast.makeText(context, if (saved) "Файл сохранён" else "Не удалось сохранить файл", Toast.LENGTH_SHORT).show()
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("${block.fileName()} (${block.mimeType()})", Modifier.weight(1f))
        TextButton(onClick = { openFile(context, block) }) { Text("Открыть") }
        // fileName() is offered as the suggested document name.
        TextButton(onClick = { save.launch(block.fileName()) }) { Text("Сохранить") }
    }
}
