package com.norrevex.genesisapp

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.norrevex.genesisapp.attendance.AttendanceActivity
import com.norrevex.genesisapp.features.FeatureFlag
import com.norrevex.genesisapp.features.RuntimeBehavior
import com.norrevex.genesisapp.models.Config
import com.norrevex.genesisapp.servicePlanning.ServicePlanningTabsFragment
import com.norrevex.genesisapp.servicePlanning.ServicePlanningWelcomeScreenFragment
import com.norrevex.genesisapp.servicePlanning.db.ServicePlanningPreferencesUtils
import com.norrevex.genesisapp.servicePlanning.myAvailability.MyAvailabilityActivity
import com.norrevex.genesisapp.services.ChurchCrmSession
import com.norrevex.genesisapp.shared.GenesisBaseActivity
import mb.android.kits.kmm.shared.config.pages.ContentType
import mb.android.kits.sccrm.session.SessionUser

/**
 * The launcher: signs in through the sign-in stand-in when no one is signed in, then shows the service planning
 * module of the project config's menu; the toolbar's menu opens the config's other modules.
 */
class MainActivity : GenesisBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shell_with_toolbar)
        // The sign-in stand-in, then the church CRM session: the signed-in person and the permissions.
        if (!SessionUser.loggedIn()) ChurchCrmSession.start()

        val servicePlanning = Config.projectConfig.menu.firstOrNull { it.contentType is ContentType.ServicePlanning }
        setupToolbarWithTitle(servicePlanning?.title ?: getString(R.string.app_name), false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        if (savedInstanceState == null && servicePlanning != null) {
            // The welcome screen shows until its "get started" has been pressed once.
            val fragment = if (ServicePlanningPreferencesUtils.isServicePlanningWelcomeMessageShown()) {
                ServicePlanningTabsFragment.newInstance(servicePlanning.pageId)
            } else {
                ServicePlanningWelcomeScreenFragment.newInstance(servicePlanning.pageId)
            }
            supportFragmentManager.beginTransaction().replace(R.id.frameContainer, fragment).commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        otherModules().forEachIndexed { index, page -> menu.add(Menu.NONE, index, index, page.title) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val page = otherModules().getOrNull(item.itemId) ?: return super.onOptionsItemSelected(item)
        when (page.contentType) {
            is ContentType.MyAvailability -> MyAvailabilityActivity.start(this)
            is ContentType.Attendance -> AttendanceActivity.start(this, page.pageId)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** The menu's modules that open from the toolbar: My availability (when its flag is on) and Attendance. */
    private fun otherModules() = Config.projectConfig.menu.filter {
        when (it.contentType) {
            is ContentType.MyAvailability -> RuntimeBehavior.isFeatureEnabled(FeatureFlag.SERVICE_MY_AVAILABILITY)
            is ContentType.Attendance -> true
            else -> false
        }
    }
}
