/*
 * Wraps every base context with CalligraphyContextWrapper, and once a layout is set, hides that
 * layout's optional loading view after 100 ms. It then calls the onLoadingShown hook.
 */
package com.belretra.activity

import android.content.Context
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.belretra.view.hideView
import com.inoutdelivery.superpet.R
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

open class BaseActivity : AppCompatActivity() {
    val loading: View? by lazy { findViewById(R.id.loading) }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(
            CalligraphyContextWrapper.wrap(newBase))
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        loading?.let {
            it.postDelayed({
                it.hideView()
                onLoadingShown()
            } , 100)
        }
    }

    /**
     * Empty hook that subclasses may override; it runs only when the layout has a loading view,
     * right after that view is hidden.
     */
    open fun onLoadingShown(){

    }
}
