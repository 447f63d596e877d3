/*
 * Checks stories between the phone and a ChatPeer friend: posting a photo from the Chats tab, and
 * an upload that fails. Before each test the peer posts a story over REST, so the phone's stories
 * row already holds the peer's name when postStory runs. postStory opens the tab, answers the
 * photo picker, and drives the story dialog through windowNode by invoking semantics actions
 * directly. Results are checked with getStories as the peer and by downloading the uploaded media.
 */
package com.melrelia.messagingapp.chat

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.AnnotatedString
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.CreateStoryRequest
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_PHONE)
class StoriesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val accounts = ChatPeer.friends()
    private val phone = accounts.first
    private val peer = ChatPeer(accounts.second)

    companion object {
        @JvmStatic
        @BeforeClass
        fun host() = ChatHost.start()
    }

    @After
    fun close() = peer.close()

    /**
     * The node tagged [tag] in any window, the story dialog's included, read straight from the
     * windows while frames run: the rule's own lookups wait for Compose to idle, which a dialog
     * under Robolectric may never report.
     */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun windowNode(tag: String): SemanticsNode {
        // Collects the Compose roots under [view] depth first. The search stops at a root and does
        // not look inside it.
        fun roots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Flattens a semantics tree in preorder, each node before its children.
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        // WindowManagerGlobal is a hidden class, so its instance is reached by reflection. Its
        // mViews field lists the root view of every window in the process, dialogs included.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        var found: SemanticsNode? = null
        // Each poll idles the main looper so pending frames run, then re-reads the window list,
        // because the dialog's window may appear only after polling starts.
        compose.waitUntil(15_000) {
            ShadowLooper.idleMainLooper()
            @Suppress("UNCHECKED_CAST")
            val windows = (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
            found = windows.flatMap(::roots).flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
                .firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
            found != null
        }
        // The wait only returns once found is set, and it throws on timeout, so this is non-null
        // here.
        return found!!
    }

    /**
     * Fetches all stories visible to the peer, keeps the entries whose author is [userId], and
     * flattens their story lists into one list.
     */
    private fun storiesOf(userId: String?) = runBlocking { TestAccounts.api.getStories(peer.bearer).body().orEmpty() }
        .filter { it.user_id == userId }.flatMap { it.stories }

    /** The Chats tab, a photo picked and posted as a story. */
    private fun postStory(photo: File, caption: String) {
        val scenario = ChatHost.openChatsTab(compose, phone)
        // The friend's story sits in the stories row, beside the friend's conversation.
        compose.waitOrDump(15_000) { compose.onAllNodesWithText(peer.name).fetchSemanticsNodes().size >= 2 }

        // The dialog's caption field and post button are driven by calling their SetText and
        // OnClick actions on nodes from windowNode, not through the rule's performTextInput and
        // performClick.
        compose.onNodeWithTag("add-story").performClick()
        compose.answerPicker(scenario, photo)
        windowNode("story-caption").config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(caption))
        windowNode("post-story").config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Before
    fun friendPostedAStory() = runBlocking {
        // check() fails setup if the server rejects the peer's story.
        check(TestAccounts.api.createStory(peer.bearer, CreateStoryRequest("https://example.invalid/park.jpg", "Park", null, null)).isSuccessful)
    }

    @Test
    fun aStoryPostedOnThePhoneReachesFriendsAndTheirStoriesAreListed() {
        // 256 known bytes are written, so the uploaded copy can be compared byte for byte.
        val photo = File(TestAccounts.context.cacheDir, "beach.jpg").apply { writeBytes(ByteArray(256) { it.toByte() }) }
        postStory(photo, "Beach day")

        var mine = emptyList<Map<String, Any>>()
        // Polls for up to 20 seconds until the phone's story is listed, keeping the last list read
        // in mine.
        ChatPeer.waitFor("the phone's story", 20_000) { storiesOf(phone.userId).also { mine = it }.isNotEmpty() }
        assertEquals(listOf("Beach day"), mine.map { it["caption"] })
        // single() requires exactly one story from the phone. Its media_url is downloaded and must
        // match the file's bytes exactly.
        val media = OkHttpClient().newCall(Request.Builder().url(mine.single()["media_url"].toString()).build()).execute()
            .use { it.body!!.bytes() }
        assertArrayEquals(photo.readBytes(), media)
        // The phone lists its own story once posted.
        compose.waitForText(phone.username!!)
    }

    @Test
    fun aPhotoThatCannotBeReadPostsNothingAndTheButtonComesBack() {
        // No file is written under this name, so the picked photo cannot be read.
        postStory(File(TestAccounts.context.cacheDir, "gone.jpg"), "Lost")

        // Passes once the latest toast starts with Upload failed. No toast yet counts as not
        // passed.
        ChatPeer.waitFor("the failure message") { ShadowToast.getTextOfLatestToast()?.startsWith("Upload failed") == true }
        compose.waitOrDump(15_000) { compose.onAllNodes(hasTestTag("add-story") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(storiesOf(phone.userId).isEmpty())
    }
}
