/*
 * Hosts a color picker screen in which the ColorPickerView holds the chosen color, with preset
 * swatches, saturation and brightness seek bars and a hex text field all feeding into it. Changes
 * made in the view come back through its event listener, which mirrors the color into the bars,
 * the hex field and currSelectedColor. On a fresh start the first color comes from the creation
 * arguments; after recreation it comes from a serialized InstanceState restored in
 * onViewStateRestored. When the fragment detaches, currSelectedColor is handed to the target
 * fragment through the IFragmentResultReceiver lookup and the IFragmentResult callback.
 */
package com.evvania.screenoverlays.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.evvania.screenoverlays.R;
import com.evvania.screenoverlays.components.colorpicker.ColorPickerView;
import com.evvania.screenoverlays.components.colorpicker.IColorPickerEventListener;
import com.evvania.screenoverlays.fragments.common.IFragmentResultReceiver;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ColorPickerFragment extends Fragment {

	public static final String FRAGMENT_TAG = "ColorPickerFragment";

	/**
	 * Bundle key under which onSaveInstanceState stores the InstanceState and onViewStateRestored
	 * reads it back.
	 */
	private static final String STATE_BUNDLE_INSTANCE = "InstanceState";

	private static final String ARG_SELECTED_COLOR = "selectedColor";
	private static final String ARG_TITLE = "title";

	/**
	 * Inputs for newInstance; its fields are copied into the fragment's argument Bundle.
	 */
	public static class NewInstanceArguments {
		/**
		 * The initial selected color after the creation of the fragment.
		 */
		public int selectedColor;
		/**
		 * Shown as the activity title in onResume, but only when it is neither null nor empty.
		 */
		public String title;
	}

	/**
	 * Callback the target fragment's receiver object must implement; onDetach casts to it and
	 * passes the final color.
	 */
	public static interface IFragmentResult {
		void onColorPickerResult(int selectedColor);
	}

	// region Members
	private ColorPickerView colorPicker;
	private View redRect;
	private View greenRect;
	private View blueRect;
	private View whiteRect;
	private View blackRect;
	private AppCompatSeekBar saturationBar;
	private AppCompatSeekBar brightnessBar;
	private EditText hexColorEdit;

	/**
	 * Last known selected color, kept in step by the picker listener and the hex watcher; it is
	 * the value that gets saved and returned on detach.
	 */
	private int currSelectedColor;
	// endregion

	// region Listeners
	private IColorPickerEventListener colorPickerEventListener = new IColorPickerEventListener() {
		@Override
		public void onSelectedColorChanged(int newColor) {
			// Runs whenever the picker's color changes. Fractions are scaled to the bars' percent
			// steps, e.g. a saturation of 0.456 becomes progress 46 after rounding. These
			// setProgress calls do not loop back, because the bar listeners act only in
			// onStopTrackingTouch.
			currSelectedColor = newColor;
			saturationBar.setProgress(Math.round(colorPicker.getSelectedSaturation() * 100.0f));
			brightnessBar.setProgress(Math.round(colorPicker.getSelectedBrightness() * 100.0f));
			String newHexColor = colorPicker.getSelectedRGBHexColor();
			// setText re-fires hexColorTextChangedListener, so the text is replaced only when it
			// differs, which leaves matching text untouched and avoids a needless round trip.
			if (!hexColorEdit.getText().toString().equals(newHexColor)) {
				hexColorEdit.setText(newHexColor);
			}
		}
	};

	private View.OnClickListener colorRectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An id not matched below leaves color at 0, the same value the black swatch sets.
			int color = 0;

			switch (v.getId()) {
				case R.id.redRect:
					color = 0xff0000;
					break;

				case R.id.greenRect:
					color = 0x00ff00;
					break;

				case R.id.blueRect:
					color = 0x0000ff;
					break;

				case R.id.whiteRect:
					color = 0xffffff;
					break;

				case R.id.blackRect:
					color = 0x000000;
					break;
			}
			colorPicker.setSelectedColor(color);
		}
	};

	private SeekBar.OnSeekBarChangeListener saturationBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Applied only when the drag ends, so the picker is updated once per gesture; e.g.
			// progress 75 gives 0.75.
			colorPicker.setSelectedSaturation(seekBar.getProgress() / 100.0f);
		}
	};

	private SeekBar.OnSeekBarChangeListener brightnessBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			colorPicker.setSelectedBrightness(seekBar.getProgress() / 100.0f);
		}
	};

	private TextWatcher hexColorTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			// Every edit, including partial input, is handed to the picker, and currSelectedColor
			// then takes whatever color the picker reports.
			colorPicker.setSelectedHexColor(hexColorEdit.getText().toString());
			currSelectedColor = colorPicker.getSelectedColor();
		}
	};
	// endregion

	// region Constructors
	public ColorPickerFragment() {
	}

	/**
	 * With null arguments no Bundle is attached, so onCreateView leaves the picker at its own
	 * starting color and onResume sets no title.
	 */
	public static ColorPickerFragment newInstance(NewInstanceArguments arguments) {
		ColorPickerFragment fragment = new ColorPickerFragment();
		if (arguments != null) {
			Bundle args = new Bundle();
			args.putInt(ARG_SELECTED_COLOR, arguments.selectedColor);
			args.putString(ARG_TITLE, arguments.title);
			fragment.setArguments(args);
		}
		return fragment;
	}
	// endregion

	// region Lifecycle methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_color_picker, container, false);

		colorPicker = (ColorPickerView) view.findViewById(R.id.colorPicker);
		redRect = view.findViewById(R.id.redRect);
		greenRect = view.findViewById(R.id.greenRect);
		blueRect = view.findViewById(R.id.blueRect);
		whiteRect = view.findViewById(R.id.whiteRect);
		blackRect = view.findViewById(R.id.blackRect);
		saturationBar = (AppCompatSeekBar) view.findViewById(R.id.saturationBar);
		brightnessBar = (AppCompatSeekBar) view.findViewById(R.id.brightnessBar);
		hexColorEdit = (EditText) view.findViewById(R.id.hexColorEdit);

		colorPicker.addEventListener(colorPickerEventListener);
		redRect.setOnClickListener(colorRectClickListener);
		greenRect.setOnClickListener(colorRectClickListener);
		blueRect.setOnClickListener(colorRectClickListener);
		whiteRect.setOnClickListener(colorRectClickListener);
		blackRect.setOnClickListener(colorRectClickListener);
		saturationBar.setOnSeekBarChangeListener(saturationBarChangeListener);
		brightnessBar.setOnSeekBarChangeListener(brightnessBarChangeListener);
		hexColorEdit.addTextChangedListener(hexColorTextChangedListener);

		// Letters typed into the hex field are forced to upper case.
		hexColorEdit.setFilters(new InputFilter[]{ new InputFilter.AllCaps() });

		// Restore required state.
		if (savedInstanceState == null) {	// New fragment hasn't been restored from InstanceState
			// Creation arguments are used only on a fresh start; on recreation the saved
			// InstanceState is applied in onViewStateRestored instead.
			Bundle arguments = getArguments();
			if (arguments != null) {
				currSelectedColor = arguments.getInt(ARG_SELECTED_COLOR);
				colorPicker.setSelectedColor(currSelectedColor);
			}
		}

		return view;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Restore InstanceState
		if (savedInstanceState != null) {
			// onViewStateRestored runs after onCreateView, so this saved color overrides anything
			// the views restored for themselves.
			InstanceState instanceState = (InstanceState) savedInstanceState.getSerializable(STATE_BUNDLE_INSTANCE);

			if (instanceState != null) {
				currSelectedColor = instanceState.currSelectedColor;
				colorPicker.setSelectedColor(currSelectedColor);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		InstanceState instanceState = new InstanceState();
		instanceState.currSelectedColor = currSelectedColor;
		outState.putSerializable(STATE_BUNDLE_INSTANCE, instanceState);
	}

	@Override
	public void onDetach() {
		Fragment targetFragment = getTargetFragment();
		// No result is sent unless a target fragment was set and it implements
		// IFragmentResultReceiver; the object that fragment returns for this fragment is cast to
		// IFragmentResult.
		if (targetFragment != null && targetFragment instanceof IFragmentResultReceiver) {
			IFragmentResultReceiver resultReceiver = (IFragmentResultReceiver) targetFragment;
			IFragmentResult resultManager = (IFragmentResult) resultReceiver.getResultReceiverForFragment(this);
			resultManager.onColorPickerResult(currSelectedColor);
		}

		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();

		Bundle arguments = getArguments();
		if (arguments != null) {
			String title = arguments.getString(ARG_TITLE, null);

			if (title != null && !"".equals(title)) {
				getActivity().setTitle(title);
			}
		}
	}

	// endregion

	private static class InstanceState implements Serializable {
		private static final long serialVersionUID = 1L;

		public int currSelectedColor;

		public InstanceState() {}

		/**
		 * Only currSelectedColor is serialized, by this readObject and the writeObject below,
		 * which must handle the same fields in the same order.
		 */
		private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
			currSelectedColor = s.readInt();
		}

		private void writeObject(ObjectOutputStream s) throws IOException {
			s.writeInt(currSelectedColor);
		}
	}
}
