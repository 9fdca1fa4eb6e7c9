/*
 * A card-payment form that inflates its layout, colours its texts from the shared UI config and
 * wraps each of its six inputs in a FieldValidator, which pairs the EditText with its error label
 * and a rule returning an error message or null. Each field is checked when it loses focus, and
 * all six are checked again when the pay button is tapped. If every field passes, the trimmed
 * values, the chosen dialing code and the save-hint flag become a CardInputModel for the confirm
 * listener. The host sets the listeners, button text and card-type icons after construction. Going
 * back hides the keyboard, notifies the host and empties every field.
 */
package com.mellador.payment.sdk.view

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.CardInputModel
import com.mellador.payment.sdk.model.CardType
import com.mellador.payment.sdk.model.CountryModel
import com.mellador.payment.sdk.utils.AmountFormatter
import com.mellador.payment.sdk.utils.CardIconProvider
import com.mellador.payment.sdk.utils.DelayedExecutor
import com.mellador.payment.sdk.utils.ViewStyler
import java.util.regex.Pattern

class CardInputView : FrameLayout {
    private lateinit var cardNumberField: FieldValidator
    private lateinit var expiryDateField: FieldValidator
    private lateinit var cvvField: FieldValidator
    private lateinit var firstNameField: FieldValidator
    private lateinit var lastNameField: FieldValidator
    private lateinit var phoneNumberField: FieldValidator
    private lateinit var payButton: TextView
    private lateinit var cardTypeContainer: LinearLayout
    private lateinit var saveHintCheckBox: CheckBox
    /**
     * Set when a model is handed to the confirm listener and cleared by a delayed task, so taps
     * arriving in between are dropped.
     */
    private var submitting = false
    /**
     * Starts true to match the checkbox's initial state, which initView copies from it; it then
     * changes only through the checkbox listener or setCheckVisible(false).
     */
    private var saveHintChecked = true

    /**
     * Null until a code is picked in the dialing-code dialog; submit then falls back to a fixed
     * code for the phone prefix.
     */
    private var country: CountryModel? = null
    private var confirmListener: ((CardInputModel) -> Unit)? = null

    private var backListener: (() -> Unit)? = null

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context)
    }

    /**
     * Shared by all three constructors, so every way of creating the view ends with the same bound
     * fields, colours, watchers and click handlers.
     */
    private fun initView(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.view_card_input, this, true)
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        payButton = view.findViewById(R.id.tv_pay)
        ViewStyler.stylePrimary(payButton)
        cardTypeContainer = view.findViewById(R.id.ll_card_type)
        val cardNumberField = view.findViewById<EditText>(R.id.et_card_number)
        val expiryDateField = view.findViewById<EditText>(R.id.et_expiry_date)
        val cvvField = view.findViewById<EditText>(R.id.et_cvv)
        val firstNameField = view.findViewById<EditText>(R.id.et_first_name)
        val lastNameField = view.findViewById<EditText>(R.id.et_last_name)
        val phoneNumberContainer = view.findViewById<View>(R.id.ll_phone_number)
        val phoneNumberField = view.findViewById<EditText>(R.id.et_phone_number)
        val phoneCode = view.findViewById<TextView>(R.id.tv_phone_code)
        val flag = view.findViewById<ImageView>(R.id.iv_flag)

        val dialingCodeView = view.findViewById<View>(R.id.ll_dialing_code)
        val backView = view.findViewById<TextView>(R.id.tv_back)
        val paymentView = view.findViewById<TextView>(R.id.tv_card_payment)
        saveHintCheckBox = view.findViewById(R.id.cb_save_hint)

        val cardNumberError = view.findViewById<TextView>(R.id.tv_card_number_error)
        val expiryDateError = view.findViewById<TextView>(R.id.tv_expiry_date_error)
        val cvvError = view.findViewById<TextView>(R.id.tv_cvv_error)
        val firstNameError = view.findViewById<TextView>(R.id.tv_first_name_error)
        val lastNameError = view.findViewById<TextView>(R.id.tv_last_name_error)
        val phoneNumberError = view.findViewById<TextView>(R.id.tv_phone_number_error)

        backView.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        paymentView.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        saveHintCheckBox.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        phoneCode.setTextColor(WonderPayment.uiConfig.primaryTextColor)
        saveHintCheckBox.buttonTintList = ColorStateList.valueOf(WonderPayment.uiConfig.primaryTextColor)

        val cardNumberLabel = view.findViewById<TextView>(R.id.tv_card_number_label)
        cardNumberLabel.setTextColor(WonderPayment.uiConfig.secondaryTextColor)
        val expiryDateLabel = view.findViewById<TextView>(R.id.tv_expiry_date_label)
        expiryDateLabel.setTextColor(WonderPayment.uiConfig.secondaryTextColor)
        val cvvLabel = view.findViewById<TextView>(R.id.tv_cvv_label)
        cvvLabel.setTextColor(WonderPayment.uiConfig.secondaryTextColor)
        val firstNameLabel = view.findViewById<TextView>(R.id.tv_first_name_label)
        firstNameLabel.setTextColor(WonderPayment.uiConfig.secondaryTextColor)
        val lastNameLabel = view.findViewById<TextView>(R.id.tv_last_name_label)
        lastNameLabel.setTextColor(WonderPayment.uiConfig.secondaryTextColor)
        val phoneNumberLabel = view.findViewById<TextView>(R.id.tv_phone_number_label)
        phoneNumberLabel.setTextColor(WonderPayment.uiConfig.secondaryTextColor)

        cardNumberField.addTextChangedListener(
            CardNumberWatcher(
                cardNumberField
            )
        )
        expiryDateField.addTextChangedListener(
            ExpiryDateWatcher(
                expiryDateField
            )
        )

        // These generic watchers are added after the card-number and expiry watchers, so each of
        // those two fields carries two text listeners.
        addInputWatcher(cardNumberField)
        addInputWatcher(expiryDateField)
        addInputWatcher(cvvField)
        addInputWatcher(firstNameField)
        addInputWatcher(lastNameField)
        addInputWatcher(phoneNumberField)

        // Spaces are stripped before both checks, so "4111 1111" is checked as "41111111".
        this.cardNumberField = FieldValidator(cardNumberField, cardNumberError) { content ->
            val cardNumber = content.replace(" ", "")
            when {
                cardNumber.isEmpty() -> {
                    resources.getString(R.string.required)
                }

                !AmountFormatter.isValidCardNumber(cardNumber) -> {
                    resources.getString(R.string.card_number_error)
                }

                else -> null
            }
        }
        this.expiryDateField = FieldValidator(expiryDateField, expiryDateError) { content ->
            when {
                content.isEmpty() -> {
                    resources.getString(R.string.required)
                }

                // Only the length is checked here, so any five-character text such as "12/27"
                // passes.
                content.length != 5 -> {
                    resources.getString(R.string.expiry_date_error)
                }

                else -> null
            }
        }
        this.cvvField = FieldValidator(cvvField, cvvError) { content ->
            when {
                content.isEmpty() -> {
                    resources.getString(R.string.required)
                }

                else -> null
            }
        }
        this.firstNameField = FieldValidator(firstNameField, firstNameError) { content ->
            when {
                content.isEmpty() -> {
                    resources.getString(R.string.required)
                }

                !Pattern.compile("^[\\sa-zA-Z\\u4e00-\\u9fa5]*$").matcher(content).matches() -> {
                    resources.getString(R.string.cardholder_name_error)
                }

                else -> null
            }
        }
        this.lastNameField = FieldValidator(lastNameField, lastNameError) { content ->
            when {
                content.isEmpty() -> {
                    resources.getString(R.string.required)
                }

                !Pattern.compile("^[\\sa-zA-Z\\u4e00-\\u9fa5]*$").matcher(content).matches() -> {
                    resources.getString(R.string.cardholder_name_error)
                }

                else -> null
            }
        }
        // The phone field is the only one given a container, so the input styling and error state
        // go on the row that also holds the dialing-code selector.
        this.phoneNumberField = FieldValidator(
            phoneNumberField,
            phoneNumberError,
            phoneNumberContainer
        ) { content ->
            when {
                // The empty check uses the raw text while the format check uses the trimmed text,
                // so input made only of spaces reaches isValidPhone.
                content.isEmpty() -> {
                    resources.getString(R.string.required)
                }

                !AmountFormatter.isValidPhone(content.trim()) -> {
                    resources.getString(R.string.phone_number_error)
                }

                else -> null
            }
        }
        backView.setOnClickListener { onBackClick(context) }

        // One dialog instance is created here and reused for every tap, so the confirm listener is
        // set only once.
        val dialingCodeDialog = DialingCodeDialog()
        dialingCodeDialog.setConfirmListener { country ->
            this.country = country
            phoneCode.text = "+${country.callingCode}"
            // The flag drawable is looked up by name, e.g. alpha2 "GB" resolves the resource named
            // "flag_gb" in the app package.
            val alpha2 = country.alpha2.lowercase()
            val identifier = resources.getIdentifier(
                "flag_${alpha2}", "drawable",
                context.packageName
            )
            flag.setImageResource(identifier)
        }
        dialingCodeView.setOnClickListener {
            showDialingCodes(context, dialingCodeDialog, this@CardInputView, it)
        }
        saveHintCheckBox.isChecked = saveHintChecked
        saveHintCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            onSaveHintChanged(buttonView, isChecked)
        }
        payButton.setOnClickListener { onPayClick() }
    }

    fun setBackListener(listener: () -> Unit) {
        backListener = listener
    }

    fun setButtonText(text: String) {
        payButton.text = text
    }

    /**
     * Rebuilds the icon row from scratch; each entry gets a 20x14 dp image with an 8 dp start
     * margin, and an entry without an icon in CardIconProvider still adds an empty image that
     * takes up space.
     */
    fun setCardType(cardTypes: List<CardType>) {
        cardTypeContainer.removeAllViews()
        cardTypes.forEach {
            val imageView = ImageView(context)
            val params = MarginLayoutParams(dpToPx(20), dpToPx(14))
            params.marginStart = dpToPx(8)
            imageView.layoutParams = params
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            CardIconProvider.iconResIds[it.type]?.let { resId ->
                imageView.setImageResource(resId)
            }
            cardTypeContainer.addView(imageView)
        }
    }

    /**
     * Hiding the checkbox forces the submitted save flag to false; showing it again does not set
     * the flag back, which changes only when the box is toggled.
     */
    fun setCheckVisible(visible: Boolean) {
        saveHintCheckBox.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) {
            saveHintChecked = false
        }
    }

    fun setConfirmListener(listener: (CardInputModel) -> Unit) {
        confirmListener = listener
    }

    /**
     * Converts by multiplying by the display density and truncating, e.g. 14 dp at density 2.75
     * gives 38.5, so 38 px.
     */
    private fun dpToPx(dp: Int): Int {
        val scale = resources.displayMetrics.density
        return (dp * scale).toInt()
    }

    private fun clearFields() {
        cardNumberField.setText("")
        expiryDateField.setText("")
        cvvField.setText("")
        firstNameField.setText("")
        lastNameField.setText("")
        phoneNumberField.setText("")
    }

    /**
     * The keyboard is hidden first, while the focused view still exists; the host is then
     * notified, and the fields are cleared afterwards so the form starts empty next time.
     */
    private fun onBackClick(context: Context) {
        hideKeyboard(context)
        backListener?.invoke()
        clearFields()
    }

    private fun showDialingCodes(
        context: Context,
        dialingCodeDialog: DialingCodeDialog,
        view: CardInputView,
        clickedView: View?
    ) {
        // Requires the view's context to be a FragmentActivity; any other context makes this cast
        // throw.
        val fragmentManager = (context as FragmentActivity).supportFragmentManager
        // Passes the code currently chosen, or null if none was picked yet, before the dialog is
        // shown.
        dialingCodeDialog.setSelect(country?.callingCode)
        dialingCodeDialog.show(fragmentManager, dialingCodeDialog.tag)
    }

    private fun onSaveHintChanged(buttonView: CompoundButton, isChecked: Boolean) {
        saveHintChecked = isChecked
    }

    private fun onPayClick() {
        submit()
    }

    private fun resetSubmitting() {
        submitting = false
    }

    /**
     * Holds one input, its error label, an optional wrapping container and a rule that maps the
     * current text to an error message or null. Null or empty from the rule means the field is
     * valid.
     */
    class FieldValidator(
        private val editText: EditText,
        private val errorView: TextView,
        private val container: View? = null,
        private val validator: (String) -> String?
    ) {
        fun isValid(): Boolean {
            val error = validator(getText())
            return error == null || error.isEmpty()
        }

        /**
         * Styling goes on the container when one is given, and on the EditText otherwise. This
         * replaces any focus listener already on the EditText.
         */
        init {
            if (container != null) {
                ViewStyler.styleInput(container)
                editText.setHintTextColor(WonderPayment.uiConfig.secondaryTextColor)
                editText.setTextColor(WonderPayment.uiConfig.primaryTextColor)
            } else {
                ViewStyler.styleInput(editText)
            }
            errorView.setTextColor(WonderPayment.uiConfig.errorColor)

            editText.setOnFocusChangeListener { _, hasFocus ->
                onFocusChanged(hasFocus)
            }
        }

        /**
         * Gaining focus hides the error and restores normal styling, so the user never types under
         * a stale message; losing focus runs the full validation.
         */
        private fun onFocusChanged(hasFocus: Boolean) {
            if (hasFocus) {
                errorView.visibility = View.GONE
                ViewStyler.styleInput(container ?: editText)
            } else {
                validate()
            }
        }

        /**
         * Shows the message and error styling when the rule fails and clears both when it passes,
         * then returns the same result the caller needs for submit.
         */
        fun validate(): Boolean {
            val error = validator(getText())
            if (error.isNullOrEmpty()) {
                errorView.visibility = View.GONE
                ViewStyler.styleInput(container ?: editText)
            } else {
                errorView.visibility = View.VISIBLE
                errorView.text = error
                ViewStyler.setErrorState(container ?: editText)
            }
            return error.isNullOrEmpty()
        }

        fun getText(): String {
            return editText.text.toString()
        }

        fun setText(text: String) {
            editText.setText(text)
        }
    }

    private fun hideKeyboard(context: Context) {
        // Only an Activity can report the focused view whose window token is needed, so for any
        // other context the keyboard is left as it is.
        if (context is Activity) {
            val inputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val focusView = context.currentFocus
            focusView?.let {
                inputMethodManager.hideSoftInputFromWindow(
                    it.windowToken,
                    0
                )
            }
        }
    }

    private fun addInputWatcher(editText: EditText) {
        editText.addTextChangedListener(InputChangeWatcher(editText))
    }

    private fun submit() {
        // 所有 error 确认渲染
        val valid = cardNumberField.validate() and
                expiryDateField.validate() and
                cvvField.validate() and
                firstNameField.validate() and
                lastNameField.validate() and
                phoneNumberField.validate()
        if (valid) {
            val cardNumber = cardNumberField.getText().replace(" ", "")
            val expiryDate = expiryDateField.getText().trim()
            val cvv = cvvField.getText().trim()
            val firstName = firstNameField.getText().trim()
            val lastName = lastNameField.getText().trim()
            var phoneNumber = phoneNumberField.getText().trim()
            // Produces "+<callingCode> <number>" with a single space, e.g. code 44 and "7700" give
            // "+44 7700".
            phoneNumber = "+${country?.callingCode ?: "852"} $phoneNumber"
            // The text before the first slash and the text after it are passed as the model's two
            // expiry parts.
            val split = expiryDate.split("/")
            val model = CardInputModel(
                cardNumber, split[0], split[1], cvv, "$firstName $lastName",
                firstName, lastName, phoneNumber, saveHintChecked
            )
            // The guard comes after validation, so a repeated tap still renders errors but does
            // not hand a second model to the listener.
            if (submitting) {
                return
            }
            // Ignores repeated submissions for one second
            submitting = true
            DelayedExecutor.schedule(1000) {
                resetSubmitting()
            }
            // The listener is called after the reset is scheduled, so the one-second window is
            // counted from this tap even if the listener takes time.
            confirmListener?.invoke(model)
        }
    }
}
