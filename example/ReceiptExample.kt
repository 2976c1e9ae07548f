/*
 * The start: plays the uni-app page, the host's part, under Robolectric, which hosts the Android
 * classes. It calls UTSAutoreplyPrintByJs as a page's script would and prints each call's answer.
 * Arguments: printer host, printer port, picture file (README gives the command).
 */
package uts.sdk.modules.wrsUtsAutoreply

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The calls below run as one receipt: the port opens first, since every later call goes to that
 * port, then layout and content, then the cut, the status query and the close.
 */
@RunWith(RobolectricTestRunner::class)
class ReceiptExample {
    private fun show(call: String, answer: Any?) = println("$call -> $answer")

    @Test
    fun printReceipt() {
        val js = UTSAutoreplyPrintByJs
        val host = System.getProperty("example.host")
        // Without the property that main sets, getProperty gives null and this line throws, so the
        // test must be started through main.
        val port = System.getProperty("example.port").toInt()
        show("CP_Port_OpenTcpByJs", js.CP_Port_OpenTcpByJs(null, host, port, 3000, 0))
        show("CP_Pos_SetAlignmentByJs", js.CP_Pos_SetAlignmentByJs(1))
        show("CP_Pos_PrintTextInUTF8ByJs", js.CP_Pos_PrintTextInUTF8ByJs("Receipt 收据 No. 42\n"))
        show("CP_Pos_SetBarcodeHeightByJs", js.CP_Pos_SetBarcodeHeightByJs(60))
        // 73 is CODE128 in GS k, and the leading "{B" selects its code set B, so the printed data
        // is 0042.
        show("CP_Pos_PrintBarcodeByJs", js.CP_Pos_PrintBarcodeByJs(73, "{B0042"))
        // The arguments are the text, version 0 (the encoder picks the smallest version), unit
        // width 3 dots, ECC level 2 (M) and compression 0.
        show("CP_Pos_PrintQRCodeUseImageCmdByJs", js.CP_Pos_PrintQRCodeUseImageCmdByJs("receipt 42", 0, 3, 2, 0))
        show("PrintRasterImageFromBitmapByJs", js.PrintRasterImageFromBitmapByJs(System.getProperty("example.picture"), 1, 0))
        show("CP_Pos_PrintHorizontalLineByJs", js.CP_Pos_PrintHorizontalLineByJs(0, 384))
        show("CP_Pos_FeedAndHalfCutPaperByJs", js.CP_Pos_FeedAndHalfCutPaperByJs())
        show("CP_Pos_QueryPrintResultByJs", js.CP_Pos_QueryPrintResultByJs(3000))
        show("CP_Port_CloseByJs", js.CP_Port_CloseByJs())
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Robolectric runs the page in a class loader of its own: the arguments go as properties
            System.setProperty("example.host", args[0])
            System.setProperty("example.port", args[1])
            System.setProperty("example.picture", args[2])
            // Only a failing call gives a failure: its trace is printed and the process exits with
            // 1.
            val result = JUnitCore.runClasses(ReceiptExample::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
