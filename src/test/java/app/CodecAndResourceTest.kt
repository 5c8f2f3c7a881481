/*
 * Checks that both byte-chunk kinds give an empty byte array as their empty payload. It also
 * checks that remote views built from the photo widget layout keep that layout id and give their
 * inflated root the view id they were asked for.
 */
package app

import android.widget.FrameLayout
import app.codec.BytesChunkA
import app.codec.BytesChunkB
import app.resource.RemoteViewsFactory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CodecAndResourceTest {
    @Test fun emptyPayloadIsNoBytes() {
        assertArrayEquals(ByteArray(0), BytesChunkA(byteArrayOf(1, 2)).emptyPayload())
        assertArrayEquals(ByteArray(0), BytesChunkB(byteArrayOf(3)).emptyPayload())
    }

    @Test fun createdRemoteViewsGiveTheirRootTheViewId() {
        val context = RuntimeEnvironment.getApplication()
        val views = RemoteViewsFactory.INSTANCE.createRemoteViews(context.packageName, heat.widget.WidgetLayouts.photoWidget, 4242)
        // Applying the views inflates them under a throwaway parent, so the root's id can be read.
        val root = views.apply(context, FrameLayout(context))
        assertEquals(heat.widget.WidgetLayouts.photoWidget, views.layoutId)
        assertEquals(4242, root.id)
    }
}
