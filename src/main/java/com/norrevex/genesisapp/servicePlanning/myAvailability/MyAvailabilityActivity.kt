/*
 * Hosts the availability screens in one container: a tab fragment as the root, and an add form
 * pushed onto the back stack above it. A back stack listener sets the toolbar title and the add
 * button's visibility from whichever fragment sits in the container. LiveData from the view model
 * decides whether the app bar and the tab strip show. Back presses pop the form first and fall
 * through to default handling only when the stack is empty.
 */
package com.norrevex.genesisapp.servicePlanning.myAvailability

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.ActivityMyAvailabilityBinding
import com.norrevex.genesisapp.models.ThemeColors
import com.norrevex.genesisapp.shared.GenesisBaseActivity

class MyAvailabilityActivity : GenesisBaseActivity() {

    private lateinit var binding: ActivityMyAvailabilityBinding
    /**
     * Created with by viewModels(), so it is scoped to this activity and survives configuration
     * changes.
     */
    private val viewmodel: MyAvailabilityViewModel by viewModels()

    /**
     * createAppearance runs once, on its first read in setupToolbar, which happens after
     * super.onCreate.
     */
    private val appearance: ThemeColors by lazy {
        createAppearance()
    }

    companion object {
        /**
         * Sends no extras, so the screen always opens on the tab list.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, MyAvailabilityActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMyAvailabilityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar()
        handleBackPress()
        setToolbarTitleOnBackPress()

        // The tab fragment is placed without a back stack entry, so it is the root and a back
        // press from it reaches the else branch above. A recreated activity keeps the screens that
        // it restored, and the title and add button follow a restored form.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(R.id.frameContainer, MyAvailabilityTabFragment.newInstance())
            .commit()
        else if (supportFragmentManager.backStackEntryCount > 0) {
            setupToolbarTitle(R.string.add_blocked_date)
            setAddNewMyAvailabilityButtonVisibility(false)
        }

        binding.addNewMyAvailability.setOnClickListener {
            openAddMyAvailabilityFragment()
        }

        setObservers()
    }

    /**
     * A null item opens an empty form; otherwise the item is handed to the form's factory. The
     * title is set here straight away because the back stack listener only fires once the commit
     * has executed.
     */
    fun openAddMyAvailabilityFragment(myAvailabilityItem : MyAvailabilityListItem.MyAvailabilityItem? = null) {
        setupToolbarTitle(R.string.add_blocked_date)
        supportFragmentManager.beginTransaction().replace(R.id.frameContainer, AddMyAvailabilityFragment.newInstance(myAvailabilityItem))
            .addToBackStack(null).commit()
    }

    private fun setObservers(){
        viewmodel.tabsToShow.observe(this){
            // The strip shows only with two or more tabs; a list of one tab hides it.
            val isTabVisible = it.size > 1
            setTabsVisibility(isTabVisible)
        }
        // first controls the app bar and second controls the tab strip.
        viewmodel.showToolbarAndTabs.observe(this){pair->
            configureToolbarVisibility(pair.first, pair.second)
        }
    }

    private fun setupToolbarTitle(title : Int) {
        binding.includeTabView.customToolbar.setTitle(title)
    }

    private fun handleBackPress() {
        this.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                } else {
                    // Disabling the callback before calling onBackPressed makes the dispatcher
                    // skip it, so the default handling runs (for example, finishing the activity).
                    // The callback stays disabled afterwards.
                    isEnabled = false
                    onBackPressed()
                }
            }

        })
    }

    private fun setToolbarTitleOnBackPress() {
        supportFragmentManager.addOnBackStackChangedListener {
            // Any fragment other than the add form, including an empty container, gets the list
            // title and shows the add button.
            var title = R.string.myAvailability
            val currentFragment = supportFragmentManager.findFragmentById(R.id.frameContainer)
            if (currentFragment is AddMyAvailabilityFragment) {
                title = R.string.add_blocked_date

            }
            setAddNewMyAvailabilityButtonVisibility(title == R.string.myAvailability)
            setupToolbarTitle(title)
        }
    }

    private fun setAddNewMyAvailabilityButtonVisibility(isVisible: Boolean) {
        binding.addNewMyAvailability.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun setTabsVisibility(isTabVisible : Boolean) {
        binding.includeTabView.customTabLayout.visibility =
            if (isTabVisible) View.VISIBLE else View.GONE
        // This always forces the app bar visible, so it can undo an earlier showToolbarAndTabs
        // value with first = false. Whichever observer fires last decides the final state.
        configureToolbarVisibility(true, isTabVisible)
    }
    /**
     * Sets the two views independently. It is called by setTabsVisibility and by the
     * showToolbarAndTabs observer.
     */
    fun configureToolbarVisibility(showToolbar: Boolean, showTabs: Boolean) {
        binding.includeTabView.appBarLayout.visibility =
            if (showToolbar) View.VISIBLE else View.GONE
        binding.includeTabView.customTabLayout.visibility =
            if (showTabs) View.VISIBLE else View.GONE
    }

    private fun setupToolbar() {
        val toolbar = binding.includeTabView.customToolbar
        toolbar.setBackgroundColor(appearance.toolbarBackgroundColor)
        toolbar.setTitleTextColor(appearance.primaryTextColor)
            setupToolbarTitle(R.string.myAvailability)
        toolbar.elevation = 4f

        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(upArrow)
            setDisplayShowTitleEnabled(true)
        }

        // The navigation arrow goes through onBackPressed, so it follows the same callback path as
        // the system back button: it pops the form if one is open, otherwise it leaves the screen.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }
}
