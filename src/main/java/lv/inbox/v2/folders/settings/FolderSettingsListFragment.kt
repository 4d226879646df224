/*
 * Shows an account's folders as a one-column list and passes a tapped folder to the hosting
 * activity. The account arrives as a generated fragment argument, and the view model built from it
 * feeds folder lists into the adapter through LiveData. The fragment also acts as the adapter's
 * source for the selected folder name, which a tap records before the host is told. The host must
 * implement OnFolderSelectedListener, and onAttach checks this.
 */
package lv.inbox.v2.folders.settings

import android.accounts.Account
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.hannesdorfmann.fragmentargs.annotation.Arg
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs
import javax.inject.Inject
import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.R
import lv.inbox.mailapp.rest.model.Folder
import lv.inbox.v2.folders.FolderListFragment
import lv.inbox.v2.folders.FolderRecyclerViewAdapter
import lv.inbox.v2.folders.FolderViewModel
import timber.log.Timber

@FragmentWithArgs
class FolderSettingsListFragment : Fragment(), FolderRecyclerViewAdapter.SelectedFolderProvider {
    private val log = Timber.tag(FolderListFragment.TAG)

    /**
     * Returns the full name of the last tapped folder, or null before any tap.
     */
    override fun selectedFolder(): String? = selectedFolder

    private var selectedFolder: String? = null

    private var listener: OnFolderSelectedListener? = null
    @Inject lateinit var application: Application
    @Arg var account: Account? = null

    private var adapter: FolderRecyclerViewAdapter? = null

    /**
     * Needs both the injected application and the account argument, so it must not be read before
     * onCreate has run injection.
     */
    private val model: FolderViewModel? by lazy {
        account?.let {
                    ViewModelProviders
                            .of(this, FolderViewModel.Factory(application, it))
                            .get(FolderViewModel::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fills account from the arguments, so this must come before any use of model.
        FolderSettingsListFragmentBuilder.injectArguments(this)
        MailAppApplication.getComponent(context).inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_folder_settings_list, container, false)
        // Null when the fragment has no activity, and then list updates and clicks are dropped.
        adapter = activity?.let {
            FolderRecyclerViewAdapter(
                FolderRecyclerViewAdapter.Companion.PushDisabledVisibility.Visible,
                false,
                R.layout.folder_list_item,
                it,
                this,
                layoutInflater
            )
        }
        // Each emitted list goes to submitList. Without an account, model is null and nothing is
        // observed.
        model?.folders?.observe(this, {
            adapter?.submitList(it)
        })


        val recyclerView = view.findViewById<RecyclerView>(R.id.folder_list)!!
        recyclerView.adapter = adapter
        // One vertical span, which gives a plain vertical list.
        recyclerView.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.itemAnimator = DefaultItemAnimator()

        adapter?.setOnFolderClickListener(object : FolderRecyclerViewAdapter.OnFolderClickListener {
            override fun onItemClick(v: View, folder: Folder) {
                log.d("Selected Folder: $folder")
                // Clicks are ignored while the account is null.
                account?.let { onFolderSelected(folder) }
            }
        })

        return view
    }

    private fun onFolderSelected(folder: Folder) {
        // Stored first so that the adapter's selectedFolder query already returns the new choice
        // when the host reacts.
        this.selectedFolder = folder.fullname
        listener?.onFolderSelected(folder)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at once when the host cannot receive selections, since clicks would otherwise
        // reach nothing.
        if (context is OnFolderSelectedListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that no selection reaches the activity after the fragment leaves it.
        listener = null
    }

    interface OnFolderSelectedListener {
        fun onFolderSelected(folder: Folder)
    }
}
