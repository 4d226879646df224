/*
 * Maps only fragment_message_list to its binding for a single view. Any other layout, the
 * multi-view form, tag lookup and id names all yield null or 0, so DataBindingUtil finds no
 * binding for them.
 */
package androidx.databinding;

import android.view.View;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.databinding.FragmentMessageListBinding;

/**
 * The mapper DataBindingUtil loads by this name: the app's one binding layout to its binding.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    if (layoutId == R.layout.fragment_message_list) {
      return FragmentMessageListBinding.bind(view);
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }
}
