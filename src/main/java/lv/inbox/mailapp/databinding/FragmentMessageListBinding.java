/*
 * Holds the four views of the message list layout so the fragment can reach them without
 * findViewById. inflate and bind are the entry points; the constructor only stores what bind
 * looked up. The layout declares no variables, so every binding hook is empty or answers false.
 */
package lv.inbox.mailapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import lv.inbox.mailapp.R;

/**
 * Binding of res/layout/fragment_message_list.xml: its views by id, no variables.
 */
public class FragmentMessageListBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView messageList;

  @NonNull
  public final SwipeRefreshLayout swipeToRefresh;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final FloatingActionButton fab;

  public FragmentMessageListBinding(Object bindingComponent, View root, RecyclerView messageList,
      SwipeRefreshLayout swipeToRefresh, TextView emptyText, FloatingActionButton fab) {
    // The 0 is the number of observed fields; none are tracked, so there is nothing to observe.
    super(bindingComponent, root, 0);
    this.messageList = messageList;
    this.swipeToRefresh = swipeToRefresh;
    this.emptyText = emptyText;
    this.fab = fab;
  }

  @Override
  protected void executeBindings() {
  }

  @Override
  public void invalidateAll() {
  }

  @Override
  public boolean hasPendingBindings() {
    // Always false, because with no variables nothing can be pending.
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // False tells the caller that this binding does not accept the variable id.
    return false;
  }

  @NonNull
  public static FragmentMessageListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The root is passed so the view gets layout params generated by it. Attaching is left to the
    // next step, so bind receives the inflated layout's own root and not the parent.
    View view = inflater.inflate(R.layout.fragment_message_list, root, false);
    if (attachToRoot) {
      root.addView(view);
    }
    return bind(view);
  }

  @NonNull
  public static FragmentMessageListBinding bind(@NonNull View view) {
    // No binding component is used, so null is passed. Each view is found by id within the given
    // view.
    return new FragmentMessageListBinding(null, view, view.findViewById(R.id.message_list),
        view.findViewById(R.id.swipe_to_refresh), view.findViewById(R.id.empty_text),
        view.findViewById(R.id.fab));
  }
}
