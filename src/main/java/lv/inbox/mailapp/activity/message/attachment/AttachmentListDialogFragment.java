/*
 * Shows a message's attachments in a list dialog and sends a tapped attachment back to the message
 * page that opened the list. The attachments and the opener's fragment id travel in the dialog's
 * arguments, so they survive the dialog being recreated. On a tap, the dialog looks through its
 * parent fragment manager for MessageFragments with that id and hands the attachment to the one
 * chosen.
 */
package lv.inbox.mailapp.activity.message.attachment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.message.MessageFragment;
import lv.inbox.mailapp.rest.model.Attachment;

/**
 * Lists a message's attachments. A tapped row goes to the MessageFragment that opened the list,
 * found by its id among the pager's pages; the page on screen (menu visible) wins, as every page
 * shares the pager's id.
 */
public class AttachmentListDialogFragment extends DialogFragment
		implements AttachmentListAdapter.OnAttachmentClickedListener {

	private static final String ATTACHMENTS = "ATTACHMENTS";
	private static final String FRAGMENT_ID = "FRAGMENT_ID";

	/**
	 * The opener passes its own fragment id, which is the pager's id, not a unique page id.
	 */
	public static AttachmentListDialogFragment create(Attachment[] attachments, int fragmentId) {
		AttachmentListDialogFragment fragment = new AttachmentListDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable(ATTACHMENTS, attachments);
		args.putInt(FRAGMENT_ID, fragmentId);
		fragment.setArguments(args);
		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AttachmentListAdapter adapter = new AttachmentListAdapter(requireActivity(),
				R.layout.message_view_attachment_item, this);
		// The array must be the one stored by create; a missing entry would pass null to addAll.
		adapter.addAll((Attachment[]) requireArguments().getSerializable(ATTACHMENTS));
		// Rows handle their own clicks, so the dialog needs no item listener.
		return new AlertDialog.Builder(requireActivity()).setAdapter(adapter, null).create();
	}

	@Override
	public void attachmentClicked(Attachment attachment, Context context) {
		// Only fragments in the same manager as the dialog are searched, so the dialog must be
		// shown from the pager's manager.
		int fragmentId = requireArguments().getInt(FRAGMENT_ID);
		MessageFragment owner = null;
		// With hidden page A and visible page B both matching, A is taken first and then replaced
		// by B; with no visible match the first match stays.
		for (Fragment f : getParentFragmentManager().getFragments()) {
			if (f instanceof MessageFragment && f.getId() == fragmentId
					&& (owner == null || f.isMenuVisible())) {
				owner = (MessageFragment) f;
			}
		}
		// When no page matches, the tap does nothing.
		if (owner != null) {
			owner.onAttachAction(attachment, context, this);
		}
	}
}
