/*
 * Declares the typed binding for the adapter_main layout: one final field per view (three buttons,
 * a like icon, a square image and three text views) plus two bindable variables, the user pair and
 * the interaction callback. The static inflate and bind methods create an instance from the layout
 * or from an existing view, using the default binding component unless one is passed. The concrete
 * subclass supplies the setters, which store the variable and schedule a rebind.
 */
package org.obmeto.mingle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import org.obmeto.buddyutils.views.AutoImageView;
import org.obmeto.mingle.MainFragmentAdapter;
import org.obmeto.mingle.R;
import org.obmeto.mingle.repository.UserPair;

public abstract class AdapterMainBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton btnDislike;

  @NonNull
  public final ImageButton btnLike;

  @NonNull
  public final ImageButton btnSnap;

  @NonNull
  public final ImageView iconLike;

  @NonNull
  public final AutoImageView imageSquare;

  @NonNull
  public final TextView personAge;

  @NonNull
  public final TextView personDistance;

  @NonNull
  public final TextView personName;

  /**
   * Written by the subclass setters; getUserData returns whatever was last set, which is null
   * until setUserData runs.
   */
  @Bindable
  protected UserPair mUserData;

  @Bindable
  protected MainFragmentAdapter.ItemInteractionCallback mCallback;

  /**
   * _localFieldCount is the number of observable fields this binding tracks; the concrete subclass
   * passes 0.
   */
  protected AdapterMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton btnDislike, ImageButton btnLike, ImageButton btnSnap, ImageView iconLike,
      AutoImageView imageSquare, TextView personAge, TextView personDistance, TextView personName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnDislike = btnDislike;
    this.btnLike = btnLike;
    this.btnSnap = btnSnap;
    this.iconLike = iconLike;
    this.imageSquare = imageSquare;
    this.personAge = personAge;
    this.personDistance = personDistance;
    this.personName = personName;
  }

  public abstract void setUserData(@Nullable UserPair userData);

  @Nullable
  public UserPair getUserData() {
    return mUserData;
  }

  public abstract void setCallback(
      @Nullable MainFragmentAdapter.ItemInteractionCallback callback);

  @Nullable
  public MainFragmentAdapter.ItemInteractionCallback getCallback() {
    return mCallback;
  }

  /**
   * root supplies layout parameters for the inflated card; with attachToRoot true the view is also
   * added to root.
   */
  @NonNull
  public static AdapterMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AdapterMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<AdapterMainBinding>inflateInternal(inflater, R.layout.adapter_main, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and without attaching, so the view gets no layout parameters from a
   * container.
   */
  @NonNull
  public static AdapterMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AdapterMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<AdapterMainBinding>inflateInternal(inflater, R.layout.adapter_main, null, false, component);
  }

  /**
   * view must be the root of an adapter_main layout, since the binding is looked up by that layout
   * id.
   */
  public static AdapterMainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AdapterMainBinding bind(@NonNull View view, @Nullable Object component) {
    return (AdapterMainBinding)bind(component, view, R.layout.adapter_main);
  }
}
