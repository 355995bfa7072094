package com.belvirel.schools

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belvirel.schools.data.Page
import com.belvirel.schools.data.items
import java.io.File
import java.time.YearMonth
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The month's tuition and its charges, a payment through PaymentSheet, the history and a PDF receipt. */
class TuitionJobsTest : AppTest() {
    private val s = "/v1/schools/$ARBOLEDA/"
    private fun payments(idSuffix: String) = items(read("${s}payments?student_id=30000000-0000-4000-8000-0000000000$idSuffix", ADMIN, ADMIN_PASSWORD))

    private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /** Types an amount on a charge's card and opens its PaymentSheet with "Registrar". */
    private fun startPayment(amount: String) {
        scrollTo("Registrar")
        rule.onAllNodesWithText("Monto").onFirst().performTextInput(amount)
        rule.onAllNodesWithText("Registrar").onFirst().performClick()
    }

    private fun settle() { waitFor { !c.busy }; rule.waitForIdle() }

    /** Waits out the snackbar with the mutation's message, which covers the bottom of the list while it shows. */
    private fun saved() {
        rule.onNodeWithText("Cambios guardados").assertExists()
        rule.mainClock.advanceTimeBy(10_000); rule.waitForIdle()
    }

    @Test fun adminGeneratesAMonthAndRegistersAPayment() {
        signIn(ADMIN, ADMIN_PASSWORD)
        open(Page.TUITION)
        // The seeded charges still owed: Diego's two months, Emiliano's and the rest of Sofía's.
        rule.onNodeWithText("$9,000.00").assertExists()
        val next = YearMonth.parse(c.selectedMonth).plusMonths(1).toString()
        rule.onNode(hasSetTextAction() and hasText("Mes")).performTextReplacement(next)
        rule.onNodeWithText("Ir").performClick(); settle()
        // A month typed but not applied with "Ir" is not the one generated.
        rule.onNode(hasSetTextAction() and hasText("Mes")).performTextReplacement(YearMonth.parse(next).plusMonths(1).toString())
        scrollTo("Generar cargos del mes")
        rule.onNodeWithText("Generar cargos del mes").performClick()
        rule.onNodeWithText("Generar").performClick(); settle(); saved()
        assertEquals(7, items(read("${s}tuition?month=$next", ADMIN, ADMIN_PASSWORD)).count { it.getString("period") == next })
        rule.onNodeWithText("$26,500.00").assertExists()
        // Camila paid up to this month, so her first card is the new month's charge.
        startPayment("2500")
        rule.onNode(hasText("Registrar pago") and hasClickAction()).performClick(); settle()
        val paid = payments("07").single { it.getString("period") == next }
        assertEquals(listOf(250000L, "cash"), listOf(paid.getLong("amount_cents"), paid.getString("method")))
        saved()
        scrollTo("Saldo pendiente")
        rule.onNodeWithText("$24,000.00").assertExists()
        scrollTo("Historial")
        rule.onNode(hasText("$2,500.00") and hasAnySibling(hasText("Camila Villarreal Soto"))).assertExists()
    }

    @Test fun receiptOpensAsAPdf() {
        signIn(ADMIN, ADMIN_PASSWORD)
        open(Page.TUITION)
        scrollTo("Transferencia · SPEI-1101")
        rule.onNode(hasText("Recibo") and hasAnySibling(hasText("Transferencia · SPEI-1101"))).performClick()
        waitFor { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "application/pdf", Intent.FLAG_GRANT_READ_URI_PERMISSION), listOf(intent.action, intent.type, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION))
        assertEquals("content://com.belvirel.schools.files/cache/receipts/recibo-b0000000-0000-4000-8000-000000000001.pdf", intent.data.toString())
        val text = Loader.loadPDF(File(rule.activity.cacheDir, "receipts/recibo-b0000000-0000-4000-8000-000000000001.pdf")).use { PDFTextStripper().getText(it) }
        listOf("Comprobante de pago", "Colegio Arboleda", "Mateo Garza Treviño", "$2,500.00 MXN", "Transferencia", "SPEI-1101").forEach { assertTrue(text, text.contains(it)) }
    }

    @Test fun paymentAmountHasAtMostTwoDecimalsAndIsTakenOnce() {
        signIn(ADMIN, ADMIN_PASSWORD)
        open(Page.TUITION)
        startPayment("12.345")
        val amount = rule.onNode(hasSetTextAction() and hasText("Hasta dos decimales"))
        val pay = rule.onNode(hasText("Registrar pago") and hasClickAction())
        pay.assertIsNotEnabled()
        // More than the charge owes: the service refuses it with its message and the sheet stays open.
        amount.performTextReplacement("99999")
        pay.performClick(); settle()
        assertEquals("El monto excede el saldo pendiente de $2,500.00", c.error)
        rule.onNodeWithText(c.error!!).assertExists()
        // A decimal comma is read as cents; two taps before the first answer register one payment.
        amount.performTextReplacement("12,5")
        val confirm = pay.fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        rule.runOnUiThread { confirm(); confirm() }
        settle()
        assertEquals(listOf(1250L), payments("04").map { it.getLong("amount_cents") })
    }
}
