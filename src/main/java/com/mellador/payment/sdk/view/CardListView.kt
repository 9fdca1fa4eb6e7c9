/*
 * Shows saved payment cards in a FrameLayout, with a row of accepted card-brand icons, an add-card
 * row and a pay button, and passes user actions to callbacks set by the caller. Every constructor
 * runs initView, which inflates the layout, binds the lateinit views, applies the shared UI
 * colours and wires up the CardAdapter, so no other method may run before it. Cards come in
 * through setData, insertCard and removeCard. After each of these, the pay button, divider and
 * list are hidden while the adapter is empty. A row tap goes to the select listener, and the pay
 * button passes the adapter's current selection to the confirm listener.
 */
package com.mellador.payment.sdk.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.CardType
import com.mellador.payment.sdk.model.PaymentTokenModel
import com.mellador.payment.sdk.utils.CardIconProvider
import com.mellador.payment.sdk.utils.ViewStyler

class CardListView : FrameLayout, CardListContract {

    /**
     * Holds one icon per accepted card type and is rebuilt on each setCardType call.
     */
    lateinit var cardTypeLayout: LinearLayout

    lateinit var addCardLayout: LinearLayout

    lateinit var payButton: TextView
    lateinit var dividerLine: View
    lateinit var cardRecycler: RecyclerView

    /**
     * Kept so that later list changes keep the pay button hidden when no text was set.
     */
    private var buttonText: String? = null

    // With showArrow each row shows a forward arrow instead of the selection marker.
    private var showArrow = false

    private var addListener: (() -> Unit)? = null
    /**
     * Receives the card of a tapped row.
     */
    private var selectListener: ((PaymentTokenModel) -> Unit)? = null
    /**
     * Receives the adapter's selected card when the pay button is pressed.
     */
    private var confirmListener: ((PaymentTokenModel) -> Unit)? = null

    private lateinit var cardAdapter: CardAdapter

    override fun getView(): View = this

    constructor(context: Context) : super(context) {
        initView(context)
    }

    /**
     * The flag must be set before initView, because the adapter is built there with the value it
     * has at that moment; the other constructors leave it false.
     */
    constructor(context: Context, showArrow: Boolean) : super(context) {
        this.showArrow = showArrow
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

    override fun setAddListener(listener: () -> Unit) {
        addListener = listener
    }

    override fun setButtonText(text: String?) {
        buttonText = text
        // A null text hides the button, and setData, insertCard and removeCard keep it hidden
        // while buttonText stays null.
        if (text == null) {
            payButton.visibility = GONE
        } else {
            payButton.visibility = VISIBLE
            payButton.text = text
        }
    }

    override fun setCardType(cardTypes: List<CardType>) {
        // Clearing first makes repeated calls replace the icons instead of appending to them. Each
        // icon is 20x14 dp with an 8 dp end margin, which at density 2.0 is 40x28 px with a 16 px
        // margin.
        cardTypeLayout.removeAllViews()
        cardTypes.forEach {
            val contentImageView = ImageView(context)
            val contentLayoutParams = MarginLayoutParams(toPx(20), toPx(14))
            contentLayoutParams.marginEnd = toPx(8)
            contentImageView.layoutParams = contentLayoutParams
            contentImageView.scaleType = ImageView.ScaleType.FIT_CENTER

            // A type with no entry in iconResIds still adds an empty ImageView that takes up
            // space.
            CardIconProvider.iconResIds[it.type]?.let { resId -> contentImageView.setImageResource(resId) }

            cardTypeLayout.addView(contentImageView)
        }
    }

    override fun setConfirmListener(listener: (PaymentTokenModel) -> Unit) {
        confirmListener = listener
    }

    override fun setData(cardList: List<PaymentTokenModel>) {
        cardAdapter.setCards(cardList, null)
        // The button shows only when there is at least one card and a non-null text; two cards
        // with a null buttonText leaves it gone.
        payButton.visibility = if (cardList.isEmpty() || buttonText == null) GONE else VISIBLE
        dividerLine.visibility = if (cardList.isEmpty()) GONE else VISIBLE
        cardRecycler.visibility = if (cardList.isEmpty()) GONE else VISIBLE
    }

    fun setIconResource(resId: Int) {
        cardAdapter.setSelectedBackground(resId)
    }

    override fun setSelectListener(listener: (PaymentTokenModel) -> Unit) {
        selectListener = listener
    }

    override fun setSelectedCard(cardModel: PaymentTokenModel?) {
        cardAdapter.setSelected(cardModel)
    }

    override fun insertCard(index: Int, cardModel: PaymentTokenModel) {
        cardAdapter.insertCard(index, cardModel)
        // Visibility is recomputed from the adapter's count with the same rules as setData.
        payButton.visibility =
            if (cardAdapter.itemCount == 0 || buttonText == null) GONE else VISIBLE
        dividerLine.visibility = if (cardAdapter.itemCount == 0) GONE else VISIBLE
        cardRecycler.visibility = if (cardAdapter.itemCount == 0) GONE else VISIBLE
    }

    override fun removeCard(token: String) {
        // Removing the last card hides the button, divider and list.
        cardAdapter.removeCard(token)
        payButton.visibility =
            if (cardAdapter.itemCount == 0 || buttonText == null) GONE else VISIBLE
        dividerLine.visibility = if (cardAdapter.itemCount == 0) GONE else VISIBLE
        cardRecycler.visibility = if (cardAdapter.itemCount == 0) GONE else VISIBLE
    }

    private fun onAddClicked(v: View) {
        addListener?.invoke()
    }

    private fun onPayClicked(v: View) {
        // Nothing happens when the adapter reports no selection, so the confirm listener only ever
        // receives a card.
        cardAdapter.getSelectedCard()?.let {
            confirmListener?.invoke(it)
        }
    }

    private fun initView(context: Context) {
        LayoutInflater.from(context)
            .inflate(
                R.layout.view_payment_card,
                this, true
            )
        // Replaces any layout params set by the caller: the width matches the parent and the
        // height wraps the content.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        cardTypeLayout = findViewById(R.id.ll_card_type)
        val cardLayout = findViewById<LinearLayout>(R.id.ll_payment_card)
        addCardLayout = findViewById(R.id.ll_add_card)

        payButton = findViewById(R.id.tv_pay)
        dividerLine = findViewById(R.id.v_line)
        dividerLine.setBackgroundColor(WonderPayment.uiConfig.dividerColor)
        cardRecycler = findViewById(R.id.rv_card_list)

        ViewStyler.styleSecondary(cardLayout)
        ViewStyler.stylePrimary(payButton)

        findViewById<TextView>(R.id.tv_card)
            .setTextColor(WonderPayment.uiConfig.primaryTextColor)
        findViewById<ImageView>(R.id.iv_add_card_bg)
            .setColorFilter(WonderPayment.uiConfig.primaryButtonBackground)
        findViewById<ImageView>(R.id.iv_add_card)
            .setColorFilter(WonderPayment.uiConfig.primaryButtonColor)

        cardRecycler.layoutManager = LinearLayoutManager(context)
        // showArrow is read here once, so changing it later has no effect on the rows.
        cardAdapter = CardAdapter(showArrow)
        cardRecycler.adapter = cardAdapter
        // This is the default selection marker, which setIconResource can replace.
        cardAdapter.setSelectedBackground(R.mipmap.ic_selected)
        // The listener is looked up at tap time, so setSelectListener can be called after
        // construction; the same holds for the add and pay handlers.
        cardAdapter.setOnCardClickListener { cardModel ->
            selectListener?.invoke(cardModel)
        }
        addCardLayout.setOnClickListener(this::onAddClicked)
        payButton.setOnClickListener(this::onPayClicked)
    }

    // Converts a dp value to pixels using the display density.
    fun toPx(dp: Int): Int {
        // The result is truncated: 8 dp at density 1.33 gives 10.64, which becomes 10 px.
        return (dp * resources.displayMetrics.density).toInt()
    }
}
