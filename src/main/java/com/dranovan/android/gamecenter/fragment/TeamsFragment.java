/*
 * A dialog that lets the user tick which teams are selected and then stores that choice.
 * enabledState holds one pending flag per team, in the same order as teams, loaded from isSelected
 * in onCreate. Tapping a row flips its flag, and the Update button is disabled while no flag is
 * set. Update writes each flag to its Team through setSelected and broadcasts "teamsUpdated" for
 * TeamSelectorFragment. Cancel reloads the flags from the stored selection.
 */
package com.dranovan.android.gamecenter.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.analytics.Beacon;
import com.dranovan.android.gamecenter.model.Team;

import java.util.ArrayList;
import java.util.List;

public class TeamsFragment extends DialogFragment {

    private static final String TAG = "TeamsFragment";
    private static final String SCREEN_NAME = "Teams / List";
    ListView list;
    List<Team> teams;
    /**
     * Pending, unsaved selection per team, index-aligned with teams; rows, taps and the Update
     * handler all address it by position.
     */
    ArrayList<Boolean> enabledState;
    LocalBroadcastManager lbManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the dialog with the app's default theme.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Default);
        this.lbManager = LocalBroadcastManager.getInstance(getActivity());
        this.teams = Team.getTeams(getActivity());
        this.enabledState = getSelectedTeams();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View dialogView = createLayout(factory, savedInstanceState);

        // Records a screen view each time the dialog is built.
        Beacon.trackScreen(this.getActivity().getApplication(), SCREEN_NAME);

        AlertDialog dialog =   new AlertDialog.Builder(getActivity())
                .setTitle("Choose your teams")
                .setPositiveButton(
                        "Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // store the chosen selection and let listeners know
                                for (int i = 0; i < teams.size() ; i++) {
                                    // Both lists come from the same teams list in
                                    // getSelectedTeams, so index i refers to the same team in
                                    // each.
                                    boolean enabled = enabledState.get(i);
                                    Team t = teams.get(i);
                                    t.setSelected(enabled);
                                }

                                Intent intent = new Intent();
                                intent.setAction("teamsUpdated");
                                // Local broadcast, delivered only to receivers inside this app.
                                lbManager.sendBroadcast(intent);
                            }
                        })
                .setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener()  {
                            public void onClick(DialogInterface dialog, int which) {
                                // Discards the pending ticks so the next opening starts from the
                                // stored selection.
                                enabledState = getSelectedTeams();
                            }
                        }
                )
                .setView(dialogView)
                .create();

        return dialog;
    }

    private View createLayout(LayoutInflater inflater, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.teams_dialog, null, false);
        this.list = (ListView) view.findViewById(R.id.list);
        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the checkbox on screen directly so the row updates without rebinding the
                // adapter.
                CheckBox cb = (CheckBox) view.findViewById(R.id.teamCheckBox);
                cb.toggle();

                Team team = (Team) parent.getItemAtPosition(position);

                // A position outside the adapter data yields null, and the tap then changes no
                // pending flag.
                if (team == null) {return;}

                boolean enabled = enabledState.get(position);
                enabledState.set(position, !enabled);

                // check to see if anything is enabled
                boolean anythingSelected = false;

                // ORs every flag together; the result stays false only when all are unticked.
                for(Boolean s : enabledState) {
                    anythingSelected |= s;
                }

                // Unticking the last ticked team disables Update, so a selection with no teams
                // can't be saved; ticking any team enables it again.
                if(anythingSelected) {
                    ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        return view;
    }

    private ArrayList<Boolean> getSelectedTeams() {
        // Presizes the list to one flag per team.
        ArrayList<Boolean> l = new ArrayList<>(this.teams.size());

        for (int i = 0; i < this.teams.size(); i++) {
            l.add(this.teams.get(i).isSelected());
        }

        return l;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loads a fresh team list each time the dialog starts; rows are matched to enabledState by
        // position, so its order must match this.teams.
        List<Team> teams = Team.getTeams(getActivity());
        TeamListAdapter dataAdapter = new TeamListAdapter(getActivity(), teams);

        this.list.setAdapter(dataAdapter);
    }

    public class TeamListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        List<Team> data;

        public TeamListAdapter(Context context, List<Team> data) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getCount() {
            if(data == null) {
                return 0;
            }

            return data.size();
        }

        @Override
        public Object getItem(int i) {
            if(data != null && data.size() > i) {
                return data.get(i);
            }

            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            Team o = (Team) getItem(i);

            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.team_item, viewGroup, false);
            }

            ImageView image = convertView.findViewById(R.id.teamLogo);
            TextView name = convertView.findViewById(R.id.teamName);
            // Unlike the selector list, this checkbox stays visible and reflects the pending
            // state.
            CheckBox selected = convertView.findViewById(R.id.teamCheckBox);

            if (o != null) {
                // Exact name matches, because this list shows the unsplit team entries.
                if (o.name.equals("Utah")) {
                    image.setImageResource(R.drawable.utah);
                } else if (o.name.equals("BYU")) {
                    image.setImageResource(R.drawable.byu);
                } else if (o.name.equals("Real Salt Lake")) {
                    image.setImageResource(R.drawable.real_salt_lake);
                } else if (o.name.equals("USU")) {
                    image.setImageResource(R.drawable.utah_state);
                } else if (o.name.equals("Utah Jazz")) {
                    image.setImageResource(R.drawable.jazz);
                }

                name.setText(o.name);
                // Reads the pending flag rather than isSelected, so recycled or rebound rows keep
                // ticks that have not yet been saved.
                selected.setChecked(enabledState.get(i));
            }

            return convertView;
        }
    }
}
