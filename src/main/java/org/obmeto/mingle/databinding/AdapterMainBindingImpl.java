/*
 * Binds one card of the main list: it fills the name and age text from the bound user pair and
 * routes clicks on the image and the three buttons to the item callback with that pair's id.
 * Setters record a bit in mDirtyFlags and request a rebind; executeBindings later consumes the
 * bits and updates only the views whose bit is set. Clicks go through shared listener objects that
 * carry a small source id and call back into _internalCallbackOnClick, which reads the current
 * variables at click time.
 */
package org.obmeto.mingle.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.obmeto.mingle.BR;
import org.obmeto.mingle.R;

public class AdapterMainBindingImpl extends AdapterMainBinding implements org.obmeto.mingle.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views that have ids but no binding expression; they are stored at slots 7 and 8 of the
     * bindings array, after the seven tagged views in slots 0 to 6.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.icon_like, 7);
        sViewsWithIds.put(R.id.person_distance, 8);
    }
    // views
    @NonNull
    private final com.google.android.material.card.MaterialCardView mboundView0;
    // listeners
    private final android.view.View.OnClickListener mCallback3;
    private final android.view.View.OnClickListener mCallback4;
    private final android.view.View.OnClickListener mCallback1;
    private final android.view.View.OnClickListener mCallback2;

    public AdapterMainBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Collects 9 views from the inflated tree into an array whose indexes match the casts in
        // the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private AdapterMainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot map: 0 card root, 1 square image, 2 dislike, 3 snap, 4 like, 5 name, 6 age, 7 like
        // icon, 8 distance. A local field count of 0 means no observable fields are watched, which
        // is why onFieldChange always returns false.
        super(bindingComponent, root, 0
            , (android.widget.ImageButton) bindings[2]
            , (android.widget.ImageButton) bindings[4]
            , (android.widget.ImageButton) bindings[3]
            , (android.widget.ImageView) bindings[7]
            , (org.obmeto.buddyutils.views.AutoImageView) bindings[1]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[5]
            );
        // Clears the tags that mapBindings used to locate the bound views, so the views keep no
        // leftover tag.
        this.btnDislike.setTag(null);
        this.btnLike.setTag(null);
        this.btnSnap.setTag(null);
        this.imageSquare.setTag(null);
        this.mboundView0 = (com.google.android.material.card.MaterialCardView) bindings[0];
        this.mboundView0.setTag(null);
        this.personAge.setTag(null);
        this.personName.setTag(null);
        setRootTag(root);
        // listeners
        mCallback3 = new org.obmeto.mingle.generated.callback.OnClickListener(this, 3);
        // Source ids used by _internalCallbackOnClick: 1 square image, 2 dislike, 3 snap, 4 like;
        // executeBindings attaches each wrapper to its view.
        mCallback4 = new org.obmeto.mingle.generated.callback.OnClickListener(this, 4);
        mCallback1 = new org.obmeto.mingle.generated.callback.OnClickListener(this, 1);
        mCallback2 = new org.obmeto.mingle.generated.callback.OnClickListener(this, 2);
        // Forces the first bind; until it runs, hasPendingBindings reports true.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x4 has no variable behind it; it only means a full bind. It also passes the
                // 0x5 mask, so a full bind refreshes both the text and the listeners: 0x4 & 0x5 =
                // 0x4 and 0x4 & 0x4 = 0x4.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // An unknown id leaves both variables untouched and returns false.
        if (BR.userData == variableId) {
            setUserData((org.obmeto.mingle.repository.UserPair) variable);
        }
        else if (BR.callback == variableId) {
            setCallback((org.obmeto.mingle.MainFragmentAdapter.ItemInteractionCallback) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setUserData(@Nullable org.obmeto.mingle.repository.UserPair UserData) {
        this.mUserData = UserData;
        synchronized(this) {
            // Bit 0x1 marks the user pair: 0x1 & 0x5 = 0x1, so the next pass rewrites name and
            // age, while 0x1 & 0x4 = 0 leaves the listeners alone.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.userData);
        super.requestRebind();
    }
    public void setCallback(@Nullable org.obmeto.mingle.MainFragmentAdapter.ItemInteractionCallback Callback) {
        this.mCallback = Callback;
        synchronized(this) {
            // Bit 0x2 is tested by no mask in executeBindings (0x2 & 0x5 = 0, 0x2 & 0x4 = 0), so a
            // new callback changes no view; it takes effect because the click handler reads
            // mCallback when a click arrives.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.callback);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and clears the bits under the lock, so a setter called while binding sets a fresh
        // bit and schedules another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        org.obmeto.mingle.repository.UserPair userData = mUserData;
        org.obmeto.mingle.MainFragmentAdapter.ItemInteractionCallback callback = mCallback;
        java.lang.String userDataUserAge = null;
        java.lang.String userDataUserName = null;
        org.obmeto.mingle.models.User userDataUser = null;
        long userDataUserDob = 0;

        if ((dirtyFlags & 0x5L) != 0) {



                // A null pair or a null user leaves the name null and the dob 0; getAge is still
                // called with 0 and its result is set as the age text.
                if (userData != null) {
                    // read userData.user
                    userDataUser = userData.getUser();
                }


                if (userDataUser != null) {
                    // read userData.user.name
                    userDataUserName = userDataUser.getName();
                    // read userData.user.dob
                    userDataUserDob = userDataUser.getDob();
                }


                // read BaseApplication.getAge(userData.user.dob)
                userDataUserAge = org.obmeto.buddyutils.BaseApplication.getAge(userDataUserDob);
        }
        // Listeners are attached only on a full bind, which in this class comes from
        // invalidateAll; they need no refresh because they read the variables at click time.
        if ((dirtyFlags & 0x4L) != 0) {

            this.btnDislike.setOnClickListener(mCallback2);
            this.btnLike.setOnClickListener(mCallback4);
            this.btnSnap.setOnClickListener(mCallback3);
            this.imageSquare.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0x5L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.personAge, userDataUserAge);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.personName, userDataUserName);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // userData
        org.obmeto.mingle.repository.UserPair userData = mUserData;
        // callback != null
        boolean callbackJavaLangObjectNull = false;
        // callback
        org.obmeto.mingle.MainFragmentAdapter.ItemInteractionCallback callback = mCallback;
        // userData != null
        boolean userDataJavaLangObjectNull = false;



        // Each case re-reads the fields, then does nothing when the callback or the pair is null;
        // otherwise it passes the pair's id, so a click before both variables are set is ignored
        // rather than throwing.
        switch(sourceId) {
            case 1: {
                // userData
                userData = mUserData;
                // callback
                callback = mCallback;
                // callback != null
                callbackJavaLangObjectNull = (callback) != (null);

                // callback != null
                if (callbackJavaLangObjectNull) {



                    // userData != null
                    userDataJavaLangObjectNull = (userData) != (null);
                    if (userDataJavaLangObjectNull) {




                        callback.onImage(userData.getId());
                    }
                }
                break;
            }
            case 2: {
                // userData
                userData = mUserData;
                // callback
                callback = mCallback;
                // callback != null
                callbackJavaLangObjectNull = (callback) != (null);

                // callback != null
                if (callbackJavaLangObjectNull) {



                    // userData != null
                    userDataJavaLangObjectNull = (userData) != (null);
                    if (userDataJavaLangObjectNull) {




                        callback.onDislike(userData.getId());
                    }
                }
                break;
            }
            case 3: {
                // userData
                userData = mUserData;
                // callback
                callback = mCallback;
                // callback != null
                callbackJavaLangObjectNull = (callback) != (null);

                // callback != null
                if (callbackJavaLangObjectNull) {



                    // userData != null
                    userDataJavaLangObjectNull = (userData) != (null);
                    if (userDataJavaLangObjectNull) {




                        callback.onSnap(userData.getId());
                    }
                }
                break;
            }
            case 4: {
                // userData
                userData = mUserData;
                // callback
                callback = mCallback;
                // callback != null
                callbackJavaLangObjectNull = (callback) != (null);

                // callback != null
                if (callbackJavaLangObjectNull) {



                    // userData != null
                    userDataJavaLangObjectNull = (userData) != (null);
                    if (userDataJavaLangObjectNull) {




                        callback.onLike(userData.getId());
                    }
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): userData
        flag 1 (0x2L): callback
        flag 2 (0x4L): null
    flag mapping end*/
}
