/*
 * Shows the details of one service-flow entry: song title and author, start and end keys, labelled
 * notes, a collapsible song map, attached files, the led-by people, and buttons that open the song
 * in YouTube, Spotify, a purchase link or the host activity's music player. The item arrives in
 * the fragment arguments through newInstance and is handed to the activity-scoped
 * ServiceFlowViewModel before details are requested. Four flows from that view model then drive
 * all rendering through the observers set up in setObservers. Taps either call into
 * ServicePlanningEventActivity or launch external view intents, some with a browser fallback when
 * no app handles them.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.databinding.FragmentServiceFlowDetailsScreenBinding
import com.norrevex.genesisapp.helpers.ImageUtils
import com.norrevex.genesisapp.models.Config
import com.norrevex.genesisapp.servicePlanning.LedByUserListItem
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventActivity
import com.norrevex.genesisapp.servicePlanning.files.ServicePlanningFileHandler
import com.norrevex.genesisapp.shared.GenesisBaseFragment
import com.norrevex.genesisapp.utils.LifecycleUtils
import com.norrevex.genesisapp.utils.OutlineRoundedColorDrawable
import com.norrevex.genesisapp.utils.hslToRgb
import com.norrevex.genesisapp.utils.rgbToHsl
import com.norrevex.genesisapp.utils.toPx
import mb.android.kits.kmm.shared.config.model.BaseColorTheme

class ServiceFlowDetailsScreen : GenesisBaseFragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView. Every later access uses safe calls, so
     * observer or click callbacks that arrive without a view do nothing instead of touching
     * released views.
     */
    private var binding: FragmentServiceFlowDetailsScreenBinding? = null
    /**
     * Scoped to the host activity rather than this fragment, so the selected item, song list and
     * musicList are shared with other fragments of the same activity.
     */
    private val viewModel by activityViewModels<ServiceFlowViewModel>()

    private val fileHandler = ServicePlanningFileHandler()

    /**
     * Opens a file only while the fragment is attached and a selected item is present; otherwise
     * the tap is ignored. The trailing Unit makes the lambda's type (ServiceFlowItem.File) ->
     * Unit, which is what the adapter is constructed with.
     */
    val fileClickListener = { fileItem: ServiceFlowItem.File ->
        activity?.let { fragmentActivity ->
            viewModel.selectedServiceFlowDetails.value?.let { serviceFlowItem ->
                fileHandler.openFile(
                    fragmentActivity,
                    serviceFlowItem,
                    fileItem
                )
            }
        }
        Unit
    }

    /**
     * Created on first use, the first time setServiceFlowDetails receives a non-empty file list,
     * and then reused across later emissions.
     */
    private val adapter by lazy {
        ServiceFlowFileDetailsAdapter(fileClickListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = FragmentServiceFlowDetailsScreenBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        // Dropping the reference here lets the view hierarchy be released while the fragment
        // instance may live on, for example on the back stack.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments this block is skipped entirely and the view model keeps whatever item
        // it already holds.
        arguments?.let { args ->
            val serviceFlowFragmentData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                args.getParcelable(
                    SERVICE_PLANNING_DETAILS,
                    ServiceFlowListItem.ServiceFlowDetails::class.java
                )
            else
                args.getParcelable<Parcelable>(SERVICE_PLANNING_DETAILS) as? ServiceFlowListItem.ServiceFlowDetails

            serviceFlowFragmentData?.let {
                viewModel.setServiceDetails(it)
            } ?: run {
                // Reached when arguments exist but carry no ServiceFlowDetails under
                // SERVICE_PLANNING_DETAILS, which happens when the fragment is built without
                // newInstance.
                throw RuntimeException("Use ServiceFlowDetailsScreen.newInstance function to instantiate fragment.")
            }
        }

        // Runs after the arguments block, so setServiceDetails has already received the item
        // whenever arguments were supplied. The same call is reused for pull-to-refresh below.
        viewModel.getServiceFlowDetails()
        setObservers()

        binding?.apply {
            // The casts require the host to be ServicePlanningEventActivity and throw otherwise.
            // The event date falls back to an empty string when there is no current event.
            txtViewMore.setOnClickListener {
                (activity as ServicePlanningEventActivity).setServiceFlowLedByDetailsSubFragment(
                    viewModel.getCurrentEvent()?.dateWithYear ?: ""
                )
            }
            // The track list is built at tap time from musicList, which the songs observer assigns
            // only when it emits a non-empty list.
            llPlayAttachment.setOnClickListener {
                (activity as ServicePlanningEventActivity).setServiceFlowMusicPlayerFragment(
                    viewModel.getCurrentEvent()?.dateWithYear ?: "",
                    viewModel.musicList.map { it.toMusicPlayerTrack() }
                )
            }
            swipeToRefresh.setOnRefreshListener {
                viewModel.getServiceFlowDetails()
            }
        }

        binding?.llPlayYoutube?.setOnClickListener {
            val url = viewModel.selectedServiceFlowDetails.value?.song?.streamURL
            url?.let {
                val videoId = extractYouTubeVideoId(url)
                // The vnd.youtube scheme targets an installed YouTube handler. On
                // ActivityNotFoundException the original stream URL is opened in the browser
                // instead.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("${YOUTUBE_VIDEO_PREFIX}$videoId"))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                try {
                    startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    // If YouTube app is not installed, open the video in a browser
                    openUrlInBrowser(it)
                }
            }
        }

        // The URL may be null here; setViewDetails hides this button when purchaseURL is null or
        // empty.
        binding?.llPlayAmazon?.setOnClickListener {
            val url = viewModel.selectedServiceFlowDetails.value?.song?.purchaseURL
            openUrlInBrowser(url)
        }

        binding?.llPlaySpotify?.setOnClickListener {
            openSpotify()
        }
    }

    private fun extractYouTubeVideoId(url: String): String? {
        val regex = YOUTUBE_REGEX.toRegex()
        val matchResult = regex.find(url)
        return matchResult?.groupValues?.get(1)
    }

    private fun openSpotify() {
        val intent = Intent(Intent.ACTION_VIEW)
        val spotifyUri: String? = viewModel.selectedServiceFlowDetails.value?.song?.spotify_uri
        // The app-specific URI is tried first. The referrer extra identifies this package to the
        // receiving app as an android-app URI.
        intent.data = Uri.parse(spotifyUri)

        intent.putExtra(
            Intent.EXTRA_REFERRER,
            Uri.parse("android-app://${requireContext().packageName}")
        )

        try {
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            openUrlInBrowser(
                SPOTIFY_DEEP_LINKING_URL + viewModel.selectedServiceFlowDetails.value?.song?.spotify_uri?.split(
                    ":"
                )?.last()
            )
        }

    }

    private fun openUrlInBrowser(url: String?) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun setObservers() {
        // Renders only when both a view and a non-null item exist; null emissions leave the
        // previous content in place.
        LifecycleUtils.collectLatestOnCreate(viewModel.selectedServiceFlowDetails, viewLifecycleOwner) { serviceFlowItem ->
            binding?.let {
                serviceFlowItem?.let {
                    setViewDetails(it)
                }
            }
        }

        LifecycleUtils.collectLatestOnCreate(viewModel.serviceDetailsAndLedPeopleProfileInfo, viewLifecycleOwner) { detailInfo ->
            val callState = detailInfo.first
            val ledByUserList = detailInfo.second

            // Anything other than Success, such as Loading or a failure, leaves data null. The
            // branches below then act as if there is no responsible person.
            val data = when (callState) {
                is CallState.Success -> callState.data
                else -> {
                    null
                }
            }

            // The main layout is hidden only while the call is loading and is shown again for both
            // success and failure.
            displayViewInfo((callState) !is CallState.Loading)

            // View more is decided by how many led-by users there are when no responsible person
            // is set. With one user it appears only if that user's note is non-empty; with two or
            // more it always appears. When a responsible person exists it appears whenever the
            // list is non-empty. With responsible null and three users, the second branch gives
            // true.
            binding?.let { viewBinding ->
                val isShowViewMoreLayout = when {
                    (data?.responsible == null && ledByUserList.size == 1) -> ledByUserList.first().userNote?.isNotEmpty() == true
                    (data?.responsible == null && ledByUserList.size > 1) -> true
                    else -> ledByUserList.isNotEmpty()
                }

                viewBinding.txtViewMore.visibility =
                    if (isShowViewMoreLayout) View.VISIBLE else View.GONE

                // The empty view replaces the data layout only when there is no responsible person
                // and the led-by list is empty.
                val isEmpty = data?.responsible.isNullOrEmpty() && ledByUserList.isEmpty()
                // isNullOrEmpty also treats an empty responsible string as missing, unlike the
                // null checks used for View more.
                binding?.txtEmptyView?.visibility =
                    if (isEmpty) View.VISIBLE else View.GONE
                binding?.displayDataLayout?.visibility =
                    if (isEmpty) View.GONE else View.VISIBLE
            }
            // Called outside the binding check, but displayLedBySection does its own safe access
            // to the binding.
            displayLedBySection(ledByUserList)
        }

        // The first song becomes the current music details and the whole list is stored for the
        // player tap handler. An empty or null emission hides the attachment row without clearing
        // musicList.
        LifecycleUtils.collectLatestOnCreate(viewModel.selectedServiceFlowSongsList, viewLifecycleOwner) { serviceFilesList ->
            if (!serviceFilesList.isNullOrEmpty()) {
                viewModel.setCurrentMusicDetails(serviceFilesList.first())
                viewModel.musicList = serviceFilesList
            }
            binding?.llPlayAttachment?.isVisible = !serviceFilesList.isNullOrEmpty()
        }

        LifecycleUtils.collectLatestOnCreate(viewModel.refreshing, viewLifecycleOwner) {
            binding?.swipeToRefresh?.isRefreshing = it
        }
    }

    private fun displayViewInfo(isShow: Boolean) {
        binding?.apply {
            llMainView.isVisible = isShow
        }
    }

    private fun setViewDetails(flowDetails: ServiceFlowItem) {
        binding?.apply {
            // txtEventDate shows the activity name and is hidden when that name is absent.
            txtEventDate.text = flowDetails.activity?.activityName ?: ""
            txtEventDate.isVisible = !flowDetails.activity?.activityName.isNullOrEmpty()
            llPlaySpotify.isVisible = !flowDetails.song?.spotify_uri.isNullOrEmpty()
            llPlayAmazon.isVisible = !flowDetails.song?.purchaseURL.isNullOrEmpty()
            llPlayYoutube.isVisible = !flowDetails.song?.streamURL.isNullOrEmpty()
            // The when covers only Light and Dark, so it is exhaustive only while BaseColorTheme
            // has exactly those two values.
            imgPlayAttachment.setImageResource(
                when (Config.themeColors.themeStyle) {
                    BaseColorTheme.Light -> com.norrevex.genesisapp.R.drawable.ic_player_play_light
                    BaseColorTheme.Dark -> com.norrevex.genesisapp.R.drawable.ic_player_play_dark
                }
            )

            // Only the presence of song is tested here; the title and author texts are filled in
            // setServiceFlowDetails, falling back to empty strings.
            val hasSongData = flowDetails.song != null
            imgMusicIcon.isVisible = hasSongData
            txtEventSongsFileTitle.isVisible = hasSongData
            txtSongAuthorName.isVisible = hasSongData
        }
        // The remaining song fields are filled after the visibility flags above are set.
        setServiceFlowDetails(flowDetails)
    }

    private fun setServiceFlowDetails(songDetails: ServiceFlowItem) {
        binding?.apply {
            val songDetailsItem = songDetails.song

            // Keys are handled separately because their row has its own hide-or-show rule in
            // setSongKeys.
            setSongKeys(songDetails.songKey, songDetails.endingKey)

            txtEventSongsFileTitle.text = songDetailsItem?.songName ?: ""
            txtSongAuthorName.text = songDetails.song?.songAuthor ?: ""
            // Each labelled field is hidden when its value is null or empty, but its text is still
            // set below. getSpannableString gives a bold label on the first line and the value on
            // the second.
            txtNote.isVisible = !songDetails.activityNote.isNullOrEmpty()
            txtHymnNo.isVisible = !songDetailsItem?.hymnNumber.isNullOrEmpty()
            txtTempoBpm.isVisible = !songDetailsItem?.songTempo.isNullOrEmpty()
            txtMeter.isVisible = !songDetailsItem?.meter.isNullOrEmpty()
            txtCapo.isVisible = !songDetailsItem?.songCapo.isNullOrEmpty()
            txtSongNote.isVisible = !songDetailsItem?.songNotes.isNullOrEmpty()

            txtNote.text = getSpannableString(
                getString(com.norrevex.genesisapp.R.string.note),
                songDetails.activityNote ?: ""
            )
            txtHymnNo.text = getSpannableString(
                getString(com.norrevex.genesisapp.R.string.hynm_no),
                songDetailsItem?.hymnNumber ?: ""
            )
            txtTempoBpm.text = getSpannableString(
                getString(com.norrevex.genesisapp.R.string.tempo_bpm),
                songDetailsItem?.songTempo ?: ""
            )
            txtMeter.text = getSpannableString(
                getString(com.norrevex.genesisapp.R.string.meter),
                songDetailsItem?.meter ?: ""
            )
            txtCapo.text = getSpannableString(
                getString(com.norrevex.genesisapp.R.string.capo),
                songDetailsItem?.songCapo ?: ""
            )
            txtSongNote.text = getSpannableString(
                getString(com.norrevex.genesisapp.R.string.song_note_colon),
                songDetailsItem?.songNotes ?: ""
            )

            // Empty short names are dropped before joining. For example [V1, C, V2] becomes
            // "V1/C/V2", and no usable names give an empty string that hides the chip.
            val songMapShortName = getSongMapShortName(songDetails).joinToString("/")

            txtSongVerse.isVisible = songMapShortName.isNotEmpty()
            txtSongVerse.text = songMapShortName

            // The whole song-map section is hidden when the built text is empty, which happens
            // when song_map is null or has no entries.
            val songMap = getSongMap(songDetails)
            llSongMap.isVisible = songMap.isNotEmpty()
            txtSongMapNote.text = songMap
            // Lets the note text scroll inside its own bounds.
            txtSongMapNote.movementMethod = ScrollingMovementMethod()

            val files = songDetailsItem?.files
            rvFileList.isVisible = !files.isNullOrEmpty()
            txtFiles.isVisible = !files.isNullOrEmpty()
            // The adapter is attached only when files exist, so an empty list never creates the
            // lazy adapter.
            if (!files.isNullOrEmpty()) {
                rvFileList.adapter = adapter
                adapter.setFlowFileItemList(files)
            }

            // Tapping the verse chip behaves exactly like tapping the section header.
            txtSongVerse.setOnClickListener {
                llSongMapHeader.performClick() //trigger the click of songMapHeader
            }

            vwSongMapLine.setBackgroundColor(Config.themeColors.backgroundColorForSecondaryButton)
            // Toggles the divider and the note body together. The chevron follows the divider's
            // new visibility, so up means the body is now shown. Re-running this method only
            // replaces the listener and does not stack listeners.
            llSongMapHeader.setOnClickListener {
                vwSongMapLine.isVisible = !vwSongMapLine.isVisible
                llSongMapNote.isVisible = !llSongMapNote.isVisible
                serviceFlowDetailsSongMapDropdown.setImageResource(
                    if (vwSongMapLine.isVisible) com.norrevex.genesisapp.R.drawable.chevron_up else com.norrevex.genesisapp.R.drawable.chevron_down
                )
            }

            // New drawables are built on each emission so they pick up the current Config theme
            // colours.
            llSongMap.background = applyBackgroundColor()
            txtSongVerse.background = songVerseDrawable()
        }
    }

    private fun songVerseDrawable(): GradientDrawable {
        return GradientDrawable().apply {
            setColor(Config.themeColors.backgroundColorForSecondaryButton)
            shape = GradientDrawable.RECTANGLE
            // The border is 1.toPx() wide in the theme tint colour, and the corners use the grid4
            // dimension.
            setStroke(1.toPx(), Config.themeColors.tintColor)
            cornerRadius =
                resources.getDimensionPixelSize(com.norrevex.genesisapp.R.dimen.grid4)
                    .toFloat()
        }
    }

    private fun applyBackgroundColor(): StateListDrawable {
        val stateDrawable = StateListDrawable()
        // A 100 ms fade is used when leaving a state, for example on releasing a press.
        stateDrawable.setExitFadeDuration(100)

        val bgColor = Config.themeColors.toolbarBackgroundColor
        // The colour channels are unpacked from the packed int. For 0xFF336699 this gives red 0x33
        // (51), green 0x66 (102) and blue 0x99 (153), and alpha is ignored.
        val red = bgColor shr 16 and 0xff
        val green = bgColor shr 8 and 0xff
        val blue = bgColor and 0xff

        // derive the pressed colour by shifting the lightness of the toolbar colour
        val hsl = rgbToHsl(red, green, blue)
        // Dark colours are lightened and all others darkened by 15 in the lightness scale returned
        // by rgbToHsl. A lightness of 10 becomes 25, and 60 becomes 45, so the pressed state
        // always differs visibly.
        val lightness = if (hsl.lightness < 25)
            hsl.lightness + 15
        else
            hsl.lightness - 15
        val rgb = hslToRgb(hsl.hue, hsl.saturation, lightness)

        val pressedColor = Color.rgb(rgb.red, rgb.green, rgb.blue)

        val pressedBgColor = OutlineRoundedColorDrawable(pressedColor).apply {
            setCornerColor(Config.themeColors.backgroundColor)
            setOutlineColor(Config.themeColors.primaryTextColor)
        }
        val bgColorOut = OutlineRoundedColorDrawable(bgColor).apply {
            setCornerColor(Config.themeColors.backgroundColor)
            setOutlineColor(Config.themeColors.primaryTextColor)
        }

        // StateListDrawable uses the first state set that matches. The pressed entry must come
        // before the empty set, which matches every state, or the pressed colour would never show.
        stateDrawable.addState(intArrayOf(android.R.attr.state_pressed), pressedBgColor)
        stateDrawable.addState(intArrayOf(), bgColorOut)
        return stateDrawable
    }

    private fun getSongMapShortName(songDetails: ServiceFlowItem): List<String?> {
        val songMap = songDetails.song_map
        // Returns an empty list when song_map is null, so callers never need a null check.
        return songMap?.filter { !it.short_name.isNullOrEmpty() }
            ?.map { it.short_name }
            ?: mutableListOf()
    }

    private fun getSongMap(songDetails: ServiceFlowItem): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        val songMap = songDetails.song_map

        if (songMap != null) {
            for (item in songMap) {
                // Colours are read inside the loop, so every part uses the theme values current at
                // build time.
                val partNameColor = Config.themeColors.primaryTextColor
                val lyricsColor = Config.themeColors.secondaryTextColor

                // Apply bold and color to part_name
                val partName = "\n" + item.part_name + "\n\n"
                // Each part name is wrapped in newlines and styled bold in the primary text
                // colour. For a part "Verse 1" with lyrics "a<br />b" the builder gains "\nVerse
                // 1\n\na\nb".
                val formattedPartName = SpannableString(partName)
                formattedPartName.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    formattedPartName.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                formattedPartName.setSpan(
                    ForegroundColorSpan(partNameColor),
                    0,
                    formattedPartName.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                builder.append(formattedPartName)

                // Apply color to lyrics
                val lyrics =
                    item.lyrics?.replace("<br />", "\n") ?: ""  // Replace <br /> with newline
                // The lyrics span covers the whole converted text; null lyrics add an empty
                // string.
                val formattedLyrics = SpannableString(lyrics)
                formattedLyrics.setSpan(
                    ForegroundColorSpan(lyricsColor),
                    0,
                    lyrics.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                builder.append(formattedLyrics)
            }
        }

        return builder
    }

    private fun loadLedByProfileImageUrl(profileUrl: String?) {
        binding?.apply {
            // An empty or null URL shows the bundled avatar directly; otherwise ImageUtils loads
            // the URL with the same avatar as placeholder.
            if (profileUrl.isNullOrEmpty()) {
                binding?.userImage?.setImageResource(com.norrevex.genesisapp.R.drawable.ic_service_flow_details_avatar)
            } else {
                ImageUtils.loadProfileImage(
                    userImage,
                    profileUrl,
                    com.norrevex.genesisapp.R.drawable.ic_service_flow_details_avatar
                )
            }
        }
    }

    private fun displayLedBySection(ledByUsers: List<LedByUserListItem.LedByUserDetails>?) {
        ledByUsers?.let {
            // The section is shown when there are led-by users, or when there are none but the
            // selected item has a non-empty responsible name.
            var isVisible = ledByUsers.isNotEmpty()
            if (!isVisible) {
                isVisible =
                    viewModel.selectedServiceFlowDetails.value?.responsible.isNullOrEmpty().not()
            }

            binding?.apply {
                txtLedBy.isVisible = isVisible
                userImage.isVisible = isVisible
                txtLedByUserName.isVisible = isVisible

                // The default label is set first; setLedByUserInformation, called from some
                // branches below, overwrites it with the people label, so this order matters.
                txtLedBy.text = getString(com.norrevex.genesisapp.R.string.led_by_colon)
                txtLedByUserName.text = viewModel.selectedServiceFlowDetails.value?.let {
                    it.responsible?.let { responsible ->
                        val ledByImage = viewModel.selectedServiceFlowDetails.value?.ledBy?.image
                        when {
                            // Worked cases with responsible "Ann": no users gives "Ann"; one user
                            // uses quantity 2; three users use quantity 3. The plural form is
                            // always formatted with the responsible name. In all three cases the
                            // avatar comes from the item's ledBy image.
                            responsible.isNotEmpty() && ledByUsers.isEmpty() -> {
                                loadLedByProfileImageUrl(ledByImage)
                                responsible
                            }

                            responsible.isNotEmpty() && ledByUsers.size == 1 -> {
                                loadLedByProfileImageUrl(ledByImage)
                                resources.getQuantityString(
                                    com.norrevex.genesisapp.R.plurals.led_by_and_others,
                                    ledByUsers.size + 1,
                                    responsible
                                )
                            }

                            responsible.isNotEmpty() && ledByUsers.size > 1 -> {
                                loadLedByProfileImageUrl(ledByImage)
                                resources.getQuantityString(
                                    com.norrevex.genesisapp.R.plurals.led_by_and_others,
                                    ledByUsers.size,
                                    responsible
                                )
                            }

                            // With an empty responsible name, the text and avatar come from the
                            // first led-by user. An empty name and an empty list give an empty
                            // string.
                            responsible.isEmpty() && ledByUsers.isNotEmpty() -> setLedByUserInformation(
                                ledByUsers
                            )

                            else -> ""

                        }
                    } ?: run {
                        // Reached when responsible is null, and the same fallback is used when no
                        // item is selected at all.
                        if (ledByUsers.isNotEmpty()) setLedByUserInformation(ledByUsers) else ""
                    }
                } ?: run {
                    if (ledByUsers.isNotEmpty()) setLedByUserInformation(ledByUsers) else ""
                }
            }
        }
    }

    /**
     * Sets the label and avatar as side effects and returns the text for the name field. The
     * plural quantity is the full list size, so with three users the first user's name is
     * formatted for quantity 3.
     */
    private fun setLedByUserInformation(ledByUsers: List<LedByUserListItem.LedByUserDetails>?): String {
        binding?.apply {
            txtLedBy.text = getString(com.norrevex.genesisapp.R.string.people_colon)
            val imgUrl = ledByUsers?.first()?.userProfileUrl
            ImageUtils.loadProfileImage(
                userImage,
                imgUrl,
                com.norrevex.genesisapp.R.drawable.ic_service_flow_details_avatar
            )
        }

        return resources.getQuantityString(
            com.norrevex.genesisapp.R.plurals.led_by_and_others,
            ledByUsers?.size ?: 0,
            ledByUsers?.first()?.userName
        )
    }

    private fun getSpannableString(
        staticNotedText: String, dynamicText: String?,
    ): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        builder.append(staticNotedText)
        // The value goes on a new line after the label; only the label's character range, 0 to its
        // length, is styled bold.
        builder.append("\n$dynamicText")
        // Set the start and end indices of the text to apply the style
        val start = 0
        val end = staticNotedText.length
        // Apply the bold style to the static label
        builder.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    private fun setSongKeys(startSongKey: String? = null, endSongKey: String? = null,) {
        binding?.apply {
            // The row is hidden only when the start key is blank and the end key is empty. A start
            // key of "G" with no end key shows just "G". No start key with an end key of "A" shows
            // the not-applicable text, the arrow and "A".
            if (startSongKey.isNullOrBlank() && endSongKey.isNullOrEmpty()){
                llSongKey.visibility = View.GONE
                return@apply
            }
            llSongKey.visibility = View.VISIBLE
            llSongKey.backgroundTintList =
                ColorStateList.valueOf(Config.themeColors.backgroundColor)

            // Blankness is tested for the end key here, so a whitespace-only end key keeps the row
            // visible but hides the arrow and end text.
            val showEndSpan = !endSongKey.isNullOrBlank()

            txtStartSongKey.text =
                startSongKey.takeIf { !it.isNullOrEmpty() }
                    ?: getString(com.norrevex.genesisapp.R.string.not_applicable)

            txtEndSongKey.text = endSongKey

            imgArrow.visibility = if (showEndSpan) View.VISIBLE else View.GONE
            txtEndSongKey.visibility = if (showEndSpan) View.VISIBLE else View.GONE
        }
    }

    companion object {
        const val SERVICE_PLANNING_DETAILS = "ServiceFlowDetails"
        const val SPOTIFY_DEEP_LINKING_URL = "https://open.spotify.com/track/"
        /**
         * The YouTube video id extracted from the stream URL is appended to this scheme to build
         * the intent URI.
         */
        const val YOUTUBE_VIDEO_PREFIX = "vnd.youtube:"
        /**
         * Matches http or https youtube.com URLs with an optional www and captures the id from
         * "?v=" or "&v=" query forms and from "/v/", "/e/" and "/embed/" paths.
         */
        const val YOUTUBE_REGEX =
            "https?://(?:www\\.)?youtube\\.com/(?:[^/]+/.*\\?v=|(?:v|e(?:mbed)?)?/|.*[?&]v=)([a-zA-Z0-9_-]+)"

        /**
         * Stores the item under SERVICE_PLANNING_DETAILS, the key onViewCreated reads. Building
         * the fragment any other way without this argument makes onViewCreated throw.
         */
        fun newInstance(serviceFlowDetails: ServiceFlowListItem.ServiceFlowDetails): ServiceFlowDetailsScreen {
            return ServiceFlowDetailsScreen().apply {
                this.arguments = Bundle().apply {
                    putParcelable(SERVICE_PLANNING_DETAILS, serviceFlowDetails)
                }
            }
        }
    }
}
