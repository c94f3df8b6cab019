/*
 * Runs a swipeable onboarding slideshow whose slides are layout resources inflated on demand by an
 * inner PagerAdapter. onCreate reads the origin extra and the subscription level to choose four or
 * five slides and fills layouts. It then wires the pager, the page listener and the finish button.
 * The adapter, the dot row and the listener all index into that same layouts list. The page
 * listener swaps the dot row for the finish button on the last slide, and both the button and the
 * back key route on origin to the next screen.
 */
package com.calsatra.push.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.calsatra.push.R
import com.calsatra.push.global.SubscriptionLevel
import com.calsatra.push.utils.AppUtils

class OnBoardingController : AppCompatActivity() {
    private var pager: ViewPager? = null
    private var dotsLayout: LinearLayout? = null
    /**
     * Slide layout ids in page order. The list is filled once in onCreate before the adapter is
     * attached, and getCount, instantiateItem and updateDots all read it.
     */
    private var layouts = ArrayList<Int>()
    private var introMode: Boolean = false
    private var gotItButton: Button? = null
    /**
     * Stays empty when no origin extra is given. In that case the button opens
     * RegistrationController and back simply finishes.
     */
    private var origin: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }

        setContentView(R.layout.activity_introduction)

        val intent = intent
        val extras = intent.extras

        if (extras != null) {
            introMode = extras.getBoolean("intro", false)
            origin = extras.getString("origin", "")
        }

        pager = findViewById(R.id.view_pager)
        dotsLayout = findViewById(R.id.layoutDots)
        gotItButton = findViewById(R.id.gotItButton)

        var slideLayouts: IntArray
        // Five slides are used when the level is "t3" or the screen was opened from registration,
        // otherwise four. onPageSelected hard-codes the matching last indices 4 and 3, so the two
        // must change together.
        if ((SubscriptionLevel.getLevel() == "t3")  || (origin == "RegistrationController"))  {
            slideLayouts = intArrayOf(R.layout.welcome_slide2, R.layout.welcome_slide3, R.layout.welcome_slide4, R.layout.welcome_slide5, R.layout.welcome_slide6)
        } else {
            slideLayouts = intArrayOf(R.layout.welcome_slide2, R.layout.welcome_slide3, R.layout.welcome_slide4, R.layout.welcome_slide5)
        }

        for (i in slideLayouts.indices) {
            layouts.add(slideLayouts[i])
        }

        // Draws the dot row for the first page before any page-change event arrives.
        updateDots(0)

        // making notification bar transparent
        makeStatusBarTransparent()

        val myViewPagerAdapter = OnBoardingPagerAdapter()
        pager!!.adapter = myViewPagerAdapter
        pager!!.addOnPageChangeListener(pageChangeListener)

        gotItButton!!.setOnClickListener {
            // The read flag is set before navigating, whichever branch is taken.
            AppUtils.helper.setOnboardingPagesRead(true)
            val intentNext: Intent = if (origin == "RegistrationController") {
                Intent(this@OnBoardingController, RegistrationController::class.java)
            } else if (origin == "SupportController") {
                Intent(this@OnBoardingController, SupportController::class.java)
            } else {
                Intent(this@OnBoardingController, RegistrationController::class.java)
            }
            startActivity(intentNext)
        }
    }

    override fun onBackPressed() {
        // Known origins go back to that screen. Any other origin, including the empty default,
        // just finishes this activity.
        val intent = when (origin) {
            "HomeController" -> Intent(this@OnBoardingController, HomeController::class.java)
            "RegistrationController" -> Intent(this@OnBoardingController, RegistrationController::class.java)
            "SupportController" -> Intent(this@OnBoardingController, SupportController::class.java)
            else -> {
                finish()
                return
            }
        }
        startActivity(intent)
    }

    private var pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            // Example: level "t3" gives five slides, so position 4 is the last one. With neither
            // condition there are four slides, so 3 is the last. On that page the finish button
            // replaces the dot row, and every other page shows the dots.
            if (((SubscriptionLevel.getLevel() == "t3") || (origin == "RegistrationController")) && (position == 4) ||
                ((SubscriptionLevel.getLevel() != "t3") && (origin != "RegistrationController") && (position == 3))) {
                dotsLayout!!.visibility = View.GONE
                gotItButton!!.visibility = View.VISIBLE
            } else {
                dotsLayout!!.visibility = View.VISIBLE
                gotItButton!!.visibility = View.GONE
            }
            updateDots(position)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageScrollStateChanged(state: Int) {}
    }

    private inner class OnBoardingPagerAdapter : PagerAdapter() {
        private var inflater: LayoutInflater? = null

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Each page inflates its layout by position and is added to the container. The view
            // itself is returned as the page key, which isViewFromObject compares by identity and
            // destroyItem removes.
            inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater!!.inflate(layouts[position], container, false)
            container.addView(view)
            // Tapping a page advances the pager by one, alongside swiping.
            view.setOnClickListener {
                val page = pager!!.currentItem
                pager!!.currentItem = page + 1
            }
            return view
        }

        override fun getCount(): Int = layouts.size

        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val view = obj as View
            container.removeView(view)
        }
    }

    private fun updateDots(currentPage: Int) {
        // Rebuilds the whole row on every call: one TextView per slide in the light color, then
        // the current page's entry recolored. currentPage must be a valid index into layouts.
        val dots = arrayOfNulls<TextView>(layouts.size)
        dotsLayout!!.removeAllViews()

        for (i in dots.indices) {
            dots[i] = TextView(this)
            dots[i]!!.text = Html.fromHtml("&#8226;")
            dots[i]!!.textSize = 35f
            dots[i]!!.setTextColor(resources.getColor(R.color.colorPrimaryLight))
            dotsLayout!!.addView(dots[i])
        }

        // Guards the recolor against an empty layouts list.
        if (dots.isNotEmpty()) {
            dots[currentPage]!!.setTextColor(resources.getColor(R.color.colorPlatinum))
        }
    }

    private fun makeStatusBarTransparent() {
        window.apply {
            // The window must draw system bar backgrounds for statusBarColor to take effect.
            // Together with the fullscreen layout flags set in onCreate, this lets content show
            // under a clear status bar.
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
        }
    }
}
