/*
 * Base RecyclerView adapter for the home list of profile elements, with an optional feedback card
 * at position 0. While hasHeaderView is true, every position is shifted by one: the view type,
 * item id, item count and getElement all allow for the header. Rows show the element's display
 * name and an icon looked up through getDrawable, which subclasses can override. Clicks on rows
 * and on the feedback card go to one ProfileHomeListItemListener with the adapter position.
 * setItemTouchListener lets the user swipe the feedback card away, which removes the header.
 */
package com.quatalor.home.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quatalor.core.R;

import java.util.ArrayList;
import java.util.List;

import net.nordedex.helper.DialogUtil;
import net.nordedex.schema.Element;

/**
 * This class definition is base Home adapter class to display Home screen list view.
 * With generic function methods.
 */
public abstract class BaseProfileHomeListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view type of the feedback card; it is returned only for position 0 while a header is
     * shown.
     */
    private static final int VIEW_TYPE_FEEDBACK = 0;
    private static final int VIEW_TYPE_PROFILE_ROW = 1;

    protected Context mContext;
    /**
     * The list passed in is kept by reference, not copied. A null list leaves this empty list in
     * place.
     */
    protected List<Element> elements = new ArrayList<Element>();
    protected LayoutInflater inflater;
    protected ProfileHomeListItemListener onItemclickedListener;
    /**
     * When true, position 0 is the feedback card and element i sits at position i + 1.
     */
    protected boolean hasHeaderView = false;

    public BaseProfileHomeListViewAdapter(Context context, List<Element> elementList, ProfileHomeListItemListener onItemlistener) {
        mContext = context;
        if (null != elementList)
            elements = elementList;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        onItemclickedListener = onItemlistener;
    }

    @Override
    public int getItemViewType(int position) {
        if (hasHeaderView && position == 0)
            return VIEW_TYPE_FEEDBACK;
        else
            return VIEW_TYPE_PROFILE_ROW;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_FEEDBACK) {
            View view = inflater.inflate(R.layout.com_quatalor_feedbackcard, parent, false);
            return new ProfileFeedbackViewHolder(view, onItemclickedListener, mContext);
        } else {
            View view = inflater.inflate(R.layout.f_row_profile, parent, false);
            return new ProfileHomeViewHolder(view, onItemclickedListener);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The feedback card has no per-position data, so it needs no binding.
        if (holder instanceof ProfileHomeViewHolder) {
            ProfileHomeViewHolder rowHolder = (ProfileHomeViewHolder) holder;
            // With an empty element list, rows are left unbound.
            if (null != elements && 0 < elements.size()) {
                Element element = getElement(position);
                rowHolder.txtViewTitle.setText(element.getDisplayName());
                int iconID = getDrawable(element.getPathKey());
                // A value of -1 from getDrawable means the element has no icon, and the icon view
                // is hidden.
                if (-1 != iconID) {
                    rowHolder.imgViewIcon.setVisibility(View.VISIBLE);
                    rowHolder.imgViewIcon.setImageResource(iconID);
                } else {
                    // A recycled row may still show the previous element's icon
                    rowHolder.imgViewIcon.setVisibility(View.GONE);
                }
            }
        } else if (holder instanceof ProfileFeedbackViewHolder) {
            ProfileFeedbackViewHolder feedbackHolder = (ProfileFeedbackViewHolder) holder;
        }
    }

    @Override
    public long getItemId(int position) {
        // The header always gets id 0. Rows use the hash of the element's path key, so the id
        // follows the element rather than its position.
        long id = 0;
        if (position == 0 && hasHeaderView)
            id = 0;
        else
            id = getElement(position).getPathKey().hashCode();
        return id;
    }

    @Override
    public int getItemCount() {
        return getTotalItemCountWithHeader();
    }

    /**
     * Set the elements for the list adapter.
     *
     * @param elementList elements for which should show the list
     */
    public void setElementData(List<Element> elementList) {
        // A null list keeps the current data. Nothing is notified here, so the caller must refresh
        // the RecyclerView.
        if (null != elementList) {
            elements = elementList;
        }
    }

    /**
     * Provides the Drawable ID.
     *
     * @param pathKey Path key of the element which should be searched and map the ID
     * @return Image will be ID be returned
     */
    protected int getDrawable(String pathKey) {
        // The base version gives 0 for every path key; subclasses supply real icon resources.
        return 0;
    }

    /**
     * Changing this alters both the item count and the position mapping, so the caller must notify
     * the adapter, as onSwiped does.
     */
    public void setHasHeaderView(boolean hasHeaderView) {
        this.hasHeaderView = hasHeaderView;
    }

    protected int getTotalItemCountWithHeader() {
        int count = 0;
        count = elements.size();
        if (hasHeaderView)
            count++;
        return count;
    }

    public Element getElement(int position) {
        // Converts an adapter position to a list index. With the header shown, position 3 gives
        // elements.get(2). Passing the header position 0 would ask for index -1, so callers must
        // not do that.
        if (hasHeaderView)
            position--;
        return elements.get(position);
    }

    /**
     * View Holder class implementation for a profile row.
     */
    public static class ProfileHomeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView txtViewTitle;
        public ImageView imgViewIcon;
        public ProfileHomeListItemListener mListener;

        public ProfileHomeViewHolder(View v, ProfileHomeListItemListener listItemListener) {
            super(v);
            mListener = listItemListener;
            txtViewTitle = (TextView) v
                    .findViewById(R.id.txtField);
            imgViewIcon = (ImageView) v
                    .findViewById(R.id.f_img_icon);
            // The icon and the whole row share one handler. The listener receives the clicked
            // view, so it can tell which one was touched.
            imgViewIcon.setOnClickListener(this);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position includes the header offset, so the listener must map it through
            // getElement.
            mListener.onItemClicked(v, getAdapterPosition());
        }
    }

    public interface ProfileHomeListItemListener {
        public void onItemClicked(View v, int postion);
    }

    public static class ProfileFeedbackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Flips between the first page (view1) and the second page (view2) of the card.
         */
        private final ViewFlipper mViewFlipper;
        public ProfileHomeListItemListener mListener;
        private View mHeader;
        private Context mContext;
        /**
         * Set only when the feedback dialog is opened from the first page. It is dismissed before
         * any click this holder forwards.
         */
        private Dialog mDialog;

        ProfileFeedbackViewHolder(View view,ProfileHomeListItemListener listius,Context context) {
            super(view);
            mHeader = view;
            mListener = listius;
            mContext = context;
            mViewFlipper = (ViewFlipper) mHeader.findViewById(R.id.viewFlipper);
            mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mHeader.getContext(), R.anim.com_quatalor_in_from_left));
            mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mHeader.getContext(), R.anim.out_to_left));
            LinearLayout view1 = (LinearLayout) mHeader.findViewById(R.id.view1);
            LinearLayout view2 = (LinearLayout) mHeader.findViewById(R.id.view2);

            // The second page gets different texts and buttons from the first page.
            setPosView(view1);
            setNegView(view2);


        }

        /**
         * On the first page, the first button flips to the second page. The second button opens
         * the feedback dialog, passing this holder to it.
         */
        private void setPosView(View view) {

            Button posbtnOne = (Button) view.findViewById(R.id.btnOne);
            Button posbtnTwo = (Button) view.findViewById(R.id.btnTwo);

            posbtnOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mViewFlipper.showNext();
                }
            });

            posbtnTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDialog = DialogUtil.showFeedbackDialog(mHeader.getContext(), ProfileFeedbackViewHolder.this);
                }
            });
        }

        /**
         * Replaces the second page's texts and image, and routes both of its buttons to this
         * holder's onClick.
         */
        private void setNegView(View view) {
            TextView txtHowtheApp = (TextView) view.findViewById(R.id.txt_howstheapp);
            TextView txtExperience = (TextView) view.findViewById(R.id.txt_experience);
            Button negbtnOne = (Button) view.findViewById(R.id.btnOne);
            Button negbtnTwo = (Button) view.findViewById(R.id.btnTwo);
            ImageView imgfeedback = (ImageView) view.findViewById(R.id.img_feedback_star);

            txtHowtheApp.setText(mContext.getString(R.string.fillr_feedback_dialog_sorry_hear));
            txtExperience.setText(mContext.getString(R.string.fillr_feedback_dialog_make_better));
            negbtnOne.setText(mContext.getString(R.string.fillr_feedback_dialog_maybe_later));
            negbtnTwo.setText(mContext.getString(R.string.fillr_feedback_dialog_ok));
            imgfeedback.setImageResource(R.drawable.fillr_feedback_dialog_smiley_neg);
            negbtnTwo.setOnClickListener(this);
            negbtnOne.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // mDialog is null when the dialog was never opened.
            if (null != mDialog)
                mDialog.dismiss();
            mListener.onItemClicked(v, getAdapterPosition());
        }
    }

    public void setItemTouchListener(RecyclerView mRecyclerView) {
        // No drag directions are enabled; left and right swipes are enabled. getSwipeDirs below
        // turns swiping off for profile rows, so only the feedback card can be swiped.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Never triggered, because drag directions are 0.
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                if (viewHolder instanceof BaseProfileHomeListViewAdapter.ProfileFeedbackViewHolder) {
                    // Removing the header shifts every element back by one position, so the whole
                    // data set is refreshed rather than a single item.
                    setHasHeaderView(false);
                    notifyDataSetChanged();
                }
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof BaseProfileHomeListViewAdapter.ProfileHomeViewHolder)
                    return 0;
                return super.getSwipeDirs(recyclerView, viewHolder);
            }
        };
        new ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(mRecyclerView);

    }


}
