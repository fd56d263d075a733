/*
 * Hosts the attendance screen. start() passes a page id as an extra, and onCreate reads it back.
 * It titles the toolbar from the matching menu item, if any, and places the root fragment for that
 * page id.
 */
package com.norrevex.genesisapp.attendance

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.models.Config
import com.norrevex.genesisapp.shared.GenesisBaseActivity
import mb.android.kits.kmm.shared.config.getMenuItemByPageIdOrNull

class AttendanceActivity : GenesisBaseActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_shell_with_toolbar)

		// A missing extras bundle or value becomes an empty string, which still reaches the menu
		// lookup and the fragment.
		val pageId = intent.extras?.getString(PAGE_ID_KEY, "") ?: ""
		// When no menu item matches, the toolbar title is left unset.
		Config.projectConfig.getMenuItemByPageIdOrNull(pageId)?.let {
			setupToolbarWithTitle(it.title, false)
		}

		// A recreated activity keeps the page that it restored.
		if (savedInstanceState == null) supportFragmentManager.beginTransaction()
			.replace(R.id.frameContainer, AttendanceRootFragment.newInstance(pageId)).commit()
	}

	companion object {
		const val PAGE_ID_KEY = "pageId"

		fun start(context: Context, pageId: String) {
			val starter = Intent(context, AttendanceActivity::class.java)
			starter.putExtra(PAGE_ID_KEY, pageId)
			context.startActivity(starter)
		}
	}
}
