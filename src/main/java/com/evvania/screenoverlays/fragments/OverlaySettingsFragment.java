/*
 * Edits one overlay's schedule through an always-active switch and two tappable labels holding the
 * activation and deactivation times. The times live in the labels as text written by a short time
 * DateFormat, and getTimeFromLabel parses them back whenever a Calendar is needed, both to seed
 * the TimePickerDialog and to build the result. One click listener and one time-set listener serve
 * both labels, and currEditingTimeLabId records which label opened the dialog. Starting values
 * come from the argument Bundle on a fresh start, or from a serialized InstanceState after
 * recreation. On detach, the overlay id, the switch state and the parsed times go to the target
 * fragment through IFragmentResult.
 */
package com.evvania.screenoverlays.fragments;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evvania.screenoverlays.R;
import com.evvania.screenoverlays.fragments.common.IFragmentResultReceiver;
import com.evvania.screenoverlays.fragments.common.ViewUtils;
import com.evvania.screenoverlays.util.CalendarUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;

public class OverlaySettingsFragment extends Fragment {

	public static final String FRAGMENT_TAG = "OverlaySettingsFragment";

	/**
	 * Bundle key under which onSaveInstanceState stores the InstanceState and onViewStateRestored
	 * reads it back.
	 */
	private static final String STATE_BUNDLE_INSTANCE = "InstanceState";

	private static final String ARG_OVERLAY_ID = "overlayId";
	private static final String ARG_OVERLAY_NAME = "overlayName";
	private static final String ARG_ALWAYS_ACTIVE = "alwaysActive";
	private static final String ARG_ACTIVATION_TIME = "activationTime";
	private static final String ARG_DEACTIVATION_TIME = "deactivationTime";

	/**
	 * Inputs for newInstance; the two times are stored in the Bundle as epoch milliseconds.
	 */
	public static class NewInstanceArguments {
		public long overlayId;
		public String overlayName;
		public boolean alwaysActive;
		/** Nullable */
		public Calendar activationTime;
		/** Nullable */
		public Calendar deactivationTime;
	}

	/**
	 * Callback the target fragment's receiver object must implement; onDetach casts to it and
	 * passes the edited settings.
	 */
	public static interface IFragmentResult {
		void onOverlaySettingsChanged(long overlayId, boolean alwaysActive, Calendar activationTime, Calendar deactivationTime);
	}

	// region Members
	private SwitchCompat alwaysActiveSwitch;
	private View activationTimesContainer;
	private TextView activationTimeLab;
	private TextView deactivationTimeLab;

	/**
	 * Id of the label whose time dialog is open, or 0 when none; onTimeSet uses it to pick the
	 * label to update and then resets it.
	 */
	private int currEditingTimeLabId;
	/**
	 * Carried unchanged from the arguments or the saved state, so the result names the overlay
	 * being edited.
	 */
	private long overlayId;
	/**
	 * Short time format used both to write and to parse the label text, so the two directions stay
	 * in agreement; it is created in onCreate, before onCreateView needs it.
	 */
	private DateFormat timeFormatter;
	// endregion

	// region Listeners
	private CompoundButton.OnCheckedChangeListener alwaysActiveSwitchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking always-active disables the whole time section, labels included, so they
			// can't be tapped.
			ViewUtils.setViewAndChildrenEnabled(activationTimesContainer, !isChecked);
		}
	};

	private View.OnClickListener timeLabelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A ParseException while reading the current label text ends the click here, and no
			// dialog opens.
			try {
				switch (v.getId()) {
					case R.id.activationTimeLab:
						currEditingTimeLabId = v.getId();
						showTimePicker(getTimeFromLabel(activationTimeLab), R.string.fragment_overlay_settings_activation_time_lab);
						break;

					case R.id.deactivationTimeLab:
						currEditingTimeLabId = v.getId();
						showTimePicker(getTimeFromLabel(deactivationTimeLab), R.string.fragment_overlay_settings_deactivation_time_lab);
						break;

					default:
						currEditingTimeLabId = 0;
						break;
				}
			} catch (ParseException ex) { }
		}
	};

	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Starting from the epoch instant makes seconds and milliseconds zero; only hour and
			// minute are then set, which is all the short format shows.
			Calendar time = Calendar.getInstance();
			time.setTimeInMillis(0);
			time.set(Calendar.HOUR_OF_DAY, hourOfDay);
			time.set(Calendar.MINUTE, minute);

			switch (currEditingTimeLabId) {
				case R.id.activationTimeLab:
					updateTimeLabel(activationTimeLab, time);
					break;

				case R.id.deactivationTimeLab:
					updateTimeLabel(deactivationTimeLab, time);
					break;

				default:
					break;
			}

			// Reset so a later callback without a fresh label click updates nothing.
			currEditingTimeLabId = 0;
		}
	};
	// endregion

	// region Constructors
	public OverlaySettingsFragment() {
	}

	/**
	 * With null arguments nothing is attached; otherwise a missing time is replaced by
	 * CalendarUtils.newCalendarAtTime(0, 0), so both time keys are present in the Bundle.
	 */
	public static OverlaySettingsFragment newInstance(NewInstanceArguments arguments) {
		OverlaySettingsFragment fragment = new OverlaySettingsFragment();
		if (arguments != null) {
			Bundle args = new Bundle();
			args.putLong(ARG_OVERLAY_ID, arguments.overlayId);
			args.putString(ARG_OVERLAY_NAME, arguments.overlayName);
			args.putBoolean(ARG_ALWAYS_ACTIVE, arguments.alwaysActive);

			args.putLong(ARG_ACTIVATION_TIME,
					arguments.activationTime != null
							? arguments.activationTime.getTimeInMillis()
							: CalendarUtils.newCalendarAtTime(0,0).getTimeInMillis());

			args.putLong(ARG_DEACTIVATION_TIME,
					arguments.deactivationTime != null
							? arguments.deactivationTime.getTimeInMillis()
							: CalendarUtils.newCalendarAtTime(0,0).getTimeInMillis());

			fragment.setArguments(args);
		}
		return fragment;
	}
	// endregion

	// region Lifecycle methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_overlay_settings, container, false);

		alwaysActiveSwitch = (SwitchCompat) view.findViewById(R.id.alwaysActiveSwitch);
		activationTimesContainer = view.findViewById(R.id.activationTimesContainer);
		activationTimeLab = (TextView) view.findViewById(R.id.activationTimeLab);
		deactivationTimeLab = (TextView) view.findViewById(R.id.deactivationTimeLab);

		alwaysActiveSwitch.setOnCheckedChangeListener(alwaysActiveSwitchCheckedChangeListener);
		activationTimeLab.setOnClickListener(timeLabelClickListener);
		deactivationTimeLab.setOnClickListener(timeLabelClickListener);

		// Restore required state.
		if (savedInstanceState == null) {	// New fragment hasn't been restored from InstanceState
			// Arguments seed the views only on a fresh start; after recreation onViewStateRestored
			// fills them from InstanceState instead.
			Bundle arguments = getArguments();
			if (arguments != null) {
				overlayId = arguments.getLong(ARG_OVERLAY_ID);
				boolean alwaysActive = arguments.getBoolean(ARG_ALWAYS_ACTIVE);
				Calendar activationTime = Calendar.getInstance();
				Calendar deactivationTime = Calendar.getInstance();
				activationTime.setTimeInMillis(arguments.getLong(ARG_ACTIVATION_TIME));
				deactivationTime.setTimeInMillis(arguments.getLong(ARG_DEACTIVATION_TIME));

				// The switch listener is already attached, so a change of checked state here also
				// enables or disables the time section.
				alwaysActiveSwitch.setChecked(alwaysActive);
				updateTimeLabel(activationTimeLab, activationTime);
				updateTimeLabel(deactivationTimeLab, deactivationTime);
			}
		}

		return view;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Restore InstanceState
		if (savedInstanceState != null) {
			// Runs after onCreateView; the labels get their saved text back directly, with no
			// parsing or reformatting.
			InstanceState instanceState = (InstanceState) savedInstanceState.getSerializable(STATE_BUNDLE_INSTANCE);

			if (instanceState != null) {
				overlayId = instanceState.overlayId;
				alwaysActiveSwitch.setChecked(instanceState.isAlwaysActive);
				activationTimeLab.setText(instanceState.activationTimeLabText);
				deactivationTimeLab.setText(instanceState.deactivationTimeLabText);
				currEditingTimeLabId = instanceState.currEditingTimeLabId;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		InstanceState instanceState = new InstanceState();
		instanceState.overlayId = overlayId;
		// State is read from the views themselves, since the switch and the label text hold the
		// current values.
		instanceState.isAlwaysActive = alwaysActiveSwitch.isChecked();
		instanceState.activationTimeLabText = activationTimeLab.getText().toString();
		instanceState.deactivationTimeLabText = deactivationTimeLab.getText().toString();
		instanceState.currEditingTimeLabId = currEditingTimeLabId;
		outState.putSerializable(STATE_BUNDLE_INSTANCE, instanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The activity title becomes the overlay name from the arguments.
		getActivity().setTitle(getArguments().getString(ARG_OVERLAY_NAME));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		Fragment targetFragment = getTargetFragment();
		// A result goes only to a target fragment that implements IFragmentResultReceiver. Both
		// times are parsed from the label text, and if either parse throws, the exception is
		// caught and no result is delivered.
		if (targetFragment != null && targetFragment instanceof IFragmentResultReceiver) {
			IFragmentResultReceiver resultReceiver = (IFragmentResultReceiver) targetFragment;
			IFragmentResult resultManager = (IFragmentResult) resultReceiver.getResultReceiverForFragment(this);
			try {
				resultManager.onOverlaySettingsChanged(
						overlayId,
						alwaysActiveSwitch.isChecked(),
						getTimeFromLabel(activationTimeLab),
						getTimeFromLabel(deactivationTimeLab));
			}
			catch (ParseException ex) { }
		}

		super.onDetach();
	}
	// endregion

	private void updateTimeLabel(TextView label, Calendar time) {
		label.setText(timeFormatter.format(time.getTime()));
	}

	private Calendar getTimeFromLabel(TextView label) throws ParseException {
		Calendar time = Calendar.getInstance();
		// Parsing time-only text yields a Date on the epoch day, so only the hour and minute
		// fields carry the label's value; e.g. a label reading 9:30 in the morning gives
		// HOUR_OF_DAY 9 and MINUTE 30.
		time.setTimeInMillis(timeFormatter.parse(label.getText().toString()).getTime());
		return time;
	}

	private void showTimePicker(Calendar time, int titleStringId) {
		// The dialog opens at the label's current time and uses 24-hour mode when the device
		// setting asks for it; the chosen time arrives in timeSetListener.
		int hour = time.get(Calendar.HOUR_OF_DAY);
		int minute = time.get(Calendar.MINUTE);
		TimePickerDialog timePickerDialog = new TimePickerDialog(
				getActivity(),
				timeSetListener,
				hour,
				minute,
				android.text.format.DateFormat.is24HourFormat(getActivity()));
		timePickerDialog.setTitle(titleStringId);
		timePickerDialog.show();
	}

	private static class InstanceState implements Serializable {
		/**
		 * The custom writeObject and readObject below handle the fields in one fixed order that
		 * both must share; the labels are kept as their display strings, not as times.
		 */
		private static final long serialVersionUID = 1L;

		public long overlayId;
		public boolean isAlwaysActive;
		public String activationTimeLabText;
		public String deactivationTimeLabText;
		public int currEditingTimeLabId;

		public InstanceState() {}

		private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
			overlayId = s.readLong();
			isAlwaysActive = s.readBoolean();
			activationTimeLabText = s.readUTF();
			deactivationTimeLabText = s.readUTF();
			currEditingTimeLabId = s.readInt();
		}

		private void writeObject(ObjectOutputStream s) throws IOException {
			s.writeLong(overlayId);
			s.writeBoolean(isAlwaysActive);
			s.writeUTF(activationTimeLabText);
			s.writeUTF(deactivationTimeLabText);
			s.writeInt(currEditingTimeLabId);
		}
	}
}
