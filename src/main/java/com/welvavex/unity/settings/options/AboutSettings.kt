package com.welvavex.unity.settings.options

import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.settings.CopyrightItemSelectedEvent
import com.welvavex.unity.settings.OpenBrowserEvent
import com.welvavex.unity.settings.SettingsItem
import com.welvavex.unity.settings.SettingsSubItem
import com.welvavex.unity.settings.ShowDevSettingsEvent
import com.welvavex.unity.util.getText

import org.greenrobot.eventbus.EventBus

/**
 * Being an object, these counters persist across every call of makeAboutOptions, so a rebuilt
 * section keeps counting from earlier presses.
 */
object AboutSettings {

	// These values track how many times the user pressed the version item in quick succession
	// and when the last press happened.
	var versionClickCount = 0
	var versionLastClickNanos: Long = 0

	/**
	 * Creates the section of the settings panel corresponding to the About section.
	 *
	 * @return the About section of the software settings.
	 */
	fun makeAboutOptions(): SettingsItem {
		val options = mutableListOf<SettingsSubItem>()
		var aboutItem: SettingsSubItem

		aboutItem = SettingsSubItem.Builder(getText(R.string.pr_about_mapping_title), SettingsSubItem.CellType.TEXT_CELL)
				.summary(getText(R.string.pr_about_mapping_ios))
				.persistent(false)
				.clickable(true)
				.clickListener { _ ->
					if (Platform.isMacOS() || Platform.isWindows())
						// Desktop platforms get the Java documentation page; every other platform
						// falls through to the iOS page.
						EventBus.getDefault().post(OpenBrowserEvent("https://developers.arcgis.com/java/"))
					else
						EventBus.getDefault().post(OpenBrowserEvent("https://developers.arcgis.com/ios/"))
				}
				.build()

		options.add(aboutItem)

		aboutItem = SettingsSubItem.Builder(getText(R.string.pr_about_maps_copyright_title), SettingsSubItem.CellType.TEXT_CELL)
				.summary(getText(R.string.pr_about_maps_copyright))
				.persistent(false)
				.clickable(true)
				.clickListener({
					LogUtils.i("User requested copyright information")
					EventBus.getDefault().post(CopyrightItemSelectedEvent())
				})
				.build()

		options.add(aboutItem)


		aboutItem = SettingsSubItem.Builder(getText(R.string.pr_privacy_policy_title), SettingsSubItem.CellType.TEXT_CELL)
				.persistent(false)
				.clickable(true)
				.clickListener({
					LogUtils.i("User requested privacy policy information")
					EventBus.getDefault().post(OpenBrowserEvent("https://www.vendor.example/privacy"))
				})
				.build()

		options.add(aboutItem)

		aboutItem = SettingsSubItem.Builder(getText(R.string.pr_version_title), SettingsSubItem.CellType.TEXT_CELL)
				.key(State.Prefs.VERSION.name)
				.persistent(false)
				.refreshable(true)
				.summary(Platform.getInstance().getDisplayVersion())
				.refreshListener({ item: SettingsSubItem ->
					item.setSummary(Platform.getInstance().getDisplayVersion())
				})
				.clickable(true)
				.clickListener({
					/*
					 * Counts the number of times the version item is clicked within a
					 * limited span of time so as to set state accordingly.
					 */
					val clickNanos = System.nanoTime()
					// 500000000 ns is 0.5 s, measured from the previous press rather than the
					// first, so presses each under half a second apart keep the count growing; a
					// slower press restarts it at 1.
					if (clickNanos - versionLastClickNanos < 500000000) { // half a second
						versionClickCount += 1
					} else {
						versionClickCount = 1
					}
					versionLastClickNanos = clickNanos
					// The seventh quick press is the first to post; the count is never reset here,
					// so every further quick press posts again.
					if (versionClickCount > 6) {
						EventBus.getDefault().post(ShowDevSettingsEvent())
					}
				})
				.build()

		options.add(aboutItem)

		val title: String = getText(R.string.pr_about_title)
		val summary: String = getText(R.string.about_prefs_summary)
		return SettingsItem(title, summary, options)
	}
}
