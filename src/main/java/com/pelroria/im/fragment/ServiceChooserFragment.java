/*
 * Builds the list of IM services in code and hands the tapped service id to the hosting activity.
 * The ids come from the fragment arguments when given, else from the service_ids resource. Each
 * row shows the name at the matching index of service_names, or the raw id when it is not among
 * service_ids, with that service's icon on the left.
 */
package com.pelroria.im.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroria.im.Constants;
import com.pelroria.im.R;
import com.pelroria.im.util.ResourceUtils;

import java.util.Arrays;

/**
 * Shows the IM services, or only those it is given, and reports the one tapped to its activity,
 * which implements Listener.
 */
public class ServiceChooserFragment extends Fragment implements AdapterView.OnItemClickListener {

	public interface Listener {
		void serviceSelected(String service);
	}

	/**
	 * Android recreates fragments through this no-argument constructor, and the Bundle stored by
	 * the other constructor is restored with it.
	 */
	public ServiceChooserFragment() {
	}

	public ServiceChooserFragment(String[] services) {
		Bundle args = new Bundle();
		args.putStringArray(Constants.INTENT_SERVICES, services);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// With no arguments, or no services array in them, the full service_ids list is shown.
		String[] given = args == null ? null : args.getStringArray(Constants.INTENT_SERVICES);
		final String[] ids = getResources().getStringArray(R.array.service_ids);
		final String[] services = given != null ? given : ids;
		final String[] names = getResources().getStringArray(R.array.service_names);

		ListView list = new ListView(getActivity());
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, services) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				// service_ids and service_names must be parallel arrays. For example, with ids {a,
				// b} and names {A, B}, the row for b shows B, and an unknown id x shows x itself.
				int i = Arrays.asList(ids).indexOf(services[position]);
				row.setText(i < 0 ? services[position] : names[i]);
				row.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getServiceIconResource(services[position]), 0, 0, 0);
				row.setCompoundDrawablePadding(ResourceUtils.toPixels(8));
				return row;
			}
		});
		list.setOnItemClickListener(this);
		return list;
	}

	/**
	 * The adapter items are the id strings, so the listener gets an id, not the shown name. The
	 * cast throws ClassCastException when the activity does not implement Listener.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((Listener) getActivity()).serviceSelected((String) parent.getItemAtPosition(position));
	}
}
