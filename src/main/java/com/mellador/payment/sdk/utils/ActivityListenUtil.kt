/*
 * Delivers an onActivityResult callback through a headless fragment stored in a FragmentManager
 * under a fixed tag. attachListener finds or adds that fragment and stores a listener on it. The
 * host activity must call dispatchActivityResult from its own onActivityResult, which forwards the
 * call to the fragment. The fragment calls the listener once and then drops it.
 */
package com.mellador.payment.sdk.utils

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object ActivityListenUtil {
    // 用于标识fragment的tag
    private const val TAG = "payment_listen_activity_fragment"

    /**
     * 绑定监听器，必要时先添加 HolderFragment
     */
    fun attachListener(
        fragmentManager: FragmentManager,
        listener: ActivityResultListener
    ): Fragment {
        // Reuses an existing holder, so a manager has at most one holder under this tag and a new
        // listener replaces the old one.
        var holder = findHolderFragment(fragmentManager)
        if (holder == null) {
            holder = addHolderFragment(fragmentManager)
        }
        holder.setListener(listener)
        return holder
    }

    /**
     * 在Activity中调用 onActivityResult() ，将结果发送给 HolderFragment 处理。
     * 如果无HolderFragment，则内部逻辑短路，啥也不做。
     */
    fun dispatchActivityResult(
        fragmentManager: FragmentManager,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        findHolderFragment(fragmentManager)?.onActivityResult(requestCode, resultCode, data)
    }

    fun findHolderFragment(manager: FragmentManager): HolderFragment? {
        // The cast is nullable, so a missing tag gives null, but a different fragment type under
        // this tag would throw ClassCastException.
        return manager.findFragmentByTag(TAG) as HolderFragment?
    }

    fun addHolderFragment(manager: FragmentManager): HolderFragment {
        val holder = HolderFragment()
        // The commit runs at once, so a findHolderFragment call right after it sees the holder;
        // allowing state loss lets it run even after state has been saved.
        manager.beginTransaction().add(holder, TAG).commitNowAllowingStateLoss()
        return holder
    }

    class HolderFragment : Fragment() {
        private var listener: ActivityResultListener? = null

        fun setListener(listener: ActivityResultListener) {
            this.listener = listener
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            listener?.onActivityResult(requestCode, resultCode, data);
            // The listener is one-shot: a later result reaches it only if attachListener is called
            // again.
            listener = null
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
