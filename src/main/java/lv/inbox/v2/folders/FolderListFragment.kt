/*
 * Shows the account's folders in a RecyclerView built in code. onCreate must read the fragment
 * arguments before injection and before the view is made, because onCreateView reads account. The
 * list is fed from FolderViewModel's folders LiveData. A tap stores the folder's full name as the
 * selection and forwards it to the host activity.
 */
package lv.inbox.v2.folders

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.fragmentargs.annotation.Arg
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs
import javax.inject.Inject
import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.R
import lv.inbox.mailapp.sync.MailSyncRequester
import lv.inbox.mailapp.widget.InboxFragment

/**
 * The account's folders as a list; a tap opens the folder through the host's
 * FolderSelectedListener.
 */
@FragmentWithArgs
class FolderListFragment : InboxFragment(), FolderRecyclerViewAdapter.SelectedFolderProvider {

    @Arg
    var account: Account? = null

    @Inject
    lateinit var syncRequester: MailSyncRequester

    @Inject
    lateinit var am: AccountManager

    @Inject
    lateinit var application: Application

    private var selected: String? = null

    /**
     * The adapter asks for this on every bind to decide which row is activated.
     */
    override fun selectedFolder(): String? = selected

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws IllegalStateException when the fragment was made without an account argument, so
        // create it through FolderListFragmentBuilder.
        FolderListFragmentBuilder.injectArguments(this)
        MailAppApplication.getComponent(context).inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val acc = account!!
        val list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context)
        // Push-disabled markers are hidden and unread counts are shown.
        val adapter = FolderRecyclerViewAdapter(FolderRecyclerViewAdapter.Companion.PushDisabledVisibility.Gone,
            true, R.layout.folder_list_item, requireActivity(), this, inflater)
        adapter.setOnFolderClickListener(object : FolderRecyclerViewAdapter.OnFolderClickListener {
            override fun onItemClick(v: View, folder: lv.inbox.mailapp.rest.model.Folder) {
                // The selection is stored before the host is called. A host that does not
                // implement FolderSelectedListener gets nothing, and showUnread is always passed
                // as false.
                selected = folder.fullname
                (activity as? FolderSelectedListener)?.onFolderSelected(folder.fullname, acc, false)
            }
        })
        list.adapter = adapter
        // The ViewModel is scoped to the activity, so it outlives this view and is shared with
        // others in the activity. Observing with viewLifecycleOwner stops updates once the view is
        // destroyed.
        ViewModelProvider(requireActivity(), FolderViewModel.Factory(application, acc))
            .get(FolderViewModel::class.java).folders.observe(viewLifecycleOwner) { adapter.submitList(it) }
        return list
    }

    interface FolderSelectedListener {
        fun onFolderSelected(folder: String, account: Account, showUnread: Boolean)
    }

    companion object {
        val TAG: String = FolderListFragment::class.java.name
        val SELECTED_FOLDER_NAME: String = "$TAG.SELECTED_FOLDER_NAME"
    }
}
