/*
 * Shows a screen whose start button opens the AR Plus exploration mode. A tap logs an analytics
 * event through the host activity, writes the Unity preferences, and then starts UnityActivity, in
 * that order.
 */
package it.ikon.isonzoxr.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.ui.ExplorationActivity;
import it.ikon.isonzoxr.ui.UnityActivity;
import it.ikon.isonzoxr.utils.UnityUtilities;

/**
 * The {@link Fragment} that is loaded as an exploration mode
 */
public class ArPlusFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ar_plus, container, false);
        view.findViewById(R.id.start_button).setOnClickListener(view1 -> {
            openArPlus();
        });
        return view;
    }

    private void openArPlus() {
        Bundle bundle = new Bundle();
        // The host must be an ExplorationActivity, because the next line casts getActivity() to
        // reach its analytics instance; any other host throws ClassCastException.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Unity-ARPlus");
        ((ExplorationActivity) getActivity()).mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // The preferences are written before the intent is sent, so they are already stored when
        // UnityActivity is launched.
        UnityUtilities.WriteUnityPrefs(getContext(),
                null,
                null,
                false,
                null,
                false,
                true);

        Intent intent = new Intent(getActivity(), UnityActivity.class);
        // With FLAG_ACTIVITY_REORDER_TO_FRONT, an existing UnityActivity in the task is brought to
        // the front rather than a second one being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

}
