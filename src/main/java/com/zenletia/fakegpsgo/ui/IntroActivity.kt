/*
 * Runs the full-screen intro: a ViewPager of fragments, each inflating a layout passed in its
 * arguments, with dot indicators and Back/Next buttons refreshed on every page change. Swiping
 * drives a background colour animation by seeking its play time rather than running it, so the
 * colour blends from the first slide colour toward the third. On the last page, Next opens
 * MainActivity or, when launched with closeWithBack, only finishes and returns to the caller.
 * launch is the entry point that sets that flag.
 */
package com.zenletia.fakegpsgo.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.zenletia.fakegpsgo.R

class IntroActivity : BaseActivity(), ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Read from the launch intent; when true, finishing the intro does not start MainActivity.
     */
    internal var closeWithBack: Boolean = false

    private var mSectionsPagerAdapter: IntroSectionsPagerAdapter? = null

    /**
     * start() is never called on it; onPageScrolled sets its play time, so it works as a colour
     * interpolator over the scroll position.
     */
    private var mColorAnimation: ValueAnimator? = null

    /**
     * Last selected page index, which Next uses to decide between scrolling and finishing.
     */
    private var currentPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setFullScreen comes before setContentView because the window feature request has to
        // precede content.
        setFullScreen()
        setContentView(R.layout.activity_intro)

        closeWithBack = intent.getBooleanExtra(ARG_CLOSE_BACK, false)

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = IntroSectionsPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        findViewById<ViewPager>(R.id.containerViewPager)?.adapter = mSectionsPagerAdapter

        findViewById<View>(R.id.btn_next)!!.setOnClickListener(this)
        findViewById<View>(R.id.btn_back)!!.setOnClickListener(this)

        // Called directly for the first page, because the page listener is only attached further
        // down and would not report page 0.
        onPageSelected(0)

        mColorAnimation = ValueAnimator.ofObject(ArgbEvaluator(),
                ResourcesCompat.getColor(resources, R.color.background_slide_first, null),
                ResourcesCompat.getColor(resources, R.color.background_slide_third, null))
        mColorAnimation?.addUpdateListener { animator ->
            val viewPager = findViewById<ViewPager>(R.id.containerViewPager)
            if (viewPager != null) {
                viewPager.setBackgroundColor(animator.animatedValue as Int)
            }
        }
        // Duration is (count - 1) times the same per-page step that onPageScrolled uses, so the
        // whole scroll range spans the whole animation; with 2 pages the duration is one step, and
        // reaching page 1 gives the end colour.
        mColorAnimation?.duration = (mSectionsPagerAdapter!!.count - 1) * 10000000000L
        val viewPager = findViewById<ViewPager>(R.id.containerViewPager)
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this)
        }
        findViewById<ViewPager>(R.id.containerViewPager)?.isScrollbarFadingEnabled = true
        // The third indicator is hidden because the adapter serves only two pages.
        findViewById<View>(R.id.v_tab3)!!.setVisibility(View.GONE)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (mColorAnimation != null) {
            // Position plus offset is the fractional page, scaled by the per-page step; halfway
            // from page 0 to page 1 gives half a step, so the colour is halfway between the two.
            mColorAnimation!!.currentPlayTime = ((position + positionOffset) * 10000000000L).toLong()
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * Resets every indicator and button first, then marks the current page: page 0 hides Back, and
     * page 1 shows Back and relabels Next as start. Positions past 1 keep only the reset state.
     */
    override fun onPageSelected(position: Int) {
        currentPosition = position
        //RESET
        findViewById<View>(R.id.v_tab1)!!.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_status, null))
        findViewById<View>(R.id.v_tab2)!!.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_status, null))
        findViewById<View>(R.id.v_tab3)!!.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_status, null))
        findViewById<Button>(R.id.btn_back)!!.setVisibility(View.INVISIBLE)
        findViewById<Button>(R.id.btn_next)!!.setText(R.string.next)

        //CHECK
        when (position) {
            0 -> findViewById<View>(R.id.v_tab1)!!.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_status_selected, null))
            1 -> {
                findViewById<Button>(R.id.btn_back)!!.setVisibility(View.VISIBLE)
                findViewById<View>(R.id.v_tab2)!!.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_status_selected, null))
                findViewById<Button>(R.id.btn_next)!!.setText(R.string.start)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_back -> {
                val viewPager = findViewById<ViewPager>(R.id.containerViewPager)
                if (viewPager != null) {
                    // arrowScroll moves one page in the given direction, using the pager's own
                    // scroll animation.
                    viewPager.arrowScroll(View.FOCUS_LEFT)
                }
            }
            // Next scrolls while another page remains; on the last page (index count - 1) it ends
            // the intro.
            R.id.btn_next ->
                if (currentPosition + 1 < mSectionsPagerAdapter!!.count) {
                    val viewPager = findViewById<ViewPager>(R.id.containerViewPager)
                    if (viewPager != null) {
                        viewPager.arrowScroll(View.FOCUS_RIGHT)
                    }
                } else {

                    if (!closeWithBack) {
                        MainActivity.launch(this)
                    }

                    finish()
                    // Called right after finish so the fade replaces the default exit transition.
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    class PlaceholderFragment : Fragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {
            // The layout id must come from newInstance; a fragment created without arguments
            // throws here.
            return inflater.inflate(arguments!!.getInt(ARG_SECTION_LAYOUT), container, false)
        }

        companion object {

            fun newInstance(@LayoutRes layout: Int): PlaceholderFragment {
                val fragment = PlaceholderFragment()
                val args = Bundle()
                args.putInt(ARG_SECTION_LAYOUT, layout)
                fragment.arguments = args
                return fragment
            }

            private const val ARG_SECTION_LAYOUT = "LAYOUT"
        }
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private class IntroSectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Maps a page index to its layout; any other index falls back to the first layout.
         */
        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment.
            when (position) {
                0 -> return PlaceholderFragment.newInstance(R.layout.fragment_intro_1)
                1 -> return PlaceholderFragment.newInstance(R.layout.fragment_intro_2)
                2 -> return PlaceholderFragment.newInstance(R.layout.fragment_intro_3)
            }
            return PlaceholderFragment.newInstance(R.layout.fragment_intro_1)
        }

        /**
         * Only two pages are served, so getItem never reaches the third layout.
         */
        override fun getCount(): Int {
            // Show 2 total pages.
            return 2
        }

        /**
         * Pages have no titles.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return ""
        }
    }

    companion object {

        private val ARG_CLOSE_BACK = "ARG_CLOSE_BACK"

        /**
         * Passing true returns to the caller after the intro instead of launching MainActivity.
         */
        fun launch(context: Context, closeWithBack: Boolean) {
            val intent = Intent(context, IntroActivity::class.java)
            intent.putExtra(ARG_CLOSE_BACK, closeWithBack)
            context.startActivity(intent)
        }
    }

}
