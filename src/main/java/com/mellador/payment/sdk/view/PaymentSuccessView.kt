/*
 * Shows the result screen for a finished payment or pre-authorisation, and turns that screen into
 * an emailed or PDF receipt. Construction inflates the layout, binds the child views once and
 * colours them from WonderPayment.uiConfig; showPayment then fills them from a PaymentDetail. The
 * bound views are the shared state. receiptLines reads their displayed text back rather than
 * reading paymentDetail, so both the email body and the PDF list exactly the rows that are
 * visible. Both buttons reach receiptLines: the send icon through onSendEmailClick and the
 * download button through downloadPdf.
 */
package com.mellador.payment.sdk.view

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Environment
import android.util.AttributeSet
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.PaymentDetail
import com.mellador.payment.sdk.utils.AmountFormatter
import com.mellador.payment.sdk.utils.CardIconProvider
import com.mellador.payment.sdk.utils.ViewStyler
import java.io.File

/**
 * A FrameLayout whose only content is the inflated view_payment_complete layout, so it can be
 * placed from code or from XML.
 */
class PaymentSuccessView : FrameLayout {

    private lateinit var tvPaymentType: TextView
    private lateinit var tvAmount: TextView

    private lateinit var tvRefNumber: TextView
    private lateinit var btDownloadPdf: Button
    private lateinit var llPaymentAmount: LinearLayout
    private lateinit var tvPaymentAmount: TextView
    private lateinit var tvPaymentMethod: TextView
    private lateinit var ivPaymentMethod: ImageView
    private lateinit var tvTransactionId: TextView
    private lateinit var tvRrn: TextView
    private lateinit var llCustomerName: LinearLayout
    private lateinit var tvCustomerName: TextView
    private lateinit var tvTransactionTime: TextView
    private lateinit var tvInvoiceLabel: TextView
    private lateinit var tvInvoiceAmount: TextView

    private lateinit var etEmailReceipt: EditText
    private lateinit var tvEmailReceiptError: TextView
    private lateinit var ivSendEmail: ImageView

    /**
     * Set only by showPayment; showPaymentDetail reads it, so rendering before showPayment has run
     * would throw for an uninitialized lateinit.
     */
    private lateinit var paymentDetail: PaymentDetail
    /**
     * Chooses between the pre-authorisation texts and the payment texts in showPaymentDetail.
     */
    private var preAuth: Boolean = false

    /**
     * Every constructor calls initView, so the views are bound and styled however the view is
     * created.
     */
    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context)
    }

    /**
     * Stores the detail and flag before rendering, because showPaymentDetail reads both fields;
     * calling it again re-renders over the same views.
     */
    fun showPayment(detail: PaymentDetail, isPreAuth: Boolean) {
        this.paymentDetail = detail
        this.preAuth = isPreAuth
        showPaymentDetail()
    }

    private fun showPaymentDetail() {
        // A null currency is passed as an empty string; the amount and subtotal use the same
        // currency.
        val amount = AmountFormatter.format(paymentDetail.amount, paymentDetail.currency ?: "")
        val subTotal = AmountFormatter.format(paymentDetail.subtotal, paymentDetail.currency ?: "")
        // Both lookups are keyed by acquirerType; a null or unlisted type yields null, and the
        // method label or icon is then left as it was.
        val methodNameId =
            CardIconProvider.labelResIds[paymentDetail.paymentData?.acquirerType]
        val iconId =
            CardIconProvider.iconResIds[paymentDetail.paymentData?.acquirerType]
        tvAmount.text = amount
        tvPaymentAmount.text = amount
        tvRefNumber.text = paymentDetail.referenceNumber.orEmpty()
        methodNameId?.let {
            var text = resources.getString(it)
            // The digits are appended only when they are present and the acquirer type is a known
            // card type; a label L with digits 1234 becomes "L **1234".
            if (!paymentDetail.paymentData?.last4Digits.isNullOrEmpty() && paymentDetail.paymentData?.acquirerType.isCardType()) {
                text = "$text **${paymentDetail.paymentData?.last4Digits}"
            }
            tvPaymentMethod.text = text
        }

        iconId?.let { ivPaymentMethod.setImageResource(it) }
        tvTransactionId.text = paymentDetail.paymentData?.newGatewayTxnId.orEmpty()
        tvRrn.text = paymentDetail.paymentData?.rrn.orEmpty()
        tvTransactionTime.text = AmountFormatter.formatDate(paymentDetail.createdAt).orEmpty()
        // In pre-auth mode the payment-amount row is hidden and the invoice row shows the full
        // amount under the pre-auth label; otherwise the invoice row shows the subtotal. Hidden
        // rows also drop out of receiptLines.
        if (preAuth) {
            tvPaymentType.setText(R.string.preauth_Successful)
            llPaymentAmount.visibility = GONE
            tvInvoiceLabel.setText(R.string.preauth_amount)
            tvInvoiceAmount.text = amount
        } else {
            tvPaymentType.setText(R.string.payment_successful)
            llPaymentAmount.visibility = VISIBLE
            tvInvoiceLabel.setText(R.string.invoice_amount)
            tvInvoiceAmount.text = subTotal
        }
        val customerName = paymentDetail.extra?.holderName
        // A null or empty holder name hides the whole row, so the receipt gets no customer line.
        if (customerName.isNullOrEmpty()) {
            llCustomerName.visibility = GONE
        } else {
            llCustomerName.visibility = VISIBLE
            tvCustomerName.text = paymentDetail.extra?.holderName
        }
    }

    fun refresh() {
    }

    private fun initView(context: Context) {
        // attachToRoot is true, so the layout's children become children of this view and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.view_payment_complete, this, true)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Most lookups are scoped to their containing layout, and each is done once here and
        // cached in the lateinit fields.
        val llResult = findViewById<LinearLayout>(R.id.ll_result)
        tvPaymentType = llResult.findViewById(R.id.tv_payment_type)
        tvAmount = llResult.findViewById(R.id.tv_amount)
        val llResultData = findViewById<LinearLayout>(R.id.ll_result_data)
        val llDataTop = findViewById<LinearLayout>(R.id.ll_data_top)
        tvRefNumber = llResultData.findViewById(R.id.tv_ref_number)
        btDownloadPdf = llResultData.findViewById(R.id.bt_download_pdf)
        llPaymentAmount = llResultData.findViewById(R.id.ll_payment_amount)
        tvPaymentAmount = llResultData.findViewById(R.id.tv_payment_amount)
        tvPaymentMethod = llResultData.findViewById(R.id.tv_payment_method)
        ivPaymentMethod = llResultData.findViewById(R.id.iv_payment_method)
        tvTransactionId = llResultData.findViewById(R.id.tv_transaction_id)
        tvRrn = llResultData.findViewById(R.id.tv_rrn)
        llCustomerName = llResultData.findViewById(R.id.ll_customer_name)
        tvCustomerName = llResultData.findViewById(R.id.tv_customer_name)
        tvTransactionTime = llResultData.findViewById(R.id.tv_transaction_time)
        tvInvoiceLabel = llResultData.findViewById(R.id.tv_invoice_amount_label)
        tvInvoiceAmount = llResultData.findViewById(R.id.tv_invoice_amount)
        val rlEmailReceipt = findViewById<RelativeLayout>(R.id.rl_email_receipt)
        etEmailReceipt = rlEmailReceipt.findViewById(R.id.et_email_receipt)
        tvEmailReceiptError = rlEmailReceipt.findViewById(R.id.tv_email_receipt_error)
        ivSendEmail = rlEmailReceipt.findViewById(R.id.iv_send_email)

        // Colours are read from uiConfig only during construction, so a later config change does
        // not restyle an existing view.
        ViewStyler.styleRoot(llResult)
        llResult.findViewById<ImageView>(R.id.iv_success).setColorFilter(WonderPayment.uiConfig.successColor)
        tvPaymentType.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        tvAmount.setTextColor(WonderPayment.uiConfig.primaryTextColor)

        ViewStyler.styleRoot(llResultData)
        ViewStyler.styleTopBar(llDataTop)
        ViewStyler.stylePrimary(btDownloadPdf)
        tvRefNumber.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        llResultData.findViewById<TextView>(R.id.tv_payment_amount_label)
            .setTextColor(WonderPayment.uiConfig.secondaryTextColor)
        llResultData.findViewById<TextView>(R.id.tv_payment_method_label)
            .setTextColor(WonderPayment.uiConfig.secondaryTextColor)
        llResultData.findViewById<TextView>(R.id.tv_transaction_id_label)
            .setTextColor(WonderPayment.uiConfig.secondaryTextColor)
        llResultData.findViewById<TextView>(R.id.tv_rrn_label)
            .setTextColor(WonderPayment.uiConfig.secondaryTextColor)
        llResultData.findViewById<TextView>(R.id.tv_customer_name_label)
            .setTextColor(WonderPayment.uiConfig.secondaryTextColor)
        llResultData.findViewById<TextView>(R.id.tv_transaction_time_label)
            .setTextColor(WonderPayment.uiConfig.secondaryTextColor)
        tvInvoiceLabel.setTextColor(WonderPayment.uiConfig.secondaryTextColor)
        tvPaymentAmount.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        tvPaymentMethod.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        tvTransactionId.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        tvRrn.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        tvCustomerName.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        tvTransactionTime.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        tvInvoiceAmount.setTextColor(WonderPayment.uiConfig.primaryTextColor)

        ViewStyler.styleRoot(rlEmailReceipt)
        ViewStyler.styleInput(etEmailReceipt)
        tvEmailReceiptError.setTextColor(WonderPayment.uiConfig.errorColor)

        // Both actions are wired here once, at construction.
        btDownloadPdf.setOnClickListener {
            downloadPdf()
        }
        ivSendEmail.setOnClickListener(::onSendEmailClick)
    }

    // The receipt's lines: the result, then each label shown with its value.
    private fun receiptLines(): List<String> {
        // Each pair links a label view id to its value view. isShown is false when the view or any
        // ancestor is not visible, or when it is not attached to a window, so rows inside a GONE
        // container are skipped.
        val rows = listOf(
            R.id.tv_payment_amount_label to tvPaymentAmount,
            R.id.tv_payment_method_label to tvPaymentMethod,
            R.id.tv_transaction_id_label to tvTransactionId,
            R.id.tv_rrn_label to tvRrn,
            R.id.tv_customer_name_label to tvCustomerName,
            R.id.tv_transaction_time_label to tvTransactionTime,
            R.id.tv_invoice_amount_label to tvInvoiceAmount,
        ).filter { it.second.isShown }.map { (label, value) -> "${findViewById<TextView>(label).text}: ${value.text}" }
        // The first two lines are the result title with the amount, then the reference number.
        // Shown rows follow in layout order, so there are at most nine lines.
        return listOf("${tvPaymentType.text} ${tvAmount.text}", tvRefNumber.text.toString()) + rows
    }

    // A well-formed address goes to the device's mail app with the receipt as its text.
    private fun onSendEmailClick(view: View) {
        // Trimmed so that stray spaces around a typed address do not fail the pattern check.
        val email = etEmailReceipt.text.toString().trim()
        // An invalid address shows the error and sends nothing; the error stays visible until a
        // later valid attempt hides it.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tvEmailReceiptError.visibility = VISIBLE
            return
        }
        tvEmailReceiptError.visibility = GONE
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to mail apps; the recipient
        // goes in EXTRA_EMAIL as a one-item array.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            .putExtra(Intent.EXTRA_SUBJECT, tvPaymentType.text.toString())
            .putExtra(Intent.EXTRA_TEXT, receiptLines().joinToString("\n"))
        // A chooser with no title lets the user pick the mail app on each send.
        context.startActivity(Intent.createChooser(intent, null))
    }

    // Writes the receipt as a one-page PDF into the app's downloads folder and tells where.
    private fun downloadPdf() {
        val document = PdfDocument()
        // 595 by 842 points is the A4 page size; this is page number 1 of a single-page document.
        val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
        val paint = Paint().apply { textSize = 14f }
        // Each line is drawn at x 40 with its baseline 24 points below the previous one, so line
        // i=2 sits at y 108 and a ninth line (i=8) at 252, well inside the page. Lines are not
        // wrapped.
        receiptLines().forEachIndexed { i, line -> page.canvas.drawText(line, 40f, 60f + i * 24f, paint) }
        document.finishPage(page)
        // The file sits in the app-specific external downloads folder and is named after the
        // displayed reference number, so a second save for the same reference overwrites the
        // first.
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "receipt_${tvRefNumber.text}.pdf")
        // use closes the stream even if writeTo throws.
        file.outputStream().use { document.writeTo(it) }
        // The document is closed only after writeTo, because writing needs the open document and
        // its finished page.
        document.close()
        // The toast shows the full path of the saved file.
        Toast.makeText(context, resources.getString(R.string.receipt_saved, file.path), Toast.LENGTH_LONG).show()
    }

    // True when the acquirer type is one of the known card types, so the last four digits are shown.
    fun String?.isCardType(): Boolean {
        // A null or empty type is never a card type.
        if (this.isNullOrEmpty()) return false
        // The list of type names is rebuilt on each call and compared by exact equality with the
        // acquirer type.
        return CardIconProvider.cardTypes.map {
            it.type
        }
            .contains(this)
    }
}
