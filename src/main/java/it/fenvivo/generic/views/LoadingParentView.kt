/*
 * Frame layout that keeps its own inflated shell as its first direct child and sends every later
 * added view into the shell's content container. Content placed in XML or code therefore sits
 * under a progress overlay. The shell is added during init, so the childCount check in each
 * addView overload is true for the shell and false for everything after it. Callers and subclasses
 * show or hide the overlay with showProgress and hideProgress.
 */
package it.fenvivo.generic.views

import it.fenvivo.generic.R

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import unnamed.UiHelper

open class LoadingParentView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    lateinit var v: View

    init {
        initView(context, attrs)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        // Must run in init: until the shell is added, any addView would create a direct child
        // instead of going to the container.
        v = LayoutInflater.from(context).inflate(R.layout.layout_loading_parent_view, this, false)

        v.let {
            it.id = id
            addView(it)
        }

    }

    fun showProgress() {
        // Passes true to the fade helper; hideProgress passes false for the same view.
        UiHelper.fadeView(findViewById<FrameLayout>(R.id.progress), true, context)
    }

    fun hideProgress() {
        UiHelper.fadeView(findViewById<FrameLayout>(R.id.progress), false, context)
    }

    override fun addView(child: View?) {
        when (childCount) {
            0 -> {
                super.addView(child)
            }
            else -> {
                findViewById<FrameLayout>(R.id.contentContainer).addView(child)
            }
        }
    }

    /**
     * Index-based overloads apply the index within the content container, not within this layout.
     */
    override fun addView(child: View?, index: Int) {
        when (childCount) {
            0 -> {
                super.addView(child, index)
            }
            else -> {
                findViewById<FrameLayout>(R.id.contentContainer).addView(child, index)
            }
        }
    }

    override fun addView(child: View?, params: ViewGroup.LayoutParams?) {
        when (childCount) {
            0 -> {
                super.addView(child, params)
            }
            else -> {
                findViewById<FrameLayout>(R.id.contentContainer).addView(child, params)
            }
        }
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        when (childCount) {
            0 -> {
                super.addView(child, index, params)
            }
            else -> {
                findViewById<FrameLayout>(R.id.contentContainer).addView(child, index, params)
            }
        }
    }

    override fun addView(child: View?, width: Int, height: Int) {
        when (childCount) {
            0 -> {
                super.addView(child, width, height)
            }
            else -> {
                findViewById<FrameLayout>(R.id.contentContainer).addView(child, width, height)
            }
        }
    }

}
