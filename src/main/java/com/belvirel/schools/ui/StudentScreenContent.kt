/*
 * Holds fixed Spanish-language UI fragments as composable lambdas: button contents with a RowScope
 * receiver, list headers and placeholders with a LazyItemScope receiver for LazyColumn item slots,
 * and one title with no receiver. Each val is created once with the object, so callers reuse the
 * same lambda instance instead of building a new one.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the student screen.
internal object StudentScreenContent {
  /**
   * The icon has a null content description, so accessibility services skip it and the Text alone
   * labels the button; the 8 dp spacer separates icon and text in the row.
   */
  internal val editRecordLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Edit, null)
        Spacer(Modifier.width(8.dp))
        Text("Editar expediente")
      }

  internal val updatePhotoLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.PhotoCamera, null)
        Spacer(Modifier.width(8.dp))
        Text("Actualizar foto")
      }

  internal val careHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Para cuidarle mejor")
      }

  internal val familyHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Su familia y contactos")
      }

  /**
   * Uses a 10 dp gap, wider than the 8 dp in the other icon labels.
   */
  internal val requestCorrectionLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.EditNote, null)
        Spacer(Modifier.width(10.dp))
        Text("Solicitar una correcci\u00f3n")
      }

  /**
   * Passes EmptyState a title, a supporting line and an outlined article icon.
   */
  internal val noNotesState: @Composable LazyItemScope.() -> Unit = {
        EmptyState("La historia est\u00e1 por contarse", "Aqu\u00ed ver\u00e1s todas las novedades registradas.", Icons.Outlined.Article)
      }

  internal val movementsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Entradas y salidas")
      }

  /**
   * The 90-day window is only wording; this lambda filters nothing. onSurfaceVariant marks the
   * text as secondary.
   */
  internal val noRecentAttendanceText: @Composable LazyItemScope.() -> Unit = {
        Text("Sin registros en los \u00faltimos 90 d\u00edas.", color = MaterialTheme.colorScheme.onSurfaceVariant)
      }

  internal val tuitionHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Mensualidades")
      }

  internal val paymentsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Pagos y comprobantes")
      }

  /**
   * Uses the same muted colour as the attendance placeholder.
   */
  internal val noDocumentsText: @Composable LazyItemScope.() -> Unit = {
        Text("No hay documentos adjuntos.", color = MaterialTheme.colorScheme.onSurfaceVariant)
      }

  internal val correctionsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Solicitudes de correcci\u00f3n")
      }

  internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Cerrar")
      }

  internal val correctLabel: @Composable RowScope.() -> Unit = {
        Text("Corregir")
      }

  /**
   * Has no receiver, so it fits slots typed as a plain composable lambda rather than a row or list
   * item.
   */
  internal val noteRecordedTitle: @Composable () -> Unit = {
        Text("Novedad registrada")
      }
}
