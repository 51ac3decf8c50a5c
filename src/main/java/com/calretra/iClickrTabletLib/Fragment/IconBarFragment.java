/*
 * Builds a bar of image buttons that drives the MultiViewFragment in the same fragment manager and
 * passes the other actions on to the MainActivity. Five buttons each ask the multi-view to show
 * one MultiViewShowingType and then highlight themselves. The three others call an activity
 * handler and clear the highlight. The highlight is one remembered view toggled with setSelected.
 * UpdateSelectionToType lets outside code move it to match a type without showing anything. Once
 * the activity is created, the bar starts on the Notes view.
 */
package com.calretra.iClickrTabletLib.Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.calretra.iClickrTabletLib.MainActivity;
import com.calretra.iClickrTabletLib.R;

public class IconBarFragment extends Fragment {
    private View mContentView;
    private MultiViewFragment mMultiViewFragment;
    private MainActivity mParentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        mContentView = inflater.inflate(R.layout.icon_bar_view, null);
        mParentActivity = (MainActivity) getActivity();

        // The multi-view must already be registered under this id. The click handlers and
        // onActivityCreated use it with no null check.
        mMultiViewFragment = (MultiViewFragment)getFragmentManager().findFragmentById(R.id.multi_view_fragment);

        ImageButton slidenotesButton = (ImageButton) mContentView.findViewById(R.id.slidenotes_button);
        slidenotesButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                // Show first, then move the highlight onto the pressed button.
                mMultiViewFragment.Show(MultiViewFragment.MultiViewShowingType.Notes);
                updateSelectionTo(v);
            }
        });

        ImageButton peekButton = (ImageButton) mContentView.findViewById(R.id.peek_button);
        peekButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                mMultiViewFragment.Show(MultiViewFragment.MultiViewShowingType.NextSlide);
                updateSelectionTo(v);
            }
        });

        ImageButton touchpadButton = (ImageButton) mContentView.findViewById(R.id.touchpad_button);
        touchpadButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                mMultiViewFragment.Show(MultiViewFragment.MultiViewShowingType.TouchPad);
                updateSelectionTo(v);
            }
        });

        ImageButton jumpToButton = (ImageButton) mContentView.findViewById(R.id.jumpto_button);
        jumpToButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                mMultiViewFragment.Show(MultiViewFragment.MultiViewShowingType.JumpToSlide);
                updateSelectionTo(v);
            }
        });

        ImageButton annotationButton = (ImageButton) mContentView.findViewById(R.id.annotation_button);
        annotationButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                mMultiViewFragment.Show(MultiViewFragment.MultiViewShowingType.AnnotationIcons);
                updateSelectionTo(v);
            }
        });

        ImageButton switchPptButton = (ImageButton) mContentView.findViewById(R.id.switchppt_button);
        switchPptButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                mParentActivity.SwitchPptHandler();
                // These actions don't change what the multi-view shows, so no button stays
                // highlighted.
                updateSelectionTo(null);
            }
        });

        ImageButton pauseButton = (ImageButton) mContentView.findViewById(R.id.pause_button);
        pauseButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                mParentActivity.PauseButtonHandler();
                updateSelectionTo(null);
            }
        });

        ImageButton optionsButton = (ImageButton) mContentView.findViewById(R.id.options_button);
        optionsButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                mParentActivity.OptionsButtonHandler();
                updateSelectionTo(null);
            }
        });

        return mContentView;
    }

    /**
     * Runs after onCreateView, when the multi-view lookup is done. It shows Notes and highlights
     * its button so the bar and the view agree from the start.
     */
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        ImageButton button = (ImageButton)mContentView.findViewById(R.id.slidenotes_button);
        mMultiViewFragment.Show(MultiViewFragment.MultiViewShowingType.Notes);
        updateSelectionTo(button);
    }

    private View mLastSelectedView = null;
    /**
     * At most one view is highlighted. The previous one is cleared before the new one is set.
     * Passing null only clears. Passing the current view clears it and then selects it again.
     */
    private void updateSelectionTo(View v){
        if(mLastSelectedView != null){
            mLastSelectedView.setSelected(false);
            mLastSelectedView = null;
        }
        if(v != null){
            v.setSelected(true);
            mLastSelectedView = v;
        }
    }

    /**
     * Maps a type to its button and only moves the highlight, without calling Show, for when the
     * multi-view was switched elsewhere. A type with no case leaves v null, which just clears the
     * highlight.
     */
    public void UpdateSelectionToType(MultiViewFragment.MultiViewShowingType type){
        // Just use the setSelected for views, and don't use radio button etc.
        // Just set the selection without persistence
        View v = null;
        switch(type){
            case Notes:
                v = mContentView.findViewById(R.id.slidenotes_button);
                break;
            case NextSlide:
                v = mContentView.findViewById(R.id.peek_button);
                break;
            case JumpToSlide:
                v = mContentView.findViewById(R.id.jumpto_button);
                break;
            case TouchPad:
                v = mContentView.findViewById(R.id.touchpad_button);
                break;
            case AnnotationIcons:
                v = mContentView.findViewById(R.id.annotation_button);
                break;
        }
        updateSelectionTo(v);
    }


}
