/*
 * Robolectric test of the compose attachment list. A FileListAdapter supplies the files, and an
 * ExpandableListAdapter shows them all under one group. The test checks that the group appears
 * only once files exist, that its header counts them, that sizes are formatted, and that only the
 * voice_message_1.m4a row shows the play button.
 */
package lv.inbox.mailapp.activity.compose;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.rest.model.IsFileComposeAttachmentAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttachmentListTest {

    /** The attachments sit under one "N attachments" group; only a voice message gets a play button. */
    @Test
    public void attachmentsAreGroupedAndVoiceMessagesPlay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileListAdapter files = new FileListAdapter(activity, R.layout.message_view_attachment_item);
        ExpandableListAdapter group = new ExpandableListAdapter(files, activity);
        // With no files there is no group at all, rather than an empty one.
        assertEquals(0, group.getGroupCount());

        files.add(new IsFileComposeAttachmentAdapter(new ByteArrayInputStream(new byte[2048]), "report.pdf", 2048, "application/pdf", Uri.parse("file:///tmp/report.pdf")));
        files.add(new IsFileComposeAttachmentAdapter(new ByteArrayInputStream(new byte[10]), "voice_message_1.m4a", 10, "audio/mp4", Uri.parse("file:///tmp/voice_message_1.m4a")));
        FrameLayout parent = new FrameLayout(activity);

        // Adding to the file adapter is enough for the group adapter to report a group; nothing is
        // called on the group adapter itself.
        assertEquals(1, group.getGroupCount());
        View header = group.getGroupView(0, false, null, parent);
        assertEquals("2 attachments", ((TextView) header.findViewById(R.id.attachment_list_collapsed)).getText().toString());
        View report = group.getChildView(0, 0, false, null, parent);
        // 2048 bytes must be shown as "2.0 KB", with one decimal place.
        assertEquals("2.0 KB", ((TextView) report.findViewById(R.id.message_view_attachment_item_size)).getText().toString());
        assertEquals(View.GONE, report.findViewById(R.id.play_record).getVisibility());
        // The report row is passed back as convertView, so binding the voice file must switch the
        // play button back on rather than leave it GONE from the earlier binding.
        View voice = group.getChildView(0, 1, true, report, parent);
        assertEquals("voice_message_1.m4a", ((TextView) voice.findViewById(R.id.message_view_attachment_item_name)).getText().toString());
        assertEquals(View.VISIBLE, voice.findViewById(R.id.play_record).getVisibility());
    }
}
