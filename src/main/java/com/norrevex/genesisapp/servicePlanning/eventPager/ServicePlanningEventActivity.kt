/*
 * Hosts the service planning screens for one event. start puts the event and an optional event
 * list into the intent, and onCreate reads them back, throws if no event is present and shows the
 * event pager as the base screen. The public set…Fragment methods add screens on top of
 * frameContainer with back stack entries and set the toolbar title. A back stack listener then
 * sets the title from the type of the fragment on top. servicePlanningDate is shared between these
 * methods and that listener, so screens titled by date get their title back when they return to
 * the top.
 */
package com.norrevex.genesisapp.servicePlanning.eventPager

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable

import androidx.appcompat.widget.Toolbar

import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.models.ThemeColors
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentUserListFragment
import com.norrevex.genesisapp.servicePlanning.ServicePlanningListItem.Event
import com.norrevex.genesisapp.servicePlanning.ServicePlanningRehearsalListFragment
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowDetailsScreen
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowLedByDetailsScreen
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowListFragment
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowListItem.ServiceFlowDetails
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowPlaylistListFragment
import com.norrevex.genesisapp.servicePlanning.musicPlayer.MusicPlayerScreen
import com.norrevex.genesisapp.servicePlanning.musicPlayer.MusicPlayerTrack
import com.norrevex.genesisapp.shared.GenesisBaseActivity
import com.norrevex.genesisapp.utils.addToBackstackNoDupe

class ServicePlanningEventActivity : GenesisBaseActivity() {

    /**
     * Lazy, so it is first computed when setupToolbar styles the toolbar.
     */
    private val appearance: ThemeColors by lazy { appearanceInitializer() }
    /**
     * Non-null once onCreate finishes, because a missing event throws there.
     */
    var currentEvent: Event? = null
    var servicePlanningToolbar: Toolbar? = null
    /**
     * Null when start was given a null list.
     */
    var eventList: ArrayList<Event>? = null
    /**
     * The last date passed to a details, led-by or music player screen; the back stack listener
     * uses it as the title for the details and led-by screens.
     */
    var servicePlanningDate: String? = null

    companion object {
        const val EVENT_KEY_LIST = "EVENT_LIST"
        const val eventKey = "event"
        fun start(context: Context, event: Event, listItems: ArrayList<Event>?) {
            val intent = Intent(context, ServicePlanningEventActivity::class.java)
            intent.putExtra(ServicePlanningEventActivity.eventKey, event)
            intent.putParcelableArrayListExtra(ServicePlanningEventActivity.EVENT_KEY_LIST, listItems)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_serviceplanning_assignment)
        servicePlanningToolbar = findViewById(R.id.servicePlanningToolbar)
        setupToolbar()

        // API 33 and later use the typed getParcelable. Older versions cast with as?, so an extra
        // of another type gives null and leads to the exception below.
        currentEvent = intent?.extras?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(ServicePlanningEventActivity.eventKey, Event::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable<Parcelable>(ServicePlanningEventActivity.eventKey) as? Event
            }
        }

        // Also reached when the intent has no extras at all.
        if (currentEvent == null) {
            throw RuntimeException("ServicePlanningAssignmentActivity must be started with an event.")
        }

        eventList = intent?.extras?.let { it ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelableArrayList(ServicePlanningEventActivity.EVENT_KEY_LIST, Event::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelableArrayList(ServicePlanningEventActivity.EVENT_KEY_LIST)
            }
        }

        // Not added to the back stack, so the pager is the base screen. Back with an empty stack
        // finishes the activity. A recreated activity keeps the screens that it restored.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .replace(
                R.id.frameContainer,
                ServicePlanningEventPagerFragment.newInstance(currentEvent!!, eventList)
            )
            .commit()
        // Registered on every onCreate, including after recreation.
        setToolbarTitleOnBackPress()
    }

    private fun setupToolbar() {
        servicePlanningToolbar?.run {
            setBackgroundColor(appearance.toolbarBackgroundColor)
            setTitleTextColor(appearance.primaryTextColor)
            setTitle(R.string.service)
            elevation = 4.0f
            // Once the toolbar is set as the support action bar, supportActionBar below refers to
            // this toolbar.
            setSupportActionBar(this)
            supportActionBar?.let {
                it.setDisplayShowHomeEnabled(true)
                it.setDisplayHomeAsUpEnabled(true)
                it.setHomeAsUpIndicator(upArrow)
                it.setDisplayShowTitleEnabled(true)
            }
            // The toolbar arrow goes through the same back handling as the system back button.
            setNavigationOnClickListener { onBackPressed() }
        }
    }

    /**
     * Public so the hosted screens can set a title from a string resource.
     */
    fun setupToolbarTitle(title: Int) {
        servicePlanningToolbar?.run {
            setTitle(title)
        }
    }

    private fun setupToolbarTitle(title: String) {
        servicePlanningToolbar?.run {
            setTitle(title)
        }
    }

    override fun onBackPressed() {
        // Pops one added screen. With an empty stack the default handling finishes the activity.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    fun setToolbarTitleOnBackPress() {
        supportFragmentManager.addOnBackStackChangedListener {
            // The listener runs on both push and pop. findFragmentById gives the most recently
            // added fragment in the container, which is the top screen. Example: playlist added
            // over the pager, then back pops it, the pager is found, and the else branch sets the
            // service flow title.
            when (supportFragmentManager.findFragmentById(R.id.frameContainer)) {
                is ServiceFlowPlaylistListFragment -> setupToolbarTitle(R.string.playlist)
                is ServiceFlowListFragment -> setupToolbarTitle(R.string.serviceFlow)
                is ServicePlanningAssignmentUserListFragment -> setupToolbarTitle(R.string.assignments)
                is ServicePlanningRehearsalListFragment -> setupToolbarTitle(R.string.rehearsals)
                is ServiceFlowDetailsScreen -> {
                    // Blank title if no date was stored yet.
                    setupToolbarTitle(servicePlanningDate ?: "")
                }
                is ServiceFlowLedByDetailsScreen -> {
                    setupToolbarTitle(servicePlanningDate ?: "")
                }
                is MusicPlayerScreen -> {
                    // The music player screen shows no title.
                    setupToolbarTitle("")
                }
                else -> setupToolbarTitle(R.string.serviceFlow)
            }
        }
    }

    /**
     * Added rather than replaced, so the pager stays below it and comes back on pop. The title is
     * set at once instead of waiting for the listener.
     */
    fun setServiceFlowPlaylistSubFragment() {
        setupToolbarTitle(R.string.playlist)
        supportFragmentManager.beginTransaction()
            .add(R.id.frameContainer, ServiceFlowPlaylistListFragment.newInstance())
            .addToBackStack("ServiceFlowPlaylistListFragment")
            .commit()
    }


    fun setServiceFlowDetailsSubFragment(strDate : String, serviceFlowDetails: ServiceFlowDetails) {
        // Stored before the screen is added so the listener can restore this title when the screen
        // returns to the top.
        servicePlanningDate = strDate
        setupToolbarTitle(strDate)
        supportFragmentManager.beginTransaction().add(R.id.frameContainer, ServiceFlowDetailsScreen.newInstance(serviceFlowDetails))
            .addToBackStack("ServiceFlowDetailsScreen")
            .commit()
    }

    fun setServiceFlowLedByDetailsSubFragment(strDate : String) {
        // Same as for the details screen: stored so the listener can restore the title.
        servicePlanningDate = strDate
        setupToolbarTitle(strDate)
        supportFragmentManager.beginTransaction()
            .add(R.id.frameContainer, ServiceFlowLedByDetailsScreen.newInstance())
            .addToBackStack("ServiceFlowLedByDetailsScreen").commit()
    }

    fun setServiceFlowMusicPlayerFragment(strDate : String? = null, musicList : List<MusicPlayerTrack>) {
        // A null date keeps the date stored before.
        if (strDate != null) {
            servicePlanningDate = strDate
        }
        setupToolbarTitle("")
        supportFragmentManager.beginTransaction().run {
            // The transaction is built by addToBackstackNoDupe with the player screen and its tag,
            // and the transaction that run returns is committed.
            addToBackstackNoDupe(
                supportFragmentManager,
                R.id.frameContainer,
                MusicPlayerScreen.newInstance(musicList),
                "MusicPlayerScreen"
            )
        }.commit()
    }
}
