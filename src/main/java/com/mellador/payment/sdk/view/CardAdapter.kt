/*
 * A RecyclerView adapter shows saved payment tokens as card rows and tracks one selected token. It
 * keeps its own copy of the list, and rows count as selected when their token string equals that
 * of the selected card. A row click stores the selection and calls the listener but does not
 * redraw the rows, so the selection markers only change when setSelected, setCards or a rebind
 * runs. Each card face comes from its art URI through Glide, from one of two fixed internal faces,
 * or from a set of six generic faces picked by pickCardFace.
 */
package com.mellador.payment.sdk.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.mellador.payment.sdk.R
import com.mellador.payment.sdk.WonderPayment
import com.mellador.payment.sdk.model.PaymentTokenModel
import com.mellador.payment.sdk.utils.AmountFormatter
import com.mellador.payment.sdk.utils.CardIconProvider

/**
 * showArrow is fixed at construction: true shows an arrow on every row and hides the selection
 * marker, false does the opposite.
 */
class CardAdapter(
  private val showArrow: Boolean,
):RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until setOnCardClickListener is called; clicks before that only update selected.
     */
    private var listener: ((PaymentTokenModel) -> Unit)? = null

    private val cards = mutableListOf<PaymentTokenModel>()

    private var selected: PaymentTokenModel? = null

    /**
     * The default value is a marker meaning "draw the two-layer check"; any other resource id is
     * drawn on its own as the selected background.
     */
    private var selectedBg = R.mipmap.ic_selected

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val faceImg: ImageView = itemView.findViewById(R.id.iv_face)

        val faceLogo: ImageView = itemView.findViewById(R.id.iv_face_logo)

        val faceName: TextView = itemView.findViewById(R.id.tv_face_name)

        val tvLastNumber: TextView = itemView.findViewById(R.id.tv_last_number)

        val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)

        val tvDesc: TextView = itemView.findViewById(R.id.tv_desc)

        val flSelect: FrameLayout = itemView.findViewById(R.id.fl_select)

        val ivSelectBg: ImageView = itemView.findViewById(R.id.iv_select_bg)

        val ivSelect: ImageView = itemView.findViewById(R.id.iv_select)

        val ivRight: ImageView = itemView.findViewById(R.id.iv_right)

        private fun onItemClick(adapter: CardAdapter, item: PaymentTokenModel, v: View) {
            // No notify call here, so this row and the previously selected row keep their markers
            // until they are bound again.
            adapter.selected = item
            adapter.listener?.invoke(item)
        }

        fun bind(item: PaymentTokenModel, isSelected: Boolean) {
            val card = item.creditCard
            faceName.text = card?.holderName ?: ""
            tvLastNumber.text = "**" + AmountFormatter.lastDigits(item.creditCard?.number, 4)

            val typeName = CardIconProvider.labelResIds.get(item.creditCard?.brand)?.let { itemView.resources.getString(it) } ?: ""

            val tokenDesc = item.tokenization?.descriptorName
            // A non-empty descriptor name from tokenization wins; otherwise the brand label goes
            // into the R.string.scard template, with "" if the brand has no label.
            val description = if (!tokenDesc.isNullOrEmpty()) {
                tokenDesc
            } else {
                itemView.resources.getString(R.string.scard).replace("%s", typeName)
            }

            val art = item.tokenization?.artUri
            // A recycled row may still be loading another card's art; that request is dropped.
            Glide.with(itemView).clear(faceImg)
            // A card with art always uses its image, even when its internal type is also "jek" or
            // "wonder".
            if (!art.isNullOrEmpty()) {
                Glide.with(itemView)
                  .load(item.tokenization?.artUri)
                  .into(faceImg)

                faceName.visibility = View.GONE
                faceLogo.visibility = View.GONE
                tvDesc.text = description
            } else if ("jek" == item.internalCardType) {
                faceImg.setImageResource(R.mipmap.card_face_jek)
                faceName.visibility = View.GONE
                faceLogo.visibility = View.GONE
                tvDesc.text = itemView.resources.getString(R.string.scard).replace("%s", "JEK JCB")
            } else if ("wonder" == item.internalCardType) {
                faceImg.setImageResource(R.mipmap.card_face_wonder)
                faceName.visibility = View.GONE
                faceLogo.visibility = View.GONE
                tvDesc.text = itemView.resources.getString(R.string.scard).replace("%s", "Wonder JCB")
            } else {
                // Only this branch shows the holder name and brand logo on the face.
                faceImg.setImageResource(pickCardFace(item))
                faceName.visibility = View.VISIBLE
                faceLogo.visibility = View.VISIBLE
                faceName.text = item.creditCard?.holderName ?: ""
                tvDesc.text = description

                val logo = CardIconProvider.iconResIds[item.creditCard?.brand]
                // The logo is cleared when missing, so a recycled row does not keep the previous
                // card's brand logo.
                if (logo == null) {
                    faceLogo.setImageDrawable(null)
                } else {
                    faceLogo.setImageResource(logo)
                }
            }

            // The small brand icon is set in every branch and cleared in the same way when the
            // brand has no icon.
            val icon = CardIconProvider.iconResIds[item.creditCard?.brand]
            if (icon == null) {
                ivIcon.setImageDrawable(null)
            } else {
                ivIcon.setImageResource(icon)
            }

            tvDesc.setTextColor(WonderPayment.uiConfig.secondaryButtonColor)
            tvLastNumber.setTextColor(WonderPayment.uiConfig.secondaryTextColor)

            ivRight.setColorFilter(WonderPayment.uiConfig.primaryButtonBackground)
            ivSelectBg.setColorFilter(WonderPayment.uiConfig.primaryButtonBackground)
            ivSelect.setColorFilter(WonderPayment.uiConfig.primaryButtonColor)

            if (getShowArrow()) {
                ivRight.visibility = View.VISIBLE
                flSelect.visibility = View.GONE
            } else {
                ivRight.visibility = View.GONE
                flSelect.visibility = View.VISIBLE

                // When selected with the default selectedBg, a tinted background plus a front
                // check is shown; with a custom selectedBg only that image is shown and the front
                // check is hidden.
                if (isSelected) {
                    if (selectedBg == R.mipmap.ic_selected) {
                        ivSelect.visibility = View.VISIBLE
                        ivSelectBg.setImageResource(R.mipmap.ic_select_bg)
                        ivSelect.setImageResource(R.mipmap.ic_selected_front)
                    } else {
                        ivSelect.visibility = View.GONE
                        ivSelectBg.setImageResource(selectedBg)
                    }
                } else {
                    ivSelect.visibility = View.GONE
                    ivSelectBg.setImageResource(R.mipmap.ic_unselected)
                }
            }

            // The listener is replaced on each bind, so it always refers to the card currently in
            // this row.
            itemView.setOnClickListener { onItemClick(this@CardAdapter, item, it) }
        }
    }

    override fun getItemCount(): Int {
        return cards.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            // Selection is matched by token, so a different object with the same token is also
            // drawn as selected.
            holder.bind(cards[position], cards[position].token == selected?.token)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.view_card_item, parent, false)
        return ItemViewHolder(view)
    }

    fun getSelectedCard(): PaymentTokenModel? {
        return selected
    }

    fun setOnCardClickListener(listener: (PaymentTokenModel) -> Unit) {
        this.listener = listener
    }

    /**
     * The items are copied into the adapter's own list, so later changes to newData are not shown.
     */
    fun setCards(newData: List<PaymentTokenModel>, selected: PaymentTokenModel?) {
        cards.clear()
        cards.addAll(newData)
        this.selected = selected
        notifyDataSetChanged()
    }

    fun getShowArrow() = showArrow

    fun setSelected(selected: PaymentTokenModel?) {
        this.selected = selected
        notifyDataSetChanged()
    }

    /**
     * index must be between 0 and the current size, or the list throws; selection is not changed.
     */
    fun insertCard(index: Int, cardModel: PaymentTokenModel) {
        cards.add(index, cardModel)
        notifyItemInserted(index)
    }

    /**
     * Only the first card with the token is removed, and an unknown token does nothing; if that
     * card was selected, selected still holds it.
     */
    fun removeCard(token: String) {
        val index = cards.indexOfFirst { it.token == token }
        if (index >= 0) {
            cards.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * No notify call: the new background appears only on rows bound afterwards.
     */
    fun setSelectedBackground(resId: Int) {
        selectedBg = resId
    }

    // Cycles through the generic card faces, counting only preceding cards that use one
    private fun pickCardFace(item: PaymentTokenModel):Int {

        // position counts the earlier cards that have no art and are not "jek" or "wonder". For
        // example, in [art card, generic A, jek, generic B], B gets position 1.
        var position = 0
        for (card in cards) {
            // The loop stops at the first card equal to item; if item is not in the list, every
            // qualifying card is counted.
            if (card == item) {
                break
            }
            if (card.tokenization?.artUri?.isNotEmpty() == true
              || card.internalCardType == "jek" || card.internalCardType == "wonder") {
            }else{
                position++
            }
        }

        // This maps position to 1..6, so position 1 gives card_face_2 and position 6 wraps around
        // to card_face_1.
        when (1 + position % 6){
            1 -> return R.mipmap.card_face_1
            2 -> return R.mipmap.card_face_2
            3 -> return R.mipmap.card_face_3
            4 -> return R.mipmap.card_face_4
            5 -> return R.mipmap.card_face_5
            6 -> return R.mipmap.card_face_6
            else -> return R.mipmap.card_face_6
        }
    }
}
